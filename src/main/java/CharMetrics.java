/**
 * Measures the width of one character: the byte is normalized, mapped through indexTable to a
 * glyph index, and that index picks an 8-entry record in the supplied frames array.
 */
public final class CharMetrics extends Resolver {
   public byte[] buffer = new byte[2];
   public short[] charMap;
   public short[] indexTable = null;

   public CharMetrics() {
      for(int index = 0; index < 2; ++index) {
         this.buffer[index] = 0;
      }

   }

   // indexTable[0] is the first character code, indexTable[1] the range length,
   // followed by one index per character; 255 means no entry
   public final int lookupIndex(byte character) {
      // With indexTable[0]=32 and indexTable[1]=96, character 65 gives offset 33 and reads
      // indexTable[35]; codes below 32 or from 128 up give 255.
      short offset = (short)((character & 255) - (this.indexTable[0] & 255));
      return offset >= 0 && offset < (this.indexTable[1] & 255) ? this.indexTable[2 + offset] & 255 : 255;
   }

   /**
    * Line feed, carriage return and 255 become 0; 160 and 30 become a space (32); other bytes pass
    * unchanged.
    */
   public final byte normalizeChar(byte character) {
      int code = character & 255;
      if (code != 10 && code != 13 && code != 255) {
         if (code == 160 || code == 30) {
            character = 32;
         }
      } else {
         character = 0;
      }

      return character;
   }

   public final int resolve(SpriteFrames glyphs, byte character, boolean excludeSpacing, boolean primary, boolean secondary) {
      short[] frames = glyphs.frames;
      character = this.normalizeChar(character);
      int index = this.lookupIndex(character);
      int width;
      if (index == 255) {
         width = 0;
      } else {
         // Records are 8 shorts; width comes from slot 2 when primary and secondary are both true,
         // else slot 6, plus slot 4 unless excludeSpacing. Unmapped characters measure 0.
         index <<= 3;
         if (primary && secondary) {
            width = frames[index + 2];
         } else {
            width = frames[index + 6];
         }

         if (!excludeSpacing) {
            width += frames[index + 4];
         }
      }

      return width;
   }
}

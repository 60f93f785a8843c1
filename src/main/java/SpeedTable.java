/**
 * Holds the five preset values 4, 5, 6, 8 and 10, the current language (default 5) and
 * chosenLanguage (default 2).
 */
public final class SpeedTable {
   public short[] languages = null;
   public short language = 5;
   public short chosenLanguage = 2;

   public SpeedTable() {
      // Copied into this instance's own array, which indexOf searches.
      short[] presets = new short[]{4, 5, 6, 8, 10};
      this.languages = new short[5];

      for(int index = 0; index < 5; ++index) {
         this.languages[index] = presets[index];
      }

   }

   /**
    * Returns -1 for languages that are not among the five presets.
    */
   public final int indexOf(short language) {
      for(int index = 0; index < 5; ++index) {
         if (language == this.languages[index]) {
            return index;
         }
      }

      return -1;
   }
}

public final class SpeedTable {
   public short[] sizes = null;
   /**
    * These defaults apply before any setter runs.
    */
   public short language = 5;
   public short currentSize = 2;

   public SpeedTable() {
      short[] presets = new short[]{4, 5, 6, 8, 10};
      this.sizes = new short[5];

      for(int index = 0; index < 5; ++index) {
         this.sizes[index] = presets[index];
      }

   }

   /**
    * Returns -1 for sizes that are not among the five presets.
    */
   public final int indexOf(short language) {
      for(int index = 0; index < 5; ++index) {
         if (language == this.sizes[index]) {
            return index;
         }
      }

      return -1;
   }
}

/**
 * Reads a list of int values once from an Input built on source: two ints are skipped, a short
 * count follows, then that many ints.
 */
public final class LevelTable {
   public int[] levels = null;
   public Input loader;
   public final void load() {
      // loader doubles as the loaded marker, so later calls do nothing.
      if (this.loader == null) {
         this.loader = new Input(source);
         ObjectReader reader = new ObjectReader();
         reader.stream = this.loader;
         // two leading values are skipped
         reader.stream.readInt();
         reader.stream.readInt();
         short levelCount = reader.readShort();
         // One extra slot at the end stays 0.
         this.levels = new int[levelCount + 1];

         for(int index = 0; index < levelCount; ++index) {
            this.levels[index] = reader.stream.readInt();
         }
      }

   }

   public NullTerminatedString source;
   public LevelTable(NullTerminatedString source) {
      // source is copied before load, which builds its Input from this field.
      this.source = new NullTerminatedString(source);
      this.load();
   }
}

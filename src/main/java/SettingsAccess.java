public final class SettingsAccess {
   public final void setSize(short size) {
      SpeedTable table = ((GameController)PlayField.context.controller).gameState.sizes;
      // A size outside the preset list falls back to 5.
      if (table.indexOf(size) != -1) {
         table.defaultSize = size;
      } else {
         table.defaultSize = 5;
      }

   }

   public static short getSize() {
      return ((GameController)PlayField.context.controller).gameState.sizes.defaultSize;
   }

   /**
    * Stored without any check against the preset list.
    */
   public static void setMode(short mode) {
      ((GameController)PlayField.context.controller).gameState.sizes.currentSize = mode;
   }

   public static boolean isSoundOn() {
      return ((GameController)PlayField.context.controller).gameState.sound.on;
   }
}

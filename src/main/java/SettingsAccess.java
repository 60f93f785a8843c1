public final class SettingsAccess {
   public final void setSize(short size) {
      SpeedTable table = ((GameController)PlayField.registry.current).gameState.chooser;
      // A size outside the preset list falls back to 5.
      if (table.indexOf(size) != -1) {
         table.defaultSize = size;
      } else {
         table.defaultSize = 5;
      }

   }

   public static short getSize() {
      return ((GameController)PlayField.registry.current).gameState.chooser.defaultSize;
   }

   /**
    * Stored without any check against the preset list.
    */
   public static void setMode(short mode) {
      ((GameController)PlayField.registry.current).gameState.chooser.currentSize = mode;
   }

   public static boolean isSoundOn() {
      return ((GameController)PlayField.registry.current).gameState.scene.enabled;
   }
}

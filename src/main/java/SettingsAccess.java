public final class SettingsAccess {
   public final void setSize(short language) {
      SpeedTable table = PlayField.registry.current.gameState.chooser;
      // A language outside the preset list falls back to 5.
      if (table.indexOf(language) != -1) {
         table.language = language;
      } else {
         table.language = 5;
      }

   }

   public static short getSize() {
      return PlayField.registry.current.gameState.chooser.language;
   }

   /**
    * Stored without any check against the preset list.
    */
   public static void setMode(short language) {
      PlayField.registry.current.gameState.chooser.currentSize = language;
   }

   public static boolean isSoundOn() {
      return PlayField.registry.current.gameState.scene.enabled;
   }
}

/**
 * Accessors for the language and sound settings on the current controller's game state;
 * setLanguage accepts only values that SpeedTable.indexOf finds.
 */
public final class SettingsAccess {
   public final void setLanguage(short language) {
      SpeedTable table = PlayField.registry.current.gameState.languages;
      // A language outside the preset list falls back to 5.
      if (table.indexOf(language) != -1) {
         table.language = language;
      } else {
         table.language = 5;
      }

   }

   public static short getLanguage() {
      return PlayField.registry.current.gameState.languages.language;
   }

   public static void setChosenLanguage(short language) {
      // Stored without any check against the presets.
      PlayField.registry.current.gameState.languages.chosenLanguage = language;
   }

   public static boolean isSoundOn() {
      return PlayField.registry.current.gameState.sound.enabled;
   }
}

/**
 * Extra state a screen carries while it is shown (the play screen, the language screens and
 * screen 24 get one).
 */
public final class ScreenExtra {
}

/**
 * Shows the screen asked for: the screen shown before is closed, the new one is opened in the
 * root panel.
 */
public final class OrderQueue {
    public GameScreen shown;

    public final void request(GameScreen screen) {
        // Asking again for the shown screen neither closes nor reopens it.
        if (shown == screen) {
            return;
        }
        if (shown != null) {
            shown.close();
        }
        shown = screen;
        // A null request only closes, leaving no screen shown.
        if (screen != null) {
            screen.open();
        }
    }
}

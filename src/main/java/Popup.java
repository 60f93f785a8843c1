/**
 * Scrolling box a transition shows; reset brings its first item back into view.
 */
public final class Popup extends ListBox {
    public final void reset() {
        // Items stay as they are; only the viewport moves.
        adjustViewport();
    }
}

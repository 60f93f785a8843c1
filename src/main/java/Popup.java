/**
 * Scrolling box a transition shows; reset brings its first item back into view.
 */
public final class Popup extends ListMenu2 {
    public final void reset() {
        adjustViewport();
    }
}

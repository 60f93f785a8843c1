/**
 * Picture with buttons laid over the play field (its parts come from the three slots of slot).
 * show puts one button into a layer for a while; it ticks in the controller's tickers until the
 * time is up.
 */
public final class Overlay extends Actor {
    public Panel image;
    public Widget[] buttons;
    public SlotTriple slot = new SlotTriple();
    public boolean ready;
    public int shownButton = -1;
    public int remaining;

    public final void show(int index, Panel layer, SpriteActor sprite, int frame, int duration) {
        // Before a picture is loaded there are no buttons, so show does nothing.
        if (image == null) {
            return;
        }
        Widget button = buttons[index];
        button.setOwner(layer);
        if (sprite != null) {
            sprite.selectCell(frame);
        }
        button.setVisible(true);
        shownButton = index;
        remaining = duration;
        // From here the overlay ticks on every pass until duration has been used up.
        PlayField.registry.current.tickers.addChild(this);
    }

    public final void onIntEvent(int time, int delta) {
        // After reset has cleared shownButton, the next tick only takes the overlay off the
        // tickers.
        if (shownButton < 0) {
            PlayField.registry.current.tickers.removeChild(this);
            return;
        }
        remaining -= delta;
        // With duration 1000 and a delta of 50, the button hides on the 20th tick.
        if (remaining <= 0) {
            buttons[shownButton].setVisible(false);
            shownButton = -1;
            PlayField.registry.current.tickers.removeChild(this);
        }
    }

    /**
     * Forgets the picture and its buttons; the slots are released by the caller.
     */
    public final void reset() {
        // The button is hidden before the array is dropped, since after buttons = null it can no
        // longer be reached.
        if (shownButton >= 0) {
            buttons[shownButton].setVisible(false);
            shownButton = -1;
        }
        if (image != null) {
            image.setOwner(null);
        }
        image = null;
        buttons = null;
    }
}

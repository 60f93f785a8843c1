/**
 * When bit value 2 of flags is set, reset tears down the current game's overlay state. It calls
 * removeRange on the timers, releases four tiles, resets the overlay and frees its third slot's
 * resource, then clears the bit so later calls do nothing.
 */
public final class PendingReset {
    public final void reset() {
        if((this.flags & 2) != 0) {
            GameController controller = PlayField.registry.current;
            TileCache tiles = controller.gameState.store;
            controller.gameState.timers.removeRange((byte)1, 2);
            tiles.release(360459);
            tiles.release(-2144141219);
            tiles.release(32769);
            tiles.release(393228);
            Overlay overlay = controller.gameState.overlay;
            overlay.reset();
            SlotTriple slot = overlay.slot;
            if(slot.third != null) {
                PlayField.releaseResource(slot.third);
                slot.third = null;
            }
            
            overlay.ready = false;
            this.flags &= -3;
        }
    }

    public int flags = 0;
}

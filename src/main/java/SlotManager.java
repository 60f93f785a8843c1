public final class SlotManager {
    public ImageFrame[] slots; // animation slots

    /**
    Loads a range of slots from an object reader.

    in: The reader containing the object data.
    first: The index of the first slot to load.
    offset: The reader position to start reading from.
    count: The number of slots to read.
    */
    public final void loadRange(ObjectReader in, byte first, int offset, int count) {
        // The reader is repositioned, and slots first up to first+count-1 are read in order. They
        // must fit within 41.
        in.cursor = offset;
        int i = first;
        int limit = first + count;
        ImageFrame[] slots = this.slots;
        while (i < limit) {
            slots[i] = readSlot(in);
            i++;
        }
    }

    /**
    Clears a contiguous range of slots.

    first: Starting slot index.
    count: Number of slots to clear.
    */
    public final void removeRange(byte first, int count) {
        for (int i = first, limit = first + count; i < limit; i++) {
            if (slots[i] != null) clearSlot((byte) i);
        }
    }

    /* Loads a single slot from the object reader.

    slot: The slot index to load into.
    offset: The reader position to read the slot data from. */
    public final void loadSlot(ObjectReader in, byte slot, int offset) {
        in.cursor = offset;
        slots[slot] = readSlot(in);
    }

    /**
     * Starts the slot's animation and registers it with the game ticker.
     * A direction of 1 plays from the start, otherwise from the end.
     */
    public final void placeSlot(byte id, byte direction) {
        ImageFrame entry = slots[id];
        ChildList sprite = entry.sprite;
        int pos = (direction == 1 ? 0 : entry.duration);
        sprite.position = pos;
        // The rate is 16.16 fixed point, so direction 1 gives +1.0 speed and other direction values play
        // backward from duration.
        sprite.setRate(direction << 16);
        PlayField.registry.current.tickers.addChild(sprite);
        // Wrapping is turned off so playback stops at an end. detachSlot turns it back on.
        sprite.wrap = false;
        sprite.onIntEvent(pos, 1);
    }

    /**
     Detaches the specified slot from the timer and resets its state.
     */
    public final void detachSlot(byte id) {
        ImageFrame entry = slots[id];
        ChildList sprite = entry.sprite;
        sprite.position = 0;
        sprite.wrap = true;
        PlayField.registry.current.tickers.removeChild(sprite);
        // Reset the entry state.
        resetSlot(id);
    }

    /**
    Moves the slot's animation to its final frame and detaches it from the timer.
    */
    public final void returnSlot(byte id) {
        ImageFrame entry = slots[id];
        ChildList sprite = entry.sprite;
        // The position is set to the end the current direction is heading toward, then that frame
        // is rendered before detaching.
        int pos = sprite.getRate() < 0 ? 0 : entry.duration;
        sprite.position = pos;
        sprite.onIntEvent(pos, 0);
        detachSlot(id);
    }

    /**
     Returns whether the slot is loaded.
     */
    public final boolean hasSlot(byte id) {
        return slots[id] != null;
    }

    /**
     Returns whether the slot is attached to the timer and positioned
     at either end of its animation.
     */
    public final boolean isIdle(byte id) {
        if (isActive(id)) {
            ImageFrame entry = slots[id];
            ChildList sprite = entry.sprite;
            int pos = sprite.position;
            // Attached at either end counts as idle, unlike isRunning, which requires a position
            // strictly between the ends.
            return PlayField.registry.current.tickers.contains(sprite)
                && (pos <= 0 || pos >= entry.duration);
        }
        return false;
    }

    /**
     Returns whether the specified slot is attached to the timer.
     */
    public final boolean isActive(byte id) {
        if (slots[id] == null) return false;
        ImageFrame entry = slots[id];
        return PlayField.registry.current.tickers.contains(entry.sprite);
    }

    /**
     Returns whether the slot is attached to the timer and positioned
     strictly inside its animation.
     */
    public final boolean isRunning(byte id) {
        if (slots[id] == null) return false;
        ImageFrame entry = slots[id];
        ChildList sprite = entry.sprite;
        int pos = sprite.position;
        return PlayField.registry.current.tickers.contains(sprite)
            && pos > 0 && pos < entry.duration;
    }

    /**
     Moves the slot's animation to its starting frame for the current direction.
     */
    public final void resetSlot(byte id) {
        ImageFrame entry = slots[id];
        ChildList sprite = entry.sprite;
        // The start frame depends on direction. Reverse play starts at duration.
        int pos = (sprite.getRate() < 0) ? entry.duration : 0;
        sprite.position = pos;
        sprite.onIntEvent(pos, 0);
    }

    /**
     Detaches and removes the specified slot.
     */
    public final void clearSlot(byte id) {
        if (slots[id] != null) {
            detachSlot(id);
            slots[id] = null;
        }
    }

    /**
     Constructs a new SlotManager instance and initializes the slots array.

     Initializes the slots array with 41 null elements.
     */
    public SlotManager() {
        int i = 0;
        // Has 41 slots, so byte ids must stay within 0..40.
        for (slots = new ImageFrame[41]; i < slots.length; ++i) slots[i] = null;
    }

    /**
     Reads and returns a slot object from the given object reader.
     */
    private ImageFrame readSlot(ObjectReader in) {
        RangeList sprite = (RangeList) in.getObject(-1);
        // The duration must be stored as an Integer, or unboxing fails.
        int duration = (Integer) in.getObject(-1);
        ImageFrame entry = new ImageFrame();
        entry.sprite = sprite;
        entry.duration = duration;
        return entry;
    }
}

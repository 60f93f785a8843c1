/**
 * Holds three task slots and reports whether the third one's task is running.
 */
public final class SlotTriple {
    public final boolean hasReadyItem() {
        if (this.third != null && this.third.isTaskRunning()) {
            return true;
        }
        return false;
    }

    public TaskSlot first;
    public TaskSlot second;
    public TaskSlot third;
}

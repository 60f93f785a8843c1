/**
 * Holds an int array of slots plus a tag and flags word; the tag starts as the count hint.
 */
public final class IntSlots {
    public int[] slots;
    public int tag;
    public int flags;

    public IntSlots(int capacity, int countHint) {
        slots = null;
        tag = countHint;
        // A zero capacity leaves slots null, so callers must check before indexing.
        if (capacity != 0)
            slots = new int[capacity];
    }
}

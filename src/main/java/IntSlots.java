/**
 * Holds an int array of slots, the least step it grows by (the count hint) and its size in ints.
 */
public final class IntSlots {
    public int[] slots;
    public int growStep;
    public int size;

    public IntSlots(int capacity, int countHint) {
        slots = null;
        growStep = countHint;
        // A zero capacity leaves slots null, so callers must check before indexing.
        if (capacity != 0)
            slots = new int[capacity];
    }
}

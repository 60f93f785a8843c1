/**
 * Startup step stack. Steps are pushed in reverse so that 2 runs first and 8 is left at the
 * bottom.
 */
public final class IntStack {
    public int top; public int[] items; public boolean dirty;

    public IntStack() {
        this.items = null;
        this.top = -1;
        this.items = new int[9];
        this.push(8);
        this.push(7);
        this.push(6);
        this.push(5);
        this.push(4);
        this.push(2);
    }

    private void push(int value) {
        this.items[++this.top] = value;
    }

    // Drops the top entry and returns the one now on top.
    public final int pop() {
        dirty = false;
        return this.items[--this.top];
    }

}

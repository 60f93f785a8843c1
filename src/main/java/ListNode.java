/**
 * Singly linked node carrying a key and value pair, with a lifetime that starts at 401.
 */
public final class ListNode {

    public ListNode next;
    /**
     * 键
     */
    public int key;
    public int value;
    public Instruction payload;
    public int lifetime;

    public ListNode(int key,  int value) {
        int initialLifetime = 401;
        lifetime = initialLifetime;
        this.key = key;
        this.value = value;
    }
}

/**
 * Singly linked node carrying a key, a value, an Instruction payload and a lifetime that starts at
 * 401.
 */
public final class ListNode {

    public ListNode next;
    /**
     * Key
     */
    public int key;
    public int value;
    public Instruction payload;
    public int lifetime;

    public ListNode(int key,  int value) {
        lifetime = 401;
        this.key = key;
        this.value = value;
    }
}

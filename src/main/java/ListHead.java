/**
 * Doubly linked list of Instructions threaded through their prev and next fields, with new nodes
 * pushed at the front. remove splices a node out and moves head when that node was first, but it
 * leaves the node's own links set and expects the node to belong to this list. clear calls detach
 * on the first node and removes it, repeating until head is null.
 */
public final class ListHead
{
public ListHead()
{
}

    public Instruction head;

    public final void push
    (
        Instruction node
    )
    {
        node.prev = null;
        if (this.head != null)
        {
            node.next = this.head;
            this.head.prev = node;
        } 
        else
        {
            node.next = null;
        } 
        this.head = node;
    } 

    public final void remove
    (
        Instruction node
    )
    {
        Instruction prev;
        Instruction next;
        if (node == null)
            return;
        prev = node.prev;
        next = node.next;
        if (next != null)
            next.prev = prev;
        if (prev != null)
        {
            prev.next = next;
            return;
        }
        this.head = next;
    }

    public final void clear()
    {
        while(true)
        {
            Instruction first;
            if (this.head == null)return;
            if ((first = this.head) != null)
            {
                first.detach();
                this.remove(first);
            }
            continue;
        }
    } 
}

public final class ListHead
{
public ListHead()
{
}

    public Instruction head;

    public final void push
    (
        Instruction audLastRead
    )
    {
        audLastRead.prev = ((Instruction)null);
        if (this.head != null)
        {
            audLastRead.next = this.head;
            this.head.prev = audLastRead;
        } 
        else
        {
            audLastRead.next = ((Instruction)null);
        } 
        this.head = audLastRead;
    } 

    public final void remove
    (
        Instruction vxBase
    )
    {
        Instruction prev;
        Instruction next;
        if (vxBase == null)
            return;
        prev = vxBase.prev;
        next = vxBase.next;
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
            Instruction chunk;
            if (this.head == null)return;
            if ((chunk = this.head) != null)
            {
                chunk.detach();
                this.remove(chunk);
            }
            continue;
        }
    } 
}

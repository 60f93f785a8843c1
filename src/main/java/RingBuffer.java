public class RingBuffer
{
public RingBuffer(PlayField pe)
{
owner = pe;
}
  public int capacity;
  public int head;
  public PlayField owner;
  
  public MoveController newSlot()
  {
    return null;
  }
  
  public void allocate(int dwSize)
  {
    this.capacity = dwSize;
    this.slots = new MoveController[dwSize];
    for (int i = 0; i < (this.capacity ); i++) {
      this.slots[i] = null;
    }
  }
  
  public final MoveController slotAt(int index)
  {
    return this.slots[((index + this.head) % (this.capacity))];
  }
  
  public MoveController[] slots = null;
}

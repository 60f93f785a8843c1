/**
 * Fixed-size array of MoveController slots addressed relative to head: slotAt(i) reads slot (i +
 * head) mod capacity. With capacity 4 and head 3, index 2 reads slot 1.
 */
public class RingBuffer
{
public RingBuffer(PlayField playField)
{
owner = playField;
}
  public int capacity;
  public int head;
  public PlayField owner;
  
  public MoveController newSlot()
  {
    return null;
  }
  
  public void allocate(int size)
  {
    this.capacity = size;
    this.slots = new MoveController[size];
    // Every slot starts empty.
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

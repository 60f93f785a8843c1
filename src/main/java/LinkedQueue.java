public final class LinkedQueue
{
public LinkedQueue()
{
}
  public GameScreen head;
  public int count;
  public GameScreen tail;
  
  // Each appended screen links back to the previous tail.
  public final void append(GameScreen aqScreen)
  {
    if (this.head == null)
    {
      this.head = aqScreen;
      this.tail = aqScreen;
    }
    else
    {
      aqScreen.parentScreen = this.tail;
      this.tail = aqScreen;
    }
    this.count += 1;
  }
  
  public final void removeLast()
  {
    if (this.tail != null)
    {
      if (this.tail == this.head)
      {
        this.tail = null;
        this.head = null;
      }
      else
      {
        GameScreen avTail = this.tail;
        this.tail = this.tail.parentScreen;
        avTail.parentScreen = null;
      }
      this.count -= 1;
    }
  }
}

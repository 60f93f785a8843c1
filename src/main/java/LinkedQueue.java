/**
 * Stack of GameScreens linked from tail back to head through parentScreen. append makes a screen
 * the new tail, removeLast restores the previous tail and unlinks the old one, and count tracks
 * the size. Removing from an empty stack does nothing.
 */
public final class LinkedQueue
{
public LinkedQueue()
{
}
  public GameScreen head;
  public int count;
  public GameScreen tail;
  
  // Each appended screen links back to the previous tail.
  public final void append(GameScreen screen)
  {
    if (this.head == null)
    {
      this.head = screen;
      this.tail = screen;
    }
    else
    {
      screen.parentScreen = this.tail;
      this.tail = screen;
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
        GameScreen oldTail = this.tail;
        this.tail = this.tail.parentScreen;
        oldTail.parentScreen = null;
      }
      this.count -= 1;
    }
  }
}

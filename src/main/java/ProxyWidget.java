/**
 * Panel that forwards handleEvent to bridge.canDrop and onIntEvent to bridge.onRepeat; bridge must
 * be set before any events arrive.
 */
public class ProxyWidget
  extends Panel
{
public ProxyWidget()
{
}
  public GameInputHandler bridge;
  
  public final boolean handleEvent(Widget source, int cmd, int result)
  {
    return this.bridge.canDrop(source, cmd, result);
  }
  
  public final void onIntEvent(int cmd, int result)
  {
    this.bridge.onRepeat(cmd, result);
  }
}

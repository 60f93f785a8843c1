/**
 * Tracks which content a view shows and swaps that content when the type changes. setType does
 * nothing for the current type. Otherwise it drops the target and panel, releases the loaded
 * content and then loads new content. Type 0 loads a fixed resource and resets lastType. Type 1
 * loads a resource picked by the current game level, with 96 for any level outside 0 to 7. Any
 * other type leaves content null.
 */
public final class ViewState
{
public ViewState()
{
this.type = -1;
this.data = -1;
this.lastType = -1;
}
  public ChildList panel;
  public TaskSlot content;
  public byte data = -1;
  public byte lastType = -1;
  public byte type = -1;
  public Widget target;
  
  public final void setType
  (
    byte newType
  )
  {
    if (this.type != newType)
    {
      if (this.target != null) {
        this.target = null;
      }
      if (this.panel != null)
      {
        this.panel = null;
      }
      if (this.content != null)
      {
        PlayField.releaseResource(this.content);
        this.content = null;
      }
      this.type = newType;
      if (this.type == 0)
      {
        this.lastType = -1;
        this.content = PlayField.loadResource(1966140);
      }
      else if (this.type == 1)
      {
        int resourceId = 96;
        GameController controller = PlayField.registry.current;
        switch (controller.gameState.session.game.level)
        {
        case 0: 
          resourceId = 589842;
          break;
        case 1: 
          resourceId = 622611;
          break;
        case 2: 
          resourceId = 655380;
          break;
        case 3: 
          resourceId = 688149;
          break;
        case 4: 
          resourceId = 720918;
          break;
        case 5: 
          resourceId = 753687;
          break;
        case 6: 
          resourceId = 786456;
          break;
        case 7: 
          resourceId = 819225;
        }
        this.content = PlayField.loadResource(resourceId);
      }
    }
  }
}

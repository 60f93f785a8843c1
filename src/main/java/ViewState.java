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
    byte byType
  )
  {
    if (this.type != byType)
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
      this.type = byType;
      if (this.type == 0)
      {
        this.lastType = -1;
        this.content = PlayField.loadResource(1966140);
      }
      else if (this.type == 1)
      {
        int taskElementIndex = 96;
        GameController gc = (GameController)PlayField.registry.current;
        switch (gc.gameState.source.game.level)
        {
        case 0: 
          taskElementIndex = 589842;
          break;
        case 1: 
          taskElementIndex = 622611;
          break;
        case 2: 
          taskElementIndex = 655380;
          break;
        case 3: 
          taskElementIndex = 688149;
          break;
        case 4: 
          taskElementIndex = 720918;
          break;
        case 5: 
          taskElementIndex = 753687;
          break;
        case 6: 
          taskElementIndex = 786456;
          break;
        case 7: 
          taskElementIndex = 819225;
        }
        this.content = PlayField.loadResource(taskElementIndex);
      }
    }
  }
}

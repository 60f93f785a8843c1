public final class KeyMapper
{
public KeyMapper()
{
setMode(3);
}
  public int mode = 0;
  
  public final int setMode(int awMode)
  {
    int previousMode = this.mode;
    this.mode = awMode;
    if (awMode != previousMode)
    {
      GameController pvController = (GameController)PlayField.registry.current;
      if (awMode == 3)
      {
        pvController.mapKey(11, 3);
        pvController.mapKey(13, 4);
        pvController.mapKey(9, 1);
        pvController.mapKey(15, 2);
        pvController.mapKey(12, 5);
        pvController.mapKey(20, 5);
      }
      else if (awMode == 2)
      {
        pvController.mapKey(9, 9);
        pvController.mapKey(11, 11);
        pvController.mapKey(12, 12);
        pvController.mapKey(13, 13);
        pvController.mapKey(15, 15);
        pvController.mapKey(20, 0);
      }
      else if (awMode == 1)
      {
        pvController.mapKey(7, 7);
        pvController.mapKey(8, 8);
        pvController.mapKey(9, 9);
        pvController.mapKey(10, 10);
        pvController.mapKey(11, 11);
        pvController.mapKey(12, 12);
        pvController.mapKey(13, 13);
        pvController.mapKey(14, 14);
        pvController.mapKey(15, 15);
        pvController.mapKey(16, 16);
      }
      if (awMode == 4)
      {
        pvController.mapKey(24, 0);
        pvController.mapKey(25, 0);
      }
      else
      {
        pvController.mapKey(24, 5);
        pvController.mapKey(25, 6);
      }
    }
    return previousMode;
  }
}

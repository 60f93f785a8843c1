/**
 * Holds the current input mode and rewrites the current controller's key mapping through mapKey
 * when the mode changes. Modes 1, 2 and 3 each apply their own fixed pairs, and the pairs for 24
 * and 25 are set separately: mode 4 maps both to 0, and every other mode maps them to 5 and 6.
 * Keys a mode does not list are left untouched.
 */
public final class KeyMapper
{
public KeyMapper()
{
// The field initializer has already set mode to 0, so this call differs and applies mode 3 at
// construction. The current controller must therefore exist by then.
setMode(3);
}
  public int mode = 0;
  
  public final int setMode(int newMode)
  {
    int previousMode = this.mode;
    this.mode = newMode;
    if (newMode != previousMode)
    {
      GameController controller = PlayField.registry.current;
      if (newMode == 3)
      {
        controller.mapKey(11, 3);
        controller.mapKey(13, 4);
        controller.mapKey(9, 1);
        controller.mapKey(15, 2);
        controller.mapKey(12, 5);
        controller.mapKey(20, 5);
      }
      else if (newMode == 2)
      {
        controller.mapKey(9, 9);
        controller.mapKey(11, 11);
        controller.mapKey(12, 12);
        controller.mapKey(13, 13);
        controller.mapKey(15, 15);
        controller.mapKey(20, 0);
      }
      else if (newMode == 1)
      {
        controller.mapKey(7, 7);
        controller.mapKey(8, 8);
        controller.mapKey(9, 9);
        controller.mapKey(10, 10);
        controller.mapKey(11, 11);
        controller.mapKey(12, 12);
        controller.mapKey(13, 13);
        controller.mapKey(14, 14);
        controller.mapKey(15, 15);
        controller.mapKey(16, 16);
      }
      if (newMode == 4)
      {
        controller.mapKey(24, 0);
        controller.mapKey(25, 0);
      }
      else
      {
        controller.mapKey(24, 5);
        controller.mapKey(25, 6);
      }
    }
    // The previous mode is returned, so a caller can restore it later.
    return previousMode;
  }
}

/**
 * Holds a bit mask plus small byte settings and two done flags. setBit sets or clears bit i of
 * mask, and countBits counts set bits among bits 0 to 13. isPending is true while the side chosen
 * by mode (0 for rightDone, 1 for leftDone) is not done, and other modes are never pending.
 */
public final class StateFlags
{

    public final void setBit(final int i, final boolean flag)
    {
        if(flag)
        {
            mask |= 1 << i;
            return;
        }
        mask &= ~(1 << i);
    }

    public final int countBits()
    {
        int i = 0;
        // Higher bits are ignored: mask 0x4005 counts 2.
        for(int j = 0; j < 14; j++)
        {
            if((mask & 1 << j) != 0)
            {
                i++;
            }
        }

        return i;
    }

    public final boolean isPending()
    {
        return (mode == 0 && !rightDone) || (mode == 1 && !leftDone);
    }

    public final void reset()
    {
        selection = -1;
        rate = 0;
        speed = 0;
        count = 0;
        mask = 0;
        mode = 0;
        rightDone = false;
        leftDone = false;
        // After a reset the option flag is on.
        enabled = true;
    }

    public StateFlags()
    {
        reset();
    }

    public boolean leftDone;
    public boolean rightDone;
    public int mask;
    public byte mode;
    public byte speed;
    public byte rate;
    public byte count;
    public byte selection;
    public boolean enabled; // option flag, set by commands 9 (off) and 10 (on), saved in entry 2
}

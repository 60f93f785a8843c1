/**
 * Times how long state stays at 7. While inactive, elapsed time in state 7 adds to holdTime; at
 * 3000 the current game's key mapper is set to mode 1, the value setMode returns is kept in
 * handle, and the timer becomes active. While active, time outside state 7 adds to idleTime, and
 * at 3000 cancel runs, which clears state and removes proxy from the tickers. update also removes
 * proxy when neither condition holds.
 */
public final class RepeatTimer extends GameInputHandler
{

    public RepeatTimer()
    {
        slots = null;
        state = 0;
        proxy = new ProxyWidget();
        proxy.bridge = this;
        slots = new int[13];
    }

    public final void update(final int time, final int elapsed)
    {
        if(state == 7 && !active)
        {
            holdTime = holdTime + elapsed;
            if(holdTime >= 3000)
            {
                handle = PlayField.registry.current.gameState.keyMapper.setMode(1);
                active = true;
                holdTime = 0;
                counter = 0;
                idleTime = 0;
            }
        }
        else if(state == 7 || active)
        {
            if(state != 7)
            {
                idleTime = idleTime + elapsed;
                if(idleTime >= 3000)
                {
                    cancel();
                }
            }
        }
        else
        {
            PlayField.registry.current.tickers.removeChild(proxy);
        }
    }

    public final void cancel()
    {
        if(active)
        {
            final KeyMapper mapper = PlayField.registry.current.gameState.keyMapper;
            int mode = mapper.mode;
            // The saved handle is put back only if the mapper is still in mode 1, so a mode
            // changed elsewhere is left alone.
            if(mode == 1)
            {
                handle = mapper.setMode(handle);
            }
            active = false;
        }
        state = 0;
        PlayField.registry.current.tickers.removeChild(proxy);
    }

    public ProxyWidget proxy;
    public int handle;
    public int counter;
    public int idleTime;
    public int slots[];
    public int state;
    public int holdTime;
    public boolean active;
}

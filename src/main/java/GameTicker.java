/**
 * Background loop that checks the clock every 100 ms until owner.quitting is set. When the gap
 * since owner.lastEventTime exceeds PlayField.delayMs, it records the pause start if none is set
 * (-1) and calls pauseGame, then startApp. An interrupt ends the loop.
 */
public final class GameTicker
    implements Runnable
{

    public void run()
    {
        try {
            owner.lastEventTime = (int) System.currentTimeMillis();
            while (!owner.quitting) {
                // Truncating milliseconds to int still gives the right difference for short gaps,
                // because the subtraction wraps the same way.
                int now = (int) System.currentTimeMillis();
                if (now - owner.lastEventTime > PlayField.delayMs) {
                    tetrispop app = owner;
                    int last = owner.lastEventTime;
                    if (app.pauseStartTime == -1) {
                        app.pauseStartTime = last;
                    }
                    owner.pauseGame();
                    owner.startApp();
                }
                owner.lastEventTime = now;
                Thread.sleep(100L);
            }
        } catch (InterruptedException ignored) {
        }
    }

    public GameTicker() {}

    public GameTicker (tetrispop app)
    {
        this();
        owner = app;
    }

    public   tetrispop owner;
}

/**
 * Actor that restarts up to eight ChildList animations, each shown in its own container Widget,
 * and can repeat each restart a set number of times. On first use, startBlink loads the eight
 * pairs from timer's reader and registers every ChildList with the tickers. It registers itself
 * only when repeats are asked for. onIntEvent counts each slot down and unregisters itself once no
 * slot has repeats left, and release undoes all of these registrations.
 */
public final class SpriteBlinker extends Actor
{

        public final void startBlink(int i, Panel parent, Widget anchor, int count, int period)
        {
            // The arrays are filled once and reused until release sets sprites to null; timer must
            // already hold a loaded reader.
            boolean loaded = sprites != null;
            if(!loaded)
            {
                ObjectReader reader = timer.task;
                reader.count = 0;
                int slot = 0;
                if(sprites == null)
                {
                    sprites = new ChildList[8];
                    for(int n = 0; n < sprites.length; n++)
                        sprites[n] = null;

                    containers = new Widget[8];
                    for(int n = 0; n < containers.length; n++)
                        containers[n] = null;

                    repeats = new int[8];
                    for(int n = 0; n < repeats.length; n++)
                        repeats[n] = 0;

                    periods = new int[8];
                    for(int n = 0; n < periods.length; n++)
                        periods[n] = 0;

                    remaining = new int[8];
                    for(int n = 0; n < remaining.length; n++)
                        remaining[n] = 0;

                    // From count 0, the reader is expected to yield ChildList and Widget objects
                    // in alternation, eight pairs in all.
                    for(; slot < sprites.length; slot++)
                    {
                        sprites[slot] = (ChildList)reader.getObject(-1);
                        containers[slot] = (Widget)reader.getObject(-1);
                        PlayField.registry.current.tickers.addChild(sprites[slot]);
                    }

                }
            }
            // i must be 0 to 7.
            containers[i].setOwner(parent);
            containers[i].setVisible(true);
            short x = 0;
            short y = 0;
            // A container whose parent is the anchor itself sits at 0,0; otherwise it takes the
            // anchor's screen coordinates. Its size always follows the anchor.
            if(parent != anchor)
            {
                x = anchor.getScreenX();
                y = anchor.getScreenY();
            }
            containers[i].setBounds(x, y, anchor.width, anchor.height);
            // Restarts the animation from its first position with wrap off.
            sprites[i].onIntEvent(0, 0);
            sprites[i].position = 0;
            sprites[i].wrap = false;
            // With count 0 the animation plays once, and this actor is not registered.
            if(count > 0)
            {
                repeats[i] = count;
                periods[i] = period;
                remaining[i] = period;
                PlayField.registry.current.tickers.addChild(this);
            }
        }

        /**
         * releaseTimer also releases the timer task; without it, the task stays loaded for reuse.
         */
        public final void release(boolean releaseTimer)
        {
            if(sprites != null)
            {
                for(int i = 0; i < 8; i++)
                {
                    if(sprites[i] != null)
                    {
                        PlayField.registry.current.tickers.removeChild(sprites[i]);
                        sprites[i] = null;
                    }
                    if(containers[i] != null)
                        containers[i].setOwner(null);
                }

                sprites = null;
                containers = null;
                repeats = null;
                periods = null;
                remaining = null;
            }
            if(releaseTimer && timer != null)
            {
                PlayField.releaseResource(timer);
                timer = null;
            }
            PlayField.registry.current.tickers.removeChild(this);
        }

        public final void onIntEvent(int i, int elapsed)
        {
            boolean finished = true;
            // Example: count 2, period 500 and 100 ms ticks restart the slot on the 5th and 10th
            // ticks.
            for(int k = 0; k < 8; k++)
                if(repeats[k] > 0)
                {
                    remaining[k] -= elapsed;
                    if(remaining[k] <= 0)
                    {
                        sprites[k].onIntEvent(0, 0);
                        sprites[k].position = 0;
                        sprites[k].wrap = false;
                        remaining[k] = periods[k];
                        repeats[k]--;
                    }
                    // A slot still counts as running on the tick its last repeat fires, so
                    // unregistering waits until the next tick, the 11th in that example.
                    finished = false;
                }

            if(finished != false)
                PlayField.registry.current.tickers.removeChild(this);
            super.onIntEvent(i, elapsed);
        }

        public SpriteBlinker()
        {
            sprites = null;
            containers = null;
            repeats = null;
            periods = null;
            remaining = null;
        }

        public TaskSlot timer;
        public ChildList sprites[];
        public Widget containers[];
        public int repeats[];
        public int periods[];
        public int remaining[];

}

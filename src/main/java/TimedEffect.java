/**
 * While active, sends one value at a time from a 128-entry sequence to the current active widget,
 * waiting a random delay from randomRange(0, 100) between sends. Each value goes out first as
 * -119, then as -121, before the step advances. After the last step, sequence 0 is refilled with
 * random picks and replayed; any other index stops the effect and removes its input from the
 * tickers.
 */
public final class TimedEffect extends GameInputHandler {
    public TimedEffect() {
        this.values = null;
        this.choices = null;
        this.index = -1;
        this.values = new int [1][128];
        this.choices = new int [6];
        this.choices[0] = 1;
        this.choices[1] = 2;
        this.choices[2] = 3;
        this.choices[3] = 4;
        this.choices[4] = 5;
        this.choices[5] = 6;
        this.input = new ProxyWidget();
        this.input.bridge = this;
    }

    public final void onRepeat(int code, int elapsed) {
        if(this.active) {
            // index starts at -1, so it must be set to 0 before active is turned on.
            this.timer -= elapsed;
            if(this.timer < 0) {
                Widget target = PlayField.registry.current.activeWidget;
                int value = this.values[this.index][this.step];
                // Each step sends -121 and -119 in turn
                if(this.flip) {
                    target.dispatchEvent(target, -121, value);
                    this.flip = false;
                    ++this.step;
                }
                else {
                    target.dispatchEvent(target, -119, value);
                    this.flip = true;
                }
                
                this.timer = GameScreen.randomRange((short)0, (short)100);
                if(this.step >= 128) {
                    if(this.index == 0) {
                        this.step = 0;
                        this.timer = GameScreen.randomRange((short)0, (short)100);
                        this.randomize();
                        return;
                    }
                    
                    this.active = false;
                    this.index = -1;
                    PlayField.registry.current.tickers.removeChild(this.input);
                }
            }
        }
    }

    public final void randomize() {
        PlayField.registry.startTime = (int)System.currentTimeMillis();
        int i;
        for(i = 0; i < 128; ++i) {
            // Every value comes from choices, so each is one of 1 to 6.
            int choice = this.choices[GameScreen.randomRange((short)1, (short)6) - 1];
            this.values[0][i] = choice;
        }
    }

    public boolean flip;
    public int step;
    public int timer;
    public int index;
    public boolean active;
    public int[][] values;
    public int[] choices;
    public ProxyWidget input;
}

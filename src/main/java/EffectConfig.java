/**
 * Holds an effect's type, slot and its own copy of integer values. set fills these in, and cancel
 * switches the effect off by type: type 3 also stops the game's shared timed effect, types 1, 2, 4
 * and 5 are left as they are, and any other type only clears active.
 */
public final class EffectConfig {
    public EffectConfig(int type) {
        this.type = (byte)type;
        // Both branches give the same result: no values and slot 18.
        if(type != 6) {
            this.values = null;
            this.slot = 18;
        }
        else {
            this.values = null;
            this.slot = 18;
        }
        
    }
    public final void set(int newSlot, int[] source, int length, int count) {
        this.slot = newSlot;
        // A new array is allocated on each call, and source must hold at least length entries or
        // the copy throws.
        this.values = new int [length];
        this.length = length;
        this.count = count;
        int i = 0;
        while(i < length) {
            this.values[i] = source[i];
            ++i;
        }
        
    }
    public final void cancel() {
        switch(this.type) {
            case 3:  {    
                this.active = false;
                // Type 3 also stops the game-wide timed effect and takes its input widget off the
                // tickers, so it gets no more repeat calls.
                TimedEffect effect = PlayField.registry.current.gameState.timedEffect;
                effect.active = false;
                effect.index = -1;
                PlayField.registry.current.tickers.removeChild(effect.input);
                break;
            }
            case 1: 
            case 2: 
            case 4: 
            case 5:  {    
                break;
            }
            default:  {    
                this.active = false;
            }
        }
    }

    public int count;
    public int length;
    public int slot;
    public int[] values;
    public byte type;
    public boolean active;
}

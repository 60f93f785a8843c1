/**
 * Drives a countdown display: advance adds milliseconds to elapsed and, until totalTime is
 * reached, sizes valueSprite with the threshold for the current whole second, then pins it at 59
 * and places slot 18 once time is up. setDuration builds those thresholds by spreading 59 steps
 * over the seconds, earlier seconds taking the remainder; for 10000 ms that gives 0, 6, 12 … 54,
 * 59, and any duration under 1000 ms divides by zero. load must run before the sprite methods, and
 * setDuration before advance. stop shows the label and places slot 17, restart clears both slots
 * and elapsed, and reset detaches digitSprite.
 */
public final class GameTimer {
    public Panel labelSprite;
    public boolean stopped; public boolean timeUp; public int totalTime; public Panel digitSprite;
    public short[] thresholds; public int elapsed; public Panel valueSprite; public SlotManager flags;

    public GameTimer() {
        thresholds = null;
        flags = PlayField.registry.current.gameState.timers;
    }

    public final void flagFinished() {
        if (timeUp) {
            if (stopped)
                return;
            if (flags.isActive((byte) 18))
                return;
            flags.placeSlot((byte) 18, (byte) 1);
        }
    }

    public final void advance(int timeMs) {
        elapsed += timeMs;
        if (!timeUp) {
            if (elapsed < totalTime) {
                valueSprite.setSize(thresholds[elapsed / 1000], (short) 2);
            } else {
                valueSprite.setSize((short) 59, (short) 2);
                if (!flags.isActive((byte) 18))
                    flags.placeSlot((byte) 18, (byte) 1);
                timeUp = true;
            }
        } else if (flags.isIdle((byte) 17))
            flags.detachSlot((byte) 17);
    }

    public final void stop() {
        if (flags.isActive((byte) 18)) {
            flags.detachSlot((byte) 18);
            valueSprite.setVisible(true);
        }
        stopped = true;
        labelSprite.setVisible(true);
        if (!flags.isActive((byte) 17))
            flags.placeSlot((byte) 17, (byte) 1);
    }

    // Undoes stop: the countdown runs again from zero with the stop label hidden.
    public final void restart() {
        elapsed = 0;
        stopped = false;
        timeUp = false;
        labelSprite.setVisible(false);
        valueSprite.setSize((short) 0, (short) 2);
        if (flags.isActive((byte) 17))
            flags.detachSlot((byte) 17);
        if (flags.isActive((byte) 18))
            flags.detachSlot((byte) 18);
    }

    public final void reset() {
        if (digitSprite != null)
            digitSprite.setOwner(null);
        if (flags.hasSlot((byte) 17)) {
            flags.clearSlot((byte) 17);
            flags.clearSlot((byte) 18);
        }
    }

    public final void load() {
        TaskSlot taskSlot = PlayField.loadResource(1310760);
        ObjectReader reader = taskSlot.task;
        digitSprite = (Panel) reader.getObject(0);
        valueSprite = (Panel) reader.getObject(5);
        labelSprite = (Panel) reader.getObject(6);
        flags.loadSlot(reader, (byte) 17, 1);
        flags.loadSlot(reader, (byte) 18, 3);
        PlayField.releaseResource(taskSlot);
    }

    // Spreads the 59 display steps over the whole seconds of the duration.
    public final void setDuration(int duration) {
        totalTime = duration;
        int totalSeconds = totalTime / 1000;
        int allocated = 59 / totalSeconds;
        int leftover = 59 - totalSeconds * allocated;
        thresholds = new short[totalSeconds + 1];
        thresholds[0] = 0;
        for (int i = 1; i < thresholds.length; i++) {
            thresholds[i] = i > 0 ? thresholds[i - 1] : 0;
            thresholds[i] += (short) (allocated + (i <= leftover ? 1 : 0));
        }
    }
}

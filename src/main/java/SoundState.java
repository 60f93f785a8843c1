/**
 * Sound on/off as the player chose it, and the state of the music: playing while a track runs,
 * restartPending when the track must be started (again).
 */
public final class SoundState {
    public boolean enabled;
    public boolean playing;
    public boolean restartPending;
    public boolean visible;
    public TaskSlot music;          // the music record (1), once asked for

    /**
     * Turning sound off stops the music channel; turning it on asks for the music to start
     * again.
     */
    public final void setEnabled(boolean on) {
        enabled = on;
        if (!on) {
            playing = false;
            ScreenState audio = PlayField.getShared();
            // The cells or the first channel may not exist yet, and then there is nothing to stop.
            if (audio.cells != null && audio.cells[0] != null) {
                audio.cells[0].holder.stop();
            }
        } else {
            // Sound starts on a later pass of update, not here.
            restartPending = true;
        }
    }

    /**
     * Stops the music channel (the game pauses) and marks the music to be started again at the
     * next chance.
     */
    public final void pause() {
        playing = false;
        restartPending = true;
        // Unlike setEnabled, this does not check for null, so the music channel must exist before
        // pause is called.
        PlayField.getShared().cells[0].holder.stop();
    }

    /**
     * Runs on every pass of the game loop while the game is not paused: with sound on, a pending
     * start loads the music record and plays its clip on the music channel, from where it stopped.
     */
    public final void update() {
        if (enabled && restartPending) {
            if (music == null) {
                // The slot is asked for once; later passes reuse it.
                music = PlayField.loadResource(32769);
            }
            // Until the record has loaded, restartPending stays set, so the next pass tries again.
            if (music.isTaskRunning()) {
                Sound channel = PlayField.getShared().cells[0];
                channel.attach((Sound) music.task.getObject(0));
                channel.holder.start();
                restartPending = false;
                playing = true;
            }
        }
    }
}

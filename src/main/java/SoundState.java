/**
 * Sound on/off as the player chose it, and the state of the music: playing while a track runs,
 * restartPending when the track must start again from the beginning.
 */
public final class SoundState {
    public boolean enabled;
    public boolean playing;
    public boolean restartPending;
    public boolean visible;

    /**
     * Turning sound off stops the music channel; turning it on asks for the music to start
     * again.
     */
    public final void setEnabled(boolean on) {
        enabled = on;
        if (!on) {
            playing = false;
            ScreenState audio = PlayField.getShared();
            if (audio.cells != null && audio.cells[0] != null) {
                audio.cells[0].holder.stop();
            }
        } else {
            restartPending = true;
        }
    }

    /**
     * Marks the music to be started from the beginning at the next chance.
     */
    public final void start() {
        playing = false;
        restartPending = true;
    }
}

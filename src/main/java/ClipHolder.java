import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music channel of a type 0 Sound: the clip it plays, and the volume and loop count that are
 * applied again to every clip it is given.
 */
public final class ClipHolder
{

    /**
     * True when the clip was started and its player has stopped on its own since, that is it
     * played to its end.
     */
    public final boolean isFinished()
    {
        // Every player access locks the shared PlayField object, the same lock that start and stop
        // take.
        synchronized(PlayField.getShared())
        {
            // Only stop clears started, so a clip stopped by hand does not count as finished.
            return started && clip != null && clip.getState() != Player.STARTED;
        }
    }

    public final boolean isActive()
    {
        synchronized(PlayField.getShared())
        {
            return clip != null && clip.getState() == Player.STARTED;
        }
    }

    /**
     * Stops the player but keeps it prefetched, so the same clip can be started again without
     * being rebuilt.
     */
    public final void stop()
    {
        synchronized(PlayField.getShared())
        {
            started = false;
            if(clip != null && clip.player != null)
            {
                try
                {
                    clip.player.stop();
                }
                catch(final Exception exception) { }
            }
        }
    }

    /**
     * Sets the volume (0-100) and hands it to the player's volume control when it has one.
     */
    public final void apply(final byte level)
    {
        // Stored outside the lock, so start can apply it to a player prepared later.
        volume = level;
        synchronized(PlayField.getShared())
        {
            if(clip != null && clip.player != null)
            {
                final VolumeControl control = (VolumeControl)clip.player.getControl("VolumeControl");
                if(control != null)
                {
                    control.setLevel(level);
                }
            }
        }
    }

    /**
     * Sets the loop count (-1 loops forever); a started player keeps its old count.
     */
    public final void apply(final int count)
    {
        // Kept so that start applies it to a player prepared later.
        loops = count;
        synchronized(PlayField.getShared())
        {
            if(clip != null && clip.player != null)
            {
                try
                {
                    // A started player rejects the change and the failure is ignored.
                    clip.player.setLoopCount(count);
                }
                catch(final Exception exception) { }
            }
        }
    }

    /**
     * Starts the clip from where it stands; a clip without a player is prepared first and given
     * the channel's volume and loop count.
     */
    public final void start()
    {
        synchronized(PlayField.getShared())
        {
            if(clip == null)
            {
                return;
            }
            if(clip.player == null)
            {
                clip.prepare();
                // After prepare the player exists, so the stored volume and loop count reach it.
                apply(volume);
                apply(loops);
            }
            try
            {
                clip.player.start();
                // Set only after start returns, so a failed start leaves isFinished false.
                started = true;
            }
            catch(final Exception exception) { }
        }
    }

    public ClipHolder()
    {
        clip = null;
        // Full volume and endless looping until apply changes them.
        volume = 100;
        loops = -1;
    }

    public AudioClip clip;
    public byte volume;
    public int loops;
    public boolean started;
}

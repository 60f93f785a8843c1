/*
 * Holds one encoded sound as a MIME type and a byte array, and owns the media Player made from
 * them. prepare builds and realizes the player from data, getState reads its state, and release
 * unregisters the clip and closes the player. All three touch player only while holding the lock
 * on PlayField.getShared().
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class AudioClip
{
    public String mimeType;
    public byte[] data;

    public final void release()
    {
        synchronized(PlayField.getShared())
        {
            PlayField.getShared().slots.removeListener(this);
            try
            {
                player.close();
            }
            catch(final Exception exception) { }
            // Cleared even if close failed, so getState then returns 0 until prepare builds a new
            // player.
            player = null;
        }
    }

    public final int getState()
    {
        int state = 0;
        synchronized(PlayField.getShared())
        {
            if(player != null)
            {
                state = player.getState();
            }
        }
        return state;
    }

    public final void prepare()
    {
        try
        {
            synchronized(PlayField.getShared())
            {
                final ByteArrayInputStream stream = new ByteArrayInputStream(data);
                player = Manager.createPlayer(stream, mimeType);
                player.realize();
            }
        }
        catch(final Throwable ignored) { }
    }

    public AudioClip()
    {
        mimeType = new String();
        data = null;
    }

    public Player player;
}

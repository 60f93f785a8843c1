/*
 * Checks that the music clip on cell 0 of the shared holder plays only while sound is on and the
 * app is not paused. Keys are sent through the emulator's Device helper. playing polls every 50 ms
 * for up to 3 s until the clip reaches the expected state, then returns the state it last saw.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The music channel plays the pack's clip while sound is on, and stops when paused or off. */
public class SoundTest {

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("microedition.locale", "en-US");
        Device.startGame();
    }

    static boolean playing(boolean expected) throws InterruptedException {
        ClipHolder music = PlayField.getShared().cells[0].holder;
        for (int waited = 0; music.isActive() != expected && waited < 3000; waited += 50) {
            Thread.sleep(50);
        }
        return music.isActive();
    }

    @Test
    public void soundSettingGovernsTheMusic() throws Exception {
        assertTrue(Device.waitForScreen(6, 10000));
        assertFalse("no music before sound is chosen", playing(false));
        Device.press(-6);                                   // yes: sound on (-34)
        assertTrue(playing(true));
        assertEquals("audio/midi", PlayField.getShared().cells[0].holder.clip.mimeType);
        PlayField.game.pauseApp();
        assertFalse("paused", playing(false));
        PlayField.game.startApp();
        assertTrue("resumed", playing(true));
        synchronized (PlayField.lock) {
            PlayField.registry.current.gameState.commands.handleAction(-35);   // options: sound off
        }
        assertFalse(playing(false));
        // After a further 300 ms the clip is still inactive, so turning sound off is not undone.
        Thread.sleep(300);
        assertFalse(PlayField.getShared().cells[0].holder.isActive());
    }
}

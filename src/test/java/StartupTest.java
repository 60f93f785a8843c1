/*
 * Starts the MIDlet in the emulator and checks start-up. The step stack must run down to null, the
 * controller must leave its tickers, and the canvas must become the current display. After the
 * sound prompt, three timed screens (ids 2, 3 and 4, in any order) must pass before the main menu,
 * screen 8, which then stays.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

/** The MIDlet started in the emulator, its start-up steps and start-up screens. */
public class StartupTest {

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("microedition.locale", "en-US");   // a phone that names its language
        Device.startGame();
    }

    @Test
    public void startRunsTheStartupStepsAndShowsTheCanvas() throws Exception {
        GameController controller = PlayField.registry.current;
        // Polls for up to 10 s for the start-up step stack to be released.
        for (int waited = 0; controller.gameState.startupSteps != null && waited < 10000; waited += 50) {
            Thread.sleep(50);
        }
        assertSame(PlayField.game, PlayField.registry.game);
        assertNull("the step stack is done and released", controller.gameState.startupSteps);
        assertFalse(controller.tickers.contains(controller));
        assertTrue("the first start-up screen is open", Device.shown().content != null);
        assertSame(PlayField.canvas, Display.getDisplay(PlayField.game).getCurrent());
    }

    @Test
    public void soundPromptThenTimedScreensThenMainMenu() throws Exception {
        assertTrue(Device.waitForScreen(6, 10000));
        Device.press(-6);                       // left soft key: yes, sound on (-34)
        assertTrue(PlayField.registry.current.gameState.sound.enabled);
        long shownAt = System.currentTimeMillis();
        int[] timed = new int[3];
        int seen = 0;
        // Records each newly shown screen other than the prompt, skipping repeats of the last one
        // recorded. It stops at three screens or after 20 s. The sort before the comparison means
        // their order is not checked.
        while (seen < 3 && System.currentTimeMillis() - shownAt < 20000) {
            GameScreen screen = Device.shown();
            if (screen != null && screen.screenId != 6 && (seen == 0 || timed[seen - 1] != screen.screenId)) {
                timed[seen++] = screen.screenId;
            }
            Thread.sleep(20);
        }
        assertEquals(3, seen);
        java.util.Arrays.sort(timed);
        assertArrayEquals(new int[] {2, 3, 4}, timed);
        assertTrue("the main menu comes last", Device.waitForScreen(8, 10000));
        // 11.5 s leaves a little margin below the 12 s of timed screens.
        assertTrue("12 s of timed screens", System.currentTimeMillis() - shownAt >= 11500);
        // One more second on screen 8 shows the main menu does not advance by itself.
        Thread.sleep(1000);
        assertEquals(8, Device.shown().screenId);
    }
}

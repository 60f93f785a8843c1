/*
 * Pauses a round through the MIDlet's pauseApp and startApp and checks that nothing moves
 * meanwhile. With a named locale the sound prompt (6) comes first; sound off, play and the first
 * mode lead to round 31, which is waited for until its sub-state is 3. A text snapshot of the
 * round must stay the same while paused and after startApp, until resume is chosen on screen 12.
 * Then a second pause leaves the round for the main menu through the question on screen 28.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** A pause stops the round and its time and shows the pause screen; its choices resume the
 * round from where it stopped or leave it for the menu. */
public class PauseTest {

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("microedition.locale", "en-US");
        Device.startGame();
    }

    @Test
    public void aPausedRoundKeepsItsStateAndTime() throws Exception {
        assertTrue(Device.waitForScreen(6, 10000));
        Device.press(-7);                                   // no sound
        assertTrue(Device.waitForScreen(8, 20000));
        Device.press(-5);                                   // play
        assertTrue(Device.waitForScreen(11, 5000));
        Device.press(-5);                                   // the first mode
        GameScreen round = null;
        for (int waited = 0; waited < 5000 && (round == null || round.subState != 3); waited += 50) {
            Thread.sleep(50);
            round = Device.shown();
        }
        assertEquals(31, round.screenId);
        for (int waited = 0; waited < 5000 && round.playField.elapsed < 300; waited += 50) {
            Thread.sleep(50);                               // the round's clock runs
        }
        GameController controller = PlayField.registry.current;
        // Pressed without a release, so lastKey stays 3 until the pause lets it go.
        PlayField.canvas.keyPressed(2);                     // left (action 3), held
        Thread.sleep(300);
        assertEquals(3, controller.lastKey);

        PlayField.game.pauseApp();
        Thread.sleep(200);
        assertTrue(controller.paused);
        assertEquals("held keys are let go", 0, controller.lastKey);
        assertEquals(12, Device.shown().screenId);          // -45 -> -11: the pause screen
        int time = round.playField.elapsed;
        String state = state(round.playField);
        // The clock and piece must not move during 1.5 s of pause.
        Thread.sleep(1500);
        assertEquals(state, state(round.playField));

        PlayField.game.startApp();
        assertTrue(Device.waitForScreen(12, 5000));         // it waits for a choice
        assertFalse(controller.paused);
        assertEquals(state, state(round.playField));
        Device.press(-5);                                   // resume
        Thread.sleep(500);
        assertSame(round, Device.shown());
        assertEquals(3, round.subState);
        int gone = round.playField.elapsed - time;
        // The 500 ms after resume plus the press time, well under the 1.5 s spent paused.
        assertTrue("the round goes on from where it stopped: " + gone, gone > 200 && gone < 1000);

        PlayField.game.pauseApp();
        PlayField.game.startApp();
        assertTrue(Device.waitForScreen(12, 5000));
        // The second choice of the pause screen is the menu.
        Device.press(-2);
        Device.press(-5);                                   // menu: asked first (28)
        assertTrue(Device.waitForScreen(28, 5000));
        Device.press(-6);
        assertTrue(Device.waitForScreen(8, 5000));
    }

    static String state(PlayField field) {
        MoveController piece = field.currentPiece;
        // Elapsed time, fall timer, the piece object and its row; 0 stands in for the row when
        // there is no piece.
        return field.elapsed + " " + field.fallTimer + " " + piece + " " + (piece == null ? 0 : piece.originY);
    }
}

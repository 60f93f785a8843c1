import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** J7-J9: a round played on the play screen, its end and the course's progress. */
public class PlayTest {

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("microedition.locale", "en-US");
        Device.startGame();
        assertTrue(Device.waitForScreen(6, 10000));
        Device.press(-7);
        assertTrue(Device.waitForScreen(8, 20000));
    }

    static GameController controller() {
        return PlayField.registry.current;
    }

    /** 19 opens the mode list (screen 11); choosing a mode shows the play screen with a round. */
    static GameScreen play(int item) throws Exception {
        synchronized (PlayField.lock) {
            controller().gameState.animator.handleAction(19);
        }
        assertTrue(Device.waitForScreen(11, 5000));
        for (int i = 0; i < item; i++) {
            Device.press(6);
        }
        Device.press(-5);
        assertTrue(Device.waitForScreen(31, 5000));
        GameScreen screen = Device.shown();
        for (int waited = 0; screen.subState != 3 && waited < 5000; waited += 50) {
            Thread.sleep(50);
        }
        assertEquals(3, screen.subState);
        return screen;
    }

    @Test
    public void aRoundOfMode0FallsMovesAndEnds() throws Exception {
        GameScreen screen = play(0);
        PlayField field = screen.playField;
        assertEquals(0, field.mode);
        for (int waited = 0; field.currentPiece == null && waited < 3000; waited += 50) {
            Thread.sleep(50);
        }
        assertNotNull(field.currentPiece);
        int column = field.currentPiece.originX;
        Device.press(2);
        assertEquals(column - 1, field.currentPiece.originX);
        for (int i = 0; i < 40 && field.endReason == 0; i++) {
            Device.press(-5);
        }
        assertTrue(field.endReason != 0);
    }
}

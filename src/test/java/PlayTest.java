/*
 * Drives a started game through the Device helper and reads PlayField's state to check that keys
 * move, turn, hold and drop the falling piece while a ghost shows below it. The class setup leaves
 * the game at the main menu. waitFor polls a Check while holding PlayField.lock. falling waits for
 * the play screen and a falling piece, and round starts a one-round course directly. fill and
 * nextPiece let other tests build boards and step from one piece to the next.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** A round played from the menu: keys move, rotate, hold and drop the piece; the ghost shows. */
public class PlayTest {

    @BeforeClass
    public static void start() throws Exception {
        // Set before startGame, so the game already sees an en-US locale when it starts.
        System.setProperty("microedition.locale", "en-US");
        Device.startGame();
        assertTrue(Device.waitForScreen(6, 10000));
        // Key -7 answers the sound prompt (screen 6) without the -6 "yes" that StartupTest uses.
        // The 20 s wait for the main menu (screen 8) covers the roughly 12 s of timed screens that
        // StartupTest measures before it.
        Device.press(-7);
        assertTrue(Device.waitForScreen(8, 20000));
    }

    /**
     * A condition for waitFor; met runs with PlayField.lock held, so it can read several fields as
     * one consistent snapshot.
     */
    interface Check {
        boolean met();
    }

    /** Waits up to ms for the check to hold. */
    static boolean waitFor(Check check, int ms) throws InterruptedException {
        // The budget counts 20 ms steps, not real time: ms 5000 allows 250 checks, and time spent
        // in met or waiting for the lock makes the real wait longer.
        for (int waited = 0; waited < ms; waited += 20) {
            synchronized (PlayField.lock) {
                if (check.met()) {
                    return true;
                }
            }
            // The sleep is outside the synchronized block, so the lock is free between checks.
            Thread.sleep(20);
        }
        return false;
    }

    /** The play screen once its round's piece falls (state 4). */
    static PlayField falling() throws InterruptedException {
        assertTrue(Device.waitForScreen(31, 5000));
        final GameScreen screen = Device.shown();
        assertTrue(waitFor(new Check() {
            public boolean met() {
                // The null test must come first: the screen can be shown before its playField
                // exists, and && stops before it is dereferenced.
                return screen.playField != null && screen.subState == 3 && screen.playField.state.toCode() == 4;
            }
        }, 8000));
        return screen.playField;
    }

    /** A one-round course of the mode, shown as the course choice shows it (-51, -54). */
    static PlayField round(int mode) throws InterruptedException {
        synchronized (PlayField.lock) {
            GameController controller = PlayField.registry.current;
            BoardState course = controller.gameState.progress;
            // Phase 0 and init with 1 make a course of one round, whose only cell takes the mode.
            // Modes from 8 up are stored one lower, so round(10) stores 9.
            course.phase = 0;
            course.init((byte) 0, 1);
            course.cellIds[0] = mode < 8 ? mode : mode - 1;
            controller.gameState.commands.handleAction(-51);
            controller.gameState.commands.handleAction(-54);
        }
        return falling();
    }

    /** Fills the row's columns from..to with garbage blocks, as PlayField.addGarbageRow does. */
    static void fill(PlayField field, int row, int from, int to) {
        // Each column gets a new locked block of kind 8. If from is greater than to, nothing is
        // filled. An already filled cell is not tested, so callers check hasBlockAt first when a
        // row may be partly full.
        synchronized (PlayField.lock) {
            for (int column = from; column <= to; column++) {
                MoveController block = field.board.lockedCells.addNode((byte) -2, field.board);
                block.setKindCode((byte) 8);
                block.placeAt(column, row);
                // placeAt runs first, so the block's first segment already carries the placed row
                // and column when applyBlock reads it.
                field.board.applyBlock(row, column, GameScreen.firstNode(block.segments));
                field.renderer.setTile(block, (byte) 3);
            }
        }
    }

    /** The next piece falls (the one before has locked). */
    static void nextPiece(final PlayField field, final MoveController before) throws InterruptedException {
        assertTrue(waitFor(new Check() {
            public boolean met() {
                // Both parts are needed: the wait ends only once a different piece exists and is
                // in the falling state, not merely when it has been created.
                return field.currentPiece != before && field.state.toCode() == 4;
            }
        }, 8000));
    }

    @Test
    public void aRoundFromTheMenuTakesTheKeys() throws Exception {
        synchronized (PlayField.lock) {
            // Action 19 opens the course choice (screen 11), and -5 picks the first course.
            PlayField.registry.current.gameState.commands.handleAction(19);
        }
        assertTrue(Device.waitForScreen(11, 5000));
        Device.press(-5);
        final PlayField field = falling();
        final MoveController piece = field.currentPiece;
        assertNotNull(field.ghost);
        // Rows grow downward (row 39 is the floor), so a ghost below the piece has the larger
        // originY.
        assertTrue(field.ghost.originY > piece.originY);
        final int column = piece.originX;
        Device.press(2);
        assertEquals(column - 1, piece.originX);
        Device.press(5);
        assertEquals(column, piece.originX);
        int turn = piece.rotation;
        Device.press(1);
        // Shape 5 is let through even when its rotation does not change.
        assertTrue(piece.shape == 5 || piece.rotation != turn);
        // Key 48 holds the piece. The wait needs the held piece, a new current piece and the
        // falling state together.
        Device.press(48);
        assertTrue(waitFor(new Check() {
            public boolean met() {
                return field.heldPiece == piece && field.currentPiece != piece && field.state.toCode() == 4;
            }
        }, 5000));
        MoveController dropped = field.currentPiece;
        Device.press(-5);
        nextPiece(field, dropped);
        // After the -5 drop on an empty board, something lies in the board and the floor row 39
        // has at least one block.
        assertTrue(field.board.topRow < 40);
        boolean bottom = false;
        for (int x = 0; x < 10; x++) {
            bottom |= field.board.hasBlockAt(x, 39);
        }
        assertTrue(bottom);
    }
}

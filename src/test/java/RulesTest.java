/*
 * Checks the rules of a mode 10 round on a board of 10 columns and 40 rows, with row 39 as the
 * floor. It covers wall and kick tests on pieces built directly, row clearing and line counting,
 * the lock delay, one hold per turn and four end reasons. Each test starts a fresh round through
 * PlayTest.round. It then either changes the board and calls piece methods under PlayField.lock,
 * or feeds keys through PlayField.canvas and Device and waits with PlayTest.waitFor. Helper pieces
 * made with addNode are passed to discardPiece before the test moves on.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of a round (mode 10, the plain one): walls and kicks, row clear, lock delay, hold, ends. */
public class RulesTest {

    @BeforeClass
    public static void start() throws Exception {
        // Reuses PlayTest's setup to reach the main menu. PlayTest.round then skips the menus for
        // each round.
        PlayTest.start();
    }

    /**
     * Checks only the columns (0 to 9) and that no cell of the piece overlaps a filled board cell;
     * rows are not bounded here.
     */
    static void within(MoveController piece) {
        for (Instruction cell = GameScreen.firstNode(piece.segments); cell != null; cell = cell.next) {
            assertTrue(cell.column >= 0 && cell.column < 10);
            assertFalse(piece.board.hasBlockAt(cell.column, cell.row));
        }
    }

    @Test
    public void wallsStopAndKicksMoveTheTurningPiece() throws Exception {
        PlayField field = PlayTest.round(10);
        synchronized (PlayField.lock) {
            MoveController bar = standingBar(field);
            // At column 0 the wall blocks a step left, while the step right is open.
            assertFalse(bar.isClear(-1, 0));
            assertTrue(bar.isClear(1, 0));
            // Turning from rotation 1 to 2 at column 0 succeeds with the origin moved right, and
            // within then confirms no cell is off the board or on a block.
            assertTrue(bar.moveTo(2));
            assertEquals(2, bar.rotation);
            assertTrue(bar.originX > 0);
            within(bar);
            // The bar is put back to rotation 1 at (0, 30). Columns 1 to 9 of rows 28 to 33 are
            // filled so that every place a kick could try is taken. The failed turn must then
            // leave rotation and column unchanged.
            bar.rotation = 1;
            bar.placeAt(0, 30);
            for (int row = 28; row <= 33; row++) {
                PlayTest.fill(field, row, 1, 9);
            }
            assertFalse(bar.moveTo(2));
            assertEquals(1, bar.rotation);
            assertEquals(0, bar.originX);
            field.discardPiece(bar);
            MoveController corner = field.board.activeCells.addNode((byte) 1, field.board);
            corner.placeAt(4, 39);                           // turned to 0 on the floor row
            assertFalse(corner.canMoveTo(0, 1, 0));          // a row under the floor is no place
            field.discardPiece(corner);
        }
    }

    @Test
    public void aTurnWhileMovingKeepsTheMoveKeyHeld() throws Exception {
        PlayField field = PlayTest.round(10);
        final MoveController piece = field.currentPiece;
        int turn = piece.rotation;
        // Left stays pressed across the up press and release. The wait succeeds only if the piece
        // keeps moving left until the wall stops it, which shows the turn did not drop the held
        // move.
        PlayField.canvas.keyPressed(2);                     // left, held
        PlayField.canvas.keyPressed(1);                     // up turns the piece
        PlayField.canvas.keyReleased(1);
        assertTrue(PlayTest.waitFor(new PlayTest.Check() {
            public boolean met() {
                return !piece.isClear(-1, 0);
            }
        }, 3000));
        PlayField.canvas.keyReleased(2);
        assertTrue(piece.shape == 5 || piece.rotation != turn);
    }

    @Test
    public void aTrailFindsAFreeScrollerBeforeTheCursor() throws Exception {
        PlayField field = PlayTest.round(10);
        synchronized (PlayField.lock) {
            SpriteManager sprites = field.sprites;
            // No assertion follows: the test passes as long as layoutShapes returns with the
            // cursor on a busy last scroller. The last scroller's listener is put back afterwards
            // so later rounds see the pool as before.
            Scroller last = sprites.scrollers[sprites.capacity - 1];
            Actor listener = last.listener;
            last.listener = sprites.panels[0];                // the pool's last scroller is busy
            sprites.cursor = sprites.capacity - 1;
            sprites.layoutShapes(field.currentPiece);         // the trail's scrollers come from the start
            last.listener = listener;
        }
    }

    @Test
    public void fullRowsClearAndTheRowsAboveMoveDown() throws Exception {
        PlayField field = PlayTest.round(10);
        // Row 39 is full and row 38 lacks column 9. The drop clears one line, and row 38 moves
        // down to row 39 with its gap, as the next two asserts check.
        PlayTest.fill(field, 39, 0, 9);
        PlayTest.fill(field, 38, 0, 8);
        MoveController piece = field.currentPiece;
        Device.press(-5);
        PlayTest.nextPiece(field, piece);
        assertEquals(field.goalCount - 1, field.linesLeft);
        assertTrue(field.board.hasBlockAt(0, 39));
        assertFalse(field.board.hasBlockAt(9, 39));
        // Each pass fills row 39's gaps before the drop, so each drop clears exactly one more
        // line. After the last pass linesLeft is goalCount - 8.
        for (int clears = 2; clears <= 8; clears++) {     // each clear's flash frees the last one's
            for (int column = 0; column < 10; column++) {
                if (!field.board.hasBlockAt(column, 39)) {
                    PlayTest.fill(field, 39, column, column);
                }
            }
            piece = field.currentPiece;
            Device.press(-5);
            PlayTest.nextPiece(field, piece);
            assertEquals(field.goalCount - clears, field.linesLeft);
        }
        // a landed piece that fills its rows' gaps is cleared whole
        PlayField landing = PlayTest.round(10);
        land(landing);
        boolean[] rows = new boolean[40];
        boolean[][] cells = new boolean[40][10];
        // count is the number of distinct rows the landed piece covers: a flat bar gives 1, an
        // upright one 4. Every other cell of those rows is then filled, so the drop must clear all
        // count rows and leave the floor row empty.
        int count = 0;
        for (Instruction cell = GameScreen.firstNode(landing.currentPiece.segments); cell != null; cell = cell.next) {
            count += rows[cell.row] ? 0 : 1;
            rows[cell.row] = true;
            cells[cell.row][cell.column] = true;
        }
        for (int row = 0; row < 40; row++) {
            for (int column = 0; rows[row] && column < 10; column++) {
                if (!cells[row][column]) {
                    PlayTest.fill(landing, row, column, column);
                }
            }
        }
        piece = landing.currentPiece;
        Device.press(-5);
        PlayTest.nextPiece(landing, piece);
        assertEquals(landing.goalCount - count, landing.linesLeft);
        for (int column = 0; column < 10; column++) {
            assertFalse(landing.board.hasBlockAt(column, 39));
        }
        Board top = new Board(landing);
        // 0xf0 has four bits set (bits 4 to 7), so countLines reports 4 lines.
        top.completedRows = 0xf0;                                    // rows 20 to 23, the top shown rows
        assertEquals(4, top.countLines(false));
    }

    @Test
    public void aBarCutByAClearStillStopsAtTheFloor() throws Exception {
        PlayField field = PlayTest.round(10);
        synchronized (PlayField.lock) {
            MoveController bar = standingBar(field);
            int bottom = 0;
            for (Instruction cell = GameScreen.firstNode(bar.segments); cell != null; cell = cell.next) {
                bottom = Math.max(bottom, cell.row);
            }
            // Moves the upright bar so its lowest cell sits on the floor row. With four cells this
            // puts them on rows 36 to 39, and row 39 is then completed around it.
            bar.translate(0, 39 - bottom);
            bar.refreshCells();
            for (int column = 0; column < 10; column++) {
                if (!field.board.hasBlockAt(column, 39)) {
                    PlayTest.fill(field, 39, column, column);
                }
            }
            field.board.rows[39].mark(field, (byte) 17);     // the bottom row clears
            bar.translate(0, 1);                             // the three cells left drop to the floor
            // After the clear and the one-row move, the three remaining cells lie on rows 37 to
            // 39, so the floor stops any further move down.
            assertFalse(bar.isClear(0, 1));
            field.discardPiece(bar);
        }
    }

    @Test
    public void aLandedPieceLocksAfterTheLockDelay() throws Exception {
        final PlayField field = PlayTest.round(10);
        final MoveController piece = field.currentPiece;
        land(field);
        // elapsed is taken when the landed state is first seen. The next piece may fall only after
        // at least 450 more units of elapsed.
        int landed = field.elapsed;
        PlayTest.nextPiece(field, piece);
        assertTrue(field.elapsed - landed >= 450);
    }

    @Test
    public void holdKeepsOnePiecePerTurn() throws Exception {
        final PlayField field = PlayTest.round(10);
        final MoveController first = field.currentPiece;
        Device.press(48);
        PlayTest.nextPiece(field, first);
        MoveController second = field.currentPiece;
        assertSame(first, field.heldPiece);
        // A second hold in the same turn is ignored: after 300 ms the second piece is still
        // current. Only after it locks does 48 bring the held first piece back.
        Device.press(48);
        Thread.sleep(300);
        assertSame(second, field.currentPiece);
        Device.press(-5);
        PlayTest.nextPiece(field, second);
        Device.press(48);
        assertTrue(PlayTest.waitFor(new PlayTest.Check() {
            public boolean met() {
                return field.currentPiece == first && field.state.toCode() == 4;
            }
        }, 5000));
    }

    /** An upright bar (the I piece) at the left wall. */
    static MoveController standingBar(PlayField field) {
        MoveController bar = field.board.activeCells.addNode((byte) 0, field.board);
        bar.rotation = 1;
        bar.placeAt(0, 30);
        return bar;
    }

    /** Soft drop until the piece lands (state 5). */
    static void land(final PlayField field) throws InterruptedException {
        PlayField.canvas.keyPressed(6);
        assertTrue(PlayTest.waitFor(new PlayTest.Check() {
            public boolean met() {
                return field.state.toCode() == 5;
            }
        }, 5000));
        PlayField.canvas.keyReleased(6);
    }

    static void ends(final PlayField field, int reason) throws InterruptedException {
        assertTrue(PlayTest.waitFor(new PlayTest.Check() {
            public boolean met() {
                // Phase 4 of the round's screen is taken as the end; the reason code is compared
                // only after it.
                return field.screen != null && field.screen.phase == 4;
            }
        }, 8000));
        assertEquals(reason, field.endReason);
    }

    @Test
    public void theRoundEndsByItsReasons() throws Exception {
        // top-out: the piece locks above the shown rows
        PlayField field = PlayTest.round(10);
        // Rows 20 to 39 are filled except column 9, so no row clears and the pile reaches the top
        // shown rows. The lock there ends with reason 1 and rank -1.
        for (int row = 20; row < 40; row++) {
            PlayTest.fill(field, row, 0, 8);
        }
        ends(field, 1);
        assertEquals(-1, field.rank);
        // no room: the next piece cannot be placed
        final PlayField blocked = PlayTest.round(10);
        PlayField.canvas.keyPressed(6);
        // The soft drop is held until the piece is at row 23 or lower, past rows 18 and 19. Those
        // rows' columns 3 to 6 are filled only then, so they block the next piece rather than this
        // one, giving reason 3.
        assertTrue(PlayTest.waitFor(new PlayTest.Check() {
            public boolean met() {
                return blocked.currentPiece.originY >= 23;
            }
        }, 5000));
        PlayField.canvas.keyReleased(6);
        PlayTest.fill(blocked, 18, 3, 6);
        PlayTest.fill(blocked, 19, 3, 6);
        Device.press(-5);
        ends(blocked, 3);
        // time up
        field = PlayTest.round(10);
        synchronized (PlayField.lock) {
            // A limit 200 past the current elapsed ends the round soon with reason 6.
            field.timeLimit = field.elapsed + 200;
        }
        ends(field, 6);
        // goal met: the last line of the goal is cleared
        field = PlayTest.round(10);
        synchronized (PlayField.lock) {
            // With one line left, clearing the full floor row meets the goal: reason 7, the round
            // is over and its rank is not negative.
            field.linesLeft = 1;
        }
        PlayTest.fill(field, 39, 0, 9);
        Device.press(-5);
        ends(field, 7);
        assertTrue(field.isOver());
        assertTrue(field.rank >= 0);
    }
}

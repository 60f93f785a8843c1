import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game modes, each started as a course round with its own level record (10 is RulesTest's). */
public class ModesTest {

    @BeforeClass
    public static void start() throws Exception {
        PlayTest.start();
    }

    /** Hard-drops the falling piece and waits for the next one. */
    static void drop(PlayField field) throws InterruptedException {
        MoveController piece = field.currentPiece;
        // -5 is FIRE, which hard-drops the piece.
        Device.press(-5);
        PlayTest.nextPiece(field, piece);
    }

    /** Waits for the round's end; true if it was won. */
    static boolean ends(final PlayField field) throws InterruptedException {
        Device.press(-5);
        assertTrue(PlayTest.waitFor(new PlayTest.Check() {
            public boolean met() {
                // Phase 4 is the round's end; whether it was won is read from completed
                // afterwards.
                return field.screen != null && field.screen.phase == 4;
            }
        }, 8000));
        return field.completed;
    }

    /** The first cell of the kind on the board, {column, row}. */
    static int[] find(PlayField field, int kind) {
        // The search goes top to bottom and left to right, so the topmost and then leftmost match
        // wins.
        for (int row = 20; row < 40; row++) {
            for (int column = 0; column < 10; column++) {
                Instruction cell = field.board.rows[row].slots[column];
                if (cell != null && cell.kindCode == kind) {
                    return new int[] {column, row};
                }
            }
        }
        return null;
    }

    @Test
    public void eachModePlaysByItsOwnRule() throws Exception {
        // mode 0: full rows stay until the combo timer's period ends
        final PlayField lines = PlayTest.round(0);
        PlayTest.fill(lines, 39, 0, 9);
        drop(lines);
        // In mode 0 the full row is still counted as not cleared.
        assertEquals(lines.goalCount, lines.linesLeft);
        synchronized (PlayField.lock) {
            // Setting elapsed to 20 short of totalTime makes the period end on the next tick. The
            // lock keeps the game thread from running in between.
            lines.comboTimer.elapsed = lines.comboTimer.totalTime - 20;
        }
        drop(lines);
        assertEquals(lines.goalCount - 1, lines.linesLeft);
        // mode 4: the pieces fall by turns in the right and the left half
        PlayField halves = PlayTest.round(4);
        int first = halves.currentPiece.originX;
        drop(halves);
        // The piece starts in column 7 in the right half or column 2 in the left, and the two
        // alternate.
        assertEquals(first == 7 ? 2 : 7, halves.currentPiece.originX);
        // mode 12: rows rise before the first piece, a target shows under each gap of the bottom row
        PlayField bottom = PlayTest.round(12);
        int gaps = 0;
        for (int column = 0; column < 10; column++) {
            if (!bottom.board.hasBlockAt(column, 39)) {
                assertSame(bottom.renderer.slots[0], bottom.glowSprites[gaps].owner);
                // Cells are 6 pixels wide and a sprite sits at its centre, so column 4 is at x 27.
                assertEquals(column * 6 + 3, bottom.glowSprites[gaps++].x);
            }
        }
        assertEquals(bottom.targetCount, gaps);
        assertTrue(gaps > 0 && gaps < 10);
        // a first drop onto the risen rows does not win; once they are cleared, a piece in row 39 does
        for (int row = find(bottom, 8)[1]; row < 40; row++) {
            for (int column = 0; column < 10; column++) {
                if (!bottom.board.hasBlockAt(column, row)) {
                    PlayTest.fill(bottom, row, column, column);
                }
            }
        }
        for (int step = 0; step < 5; step++) {
            Device.press(5);
        }
        drop(bottom);
        assertFalse(bottom.completed);
        for (int step = 0; step < 5; step++) {
            Device.press(2);
        }
        assertTrue(ends(bottom));
        assertEquals(7, bottom.endReason);
        assertTrue(bottom.rank >= 0);
    }

    @Test
    public void modesWithStartingBlocksEndByTheirGoal() throws Exception {
        // mode 1: the round is won once each marked block joins the bottom row through blocks
        PlayField marked = PlayTest.round(1);
        assertEquals(3, marked.remaining);
        for (int row = 20; row < 40; row++) {
            for (int column = 0; column < 10; column++) {
                Instruction cell = marked.board.rows[row].slots[column];
                if (cell != null && cell.kindCode == 9) {
                    // drawn from the start: in a layer panel of the board, at its cell, with a look
                    assertSame(marked.renderer.slots[3], cell.sprite.owner);
                    // The same grid as the columns: row 25 gives y (25 - 20) * 6 + 3 = 33.
                    assertEquals(column * 6 + 3, cell.sprite.x);
                    assertEquals((row - 20) * 6 + 3, cell.sprite.y);
                    assertNotNull(cell.sprite.tileMap);
                }
                // Filling every cell below the marked block down to row 39 joins it to the bottom
                // row.
                for (int below = row + 1; cell != null && cell.kindCode == 9 && below < 40; below++) {
                    if (!marked.board.hasBlockAt(column, below)) {
                        PlayTest.fill(marked, below, column, column);
                    }
                }
            }
        }
        assertTrue(ends(marked));
        // mode 9: full rows dig out the buried blocks in them; all dug out wins the round
        PlayField dig = PlayTest.round(9);
        for (int row = 20; row < 40; row++) {
            boolean buried = false;
            for (int column = 0; column < 10; column++) {
                Instruction cell = dig.board.rows[row].slots[column];
                buried |= cell != null && cell.kindCode == 11;
            }
            // Only rows holding a buried block (kind 11) are completed.
            for (int column = 0; buried && column < 10; column++) {
                if (!dig.board.hasBlockAt(column, row)) {
                    PlayTest.fill(dig, row, column, column);
                }
            }
        }
        assertTrue(ends(dig));
        assertEquals(dig.goal, dig.remaining);
        // mode 11: a column of four blocks on each base is done and its base taken away, which wins
        PlayField columns = PlayTest.round(11);
        for (int row = 20; row < 40; row++) {
            for (int column = 0; column < 10; column++) {
                Instruction cell = columns.board.rows[row].slots[column];
                // Fills the four cells above each base (kind 10) so that a column is done on it.
                for (int above = row - 1; cell != null && cell.kindCode == 10 && above >= row - 4; above--) {
                    if (!columns.board.hasBlockAt(column, above)) {
                        PlayTest.fill(columns, above, column, column);
                    }
                }
            }
        }
        assertTrue(ends(columns));
        assertEquals(3, columns.stage);
        for (MoveController piece = columns.board.lockedCells.getHead(); piece != null; piece = piece.next) {
            assertTrue(piece.getKind() != 10);
        }
        // mode 13: a block of another colour at an end of the chain row loses the round
        PlayField chain = PlayTest.round(13);
        // In mode 13, stage is the chain row. A block in column 9 alone sits at an end in another
        // colour.
        PlayTest.fill(chain, chain.stage, 9, 9);
        assertFalse(ends(chain));
        // mode 13: a row of the chain's colour joining its two ends wins the round
        PlayField joined = PlayTest.round(13);
        PlayTest.fill(joined, joined.stage, 0, 9);
        // Recolouring happens under the lock so that no lock-in check sees a half-done row.
        synchronized (PlayField.lock) {
            for (int column = 0; column < 10; column++) {
                joined.board.rows[joined.stage].slots[column].piece.assign(joined.activeColor);
            }
        }
        assertTrue(ends(joined));
        assertEquals(7, joined.endReason);
        // mode 3: the stack reaching the water line loses the round
        PlayField water = PlayTest.round(3);
        PlayTest.fill(water, water.waterLine, 0, 0);
        assertFalse(ends(water));
    }

    @Test
    public void modesWithTheirOwnCountsAndGarbage() throws Exception {
        // mode 5: a piece adds its value to the score, the next one starts at the level's value
        PlayField values = PlayTest.round(5);
        int score = values.progress;
        drop(values);
        assertTrue(values.progress > score);
        assertEquals(values.targetCount, values.currentPiece.check);
        // mode 5: a new score step recolours every piece on the board, here 11 of them
        synchronized (PlayField.lock) {
            // Out-of-reach thresholds and goal make the 11 drops bring neither a step nor a win.
            values.goal = Integer.MAX_VALUE;
            java.util.Arrays.fill(values.scoreThresholds, Integer.MAX_VALUE);
        }
        for (int piece = 0; piece < 11; piece++) {
            // Pieces 0, 3, 6 and 9 drop in place. Pieces 1, 4, 7 and 10 take four presses of key
            // 2, and the rest four of key 5.
            for (int step = 0; step < 4 * (piece % 3); step++) {
                Device.press(piece % 3 == 1 ? 2 : 5);
            }
            drop(values);
        }
        synchronized (PlayField.lock) {
            // A threshold of -1 is passed at once, so the next drop brings the first step.
            values.scoreThresholds[0] = -1;
        }
        drop(values);
        assertEquals(1, values.stage);
        // mode 2: a locked piece of colour 1 slides left to the wall
        PlayField shift = PlayTest.round(2);
        synchronized (PlayField.lock) {
            shift.currentPiece.assign((byte) 1);
            // Both fields are set so the piece and the round agree on colour 1.
            shift.activeColor = shift.colorToggle = 1;
        }
        drop(shift);
        boolean slid = false;
        for (int row = 20; row < 40; row++) {
            Instruction cell = shift.board.rows[row].slots[0];
            slid |= cell != null && cell.getValue() == 1;
        }
        assertTrue(slid);
        // mode 7: each period the timer runs out brings a garbage row
        PlayField garbage = PlayTest.round(7);
        synchronized (PlayField.lock) {
            garbage.comboTimer.elapsed = garbage.comboTimer.totalTime - 20;
        }
        drop(garbage);
        int filled = 0;
        for (int column = 0; column < 10; column++) {
            filled += garbage.board.hasBlockAt(column, 39) && garbage.board.rows[39].slots[column].kindCode == 8 ? 1 : 0;
        }
        // At least 8 of the 10 cells in row 39 must be garbage (kind 8).
        assertTrue(filled >= 8);
        // mode 6: every third piece brings a rain of blocks
        PlayField rain = PlayTest.round(6);
        // Four drops are enough to pass a third piece.
        for (int turn = 0; turn < 4; turn++) {
            drop(rain);
        }
        assertTrue(rain.goal > 0 || find(rain, 14) != null);
    }
}

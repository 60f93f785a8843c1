import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** J8: the game modes, each started as a course round with its own level record (10 is RulesTest's). */
public class ModesTest {

    @BeforeClass
    public static void start() throws Exception {
        PlayTest.start();
    }

    /** Hard-drops the falling piece and waits for the next one. */
    static void drop(PlayField field) throws InterruptedException {
        MoveController piece = field.currentPiece;
        Device.press(-5);
        PlayTest.nextPiece(field, piece);
    }

    /** Waits for the round's end; true if it was won. */
    static boolean ends(final PlayField field) throws InterruptedException {
        Device.press(-5);
        assertTrue(PlayTest.waitFor(new PlayTest.Check() {
            public boolean met() {
                return field.screen != null && field.screen.phase == 4;
            }
        }, 8000));
        return field.completed;
    }

    /** The first cell of the kind on the board, {column, row}. */
    static int[] find(PlayField field, int kind) {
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
        assertEquals(lines.goalCount, lines.linesLeft);
        synchronized (PlayField.lock) {
            lines.comboTimer.elapsed = lines.comboTimer.totalTime - 20;
        }
        drop(lines);
        assertEquals(lines.goalCount - 1, lines.linesLeft);
        // mode 4: the pieces fall by turns in the right and the left half
        PlayField halves = PlayTest.round(4);
        int first = halves.currentPiece.originX;
        drop(halves);
        assertEquals(first == 7 ? 2 : 7, halves.currentPiece.originX);
        // mode 12: the round is won once a piece reaches the bottom row
        PlayField bottom = PlayTest.round(12);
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
                for (int below = row + 1; cell != null && cell.kindCode == 9 && below < 40; below++) {
                    if (!marked.board.hasBlockAt(column, below)) {
                        PlayTest.fill(marked, below, column, column);
                    }
                }
            }
        }
        assertTrue(ends(marked));
        // mode 9: a full row digs out the buried block in it
        PlayField dig = PlayTest.round(9);
        int[] buried = find(dig, 11);
        for (int column = 0; column < 10; column++) {
            if (!dig.board.hasBlockAt(column, buried[1])) {
                PlayTest.fill(dig, buried[1], column, column);
            }
        }
        drop(dig);
        assertTrue(dig.remaining >= 1);
        // mode 11: a column of four blocks on a base is done and taken away
        PlayField columns = PlayTest.round(11);
        int[] base = find(columns, 10);
        for (int row = base[1] - 1; row >= base[1] - 4; row--) {
            PlayTest.fill(columns, row, base[0], base[0]);
        }
        drop(columns);
        assertEquals(1, columns.stage);
        // mode 13: a block of another colour at an end of the chain row loses the round
        PlayField chain = PlayTest.round(13);
        PlayTest.fill(chain, chain.stage, 9, 9);
        assertFalse(ends(chain));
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
        // mode 2: a round of the sliding colours plays on past its first piece
        PlayField shift = PlayTest.round(2);
        drop(shift);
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
        assertTrue(filled >= 8);
        // mode 6: every third piece brings a rain of blocks
        PlayField rain = PlayTest.round(6);
        for (int turn = 0; turn < 4; turn++) {
            drop(rain);
        }
        assertTrue(rain.goal > 0 || find(rain, 14) != null);
    }
}

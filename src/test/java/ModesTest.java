import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** J8: game modes 0, 4 and 12 (10 is RulesTest's), each started as a course round with its own level record. */
public class ModesTest {

    @BeforeClass
    public static void start() throws Exception {
        PlayTest.start();
    }

    @Test
    public void eachModePlaysByItsOwnRule() throws Exception {
        // mode 0: full rows stay until the combo timer's period ends
        final PlayField lines = PlayTest.round(0);
        PlayTest.fill(lines, 39, 0, 9);
        MoveController piece = lines.currentPiece;
        Device.press(-5);
        PlayTest.nextPiece(lines, piece);
        assertEquals(lines.goalCount, lines.linesLeft);
        synchronized (PlayField.lock) {
            lines.comboTimer.elapsed = lines.comboTimer.totalTime - 20;
        }
        piece = lines.currentPiece;
        Device.press(-5);
        PlayTest.nextPiece(lines, piece);
        assertEquals(lines.goalCount - 1, lines.linesLeft);
        // mode 4: the pieces fall by turns in the right and the left half
        PlayField halves = PlayTest.round(4);
        int first = halves.currentPiece.originX;
        piece = halves.currentPiece;
        Device.press(-5);
        PlayTest.nextPiece(halves, piece);
        assertEquals(first == 7 ? 2 : 7, halves.currentPiece.originX);
        // mode 12: the round is won once a piece reaches the bottom row
        final PlayField bottom = PlayTest.round(12);
        Device.press(-5);
        assertTrue(PlayTest.waitFor(new PlayTest.Check() {
            public boolean met() {
                return bottom.screen != null && bottom.screen.phase == 4;
            }
        }, 8000));
        assertEquals(7, bottom.endReason);
        assertTrue(bottom.rank >= 0);
    }
}

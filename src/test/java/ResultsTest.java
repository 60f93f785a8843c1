import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** A course's result and the progress it makes (BoardState, LevelTransition.settleOutcome). */
public class ResultsTest {

    @BeforeClass
    public static void start() throws Exception {
        // PlayTest's setup: game started, sound off, main menu shown.
        PlayTest.start();                                   // the main menu
    }

    static int visibleCourses() throws InterruptedException {
        ListMenu menu = Device.menu();
        int visible = 0;
        for (int i = 0; i < menu.count; i++) {
            visible += menu.getSwitchItem(i).visible ? 1 : 0;
        }
        return visible;
    }

    /** A course of three won rounds: its rank shows, the stage advances and opens the next phase. */
    @Test
    public void aWonCourseShowsItsRankAndOpensTheNextPhase() throws Exception {
        BoardState progress = PlayField.registry.current.gameState.progress;
        Device.press(-5);                                   // Play (19)
        assertTrue(Device.waitForScreen(11, 5000));
        Thread.sleep(300);
        // Before any course is won, only two courses show.
        assertEquals(2, visibleCourses());
        Device.press(-5);                                   // course 1-1
        for (int round = 0; round < 3; round++) {
            PlayTest.falling();
            GameScreen screen = Device.shown();
            screen.playField.forceComplete = true;          // the round's goal is met
            // forceComplete makes the round count as met; -5 is pressed up to 20 times until it
            // leaves sub-state 3.
            for (int i = 0; i < 20 && screen.subState == 3; i++) {
                Device.press(-5);
            }
            // Sub-state 5 is the round's result; one more -5 goes to the next round, or after the
            // third to the course result (6).
            assertEquals(5, screen.subState);
            Device.press(-5);
            if (round == 2) {
                assertEquals(6, screen.subState);           // the course result shows
            }
        }
        assertEquals(2, progress.stage);
        // Three won rounds keep rank 5 for course 0 of phase 0.
        assertEquals(5, progress.cellValue((byte) 0, (byte) 0));
        // Integer division: with total 54, one course gives 300 / 54 = 5.
        assertEquals(100 * 3 / progress.total, progress.percent);
        Device.press(-5);                                   // play again (27): screen 15 first
        assertTrue(Device.waitForScreen(15, 5000));
        Device.press(-5);
        assertTrue(Device.waitForScreen(11, 5000));
        Thread.sleep(300);
        // The won course opened the next phase, so four courses now show.
        assertEquals(4, visibleCourses());
        Device.press(-7);                                   // -53: the main menu
        assertTrue(Device.waitForScreen(8, 5000));
    }

    /**
     * Progress of one three-round course of the phase and mode at the given stage, with total 54
     * and the ranks recorded in order.
     */
    static BoardState course(int phase, int mode, int stage, int... ranks) {
        BoardState progress = new BoardState();
        progress.total = 54;
        progress.history[phase] = 1;
        progress.stage = (byte) stage;
        progress.phase = (byte) phase;
        progress.mode = (byte) mode;
        progress.init((byte) 0, 3);
        for (int rank : ranks) {
            progress.recordChoice(rank);
        }
        progress.finish();
        return progress;
    }

    /** evaluate: three rank 0 give 5, rank 0 and 1 only give 4, two of them 3, otherwise 2. */
    @Test
    public void theCourseRankCountsRanksZeroAndOne() {
        // Each row is three round ranks and the course rank expected; -1 is the rank a topped-out
        // round gets.
        int[][] cases = {{0, 0, 0, 5}, {0, 1, 0, 4}, {1, 1, 1, 4}, {0, 0, -1, 3}, {1, -1, 0, 3},
                         {1, 2, 1, 3}, {0, 2, -1, 2}, {-1, -1, -1, 2}};
        for (int[] c : cases) {
            assertEquals(c[3], course(1, 0, 8, c[0], c[1], c[2]).evaluate());
        }
    }

    /** finish: phases 0-2 open the next stage with one course, later ones with two; stage 7 needs
     * all seven phases done; the percentage counts 3 per course, phase 7's course makes it 100;
     * a course's rank is kept only when it is better. */
    @Test
    public void finishingACourseAdvancesTheStageAndKeepsTheBestRank() {
        // Phase 1, a phase from 0 to 2, opens stage 3 with its first course.
        assertEquals(3, course(1, 0, 2, 0, 0, 0).stage);
        // Phase 3 needs two courses, so the first leaves stage 4 as it was.
        BoardState progress = course(3, 0, 4, 1, 1, -1);
        assertEquals(4, progress.stage);
        assertEquals(3, progress.cellValue((byte) 3, (byte) 0));
        assertEquals(5, progress.percent);
        progress.mode = 1;
        progress.init((byte) 0, 3);
        progress.recordChoice(0);
        progress.recordChoice(0);
        progress.recordChoice(0);
        progress.finish();
        assertEquals(5, progress.stage);
        assertTrue(progress.improved);
        // Two courses: 600 / 54 = 11.
        assertEquals(11, progress.percent);
        progress.init((byte) 0, 3);
        progress.recordChoice(2);
        progress.recordChoice(2);
        progress.recordChoice(2);
        progress.finish();
        // A worse result keeps the better rank 5 and leaves improved false.
        assertFalse(progress.improved);
        assertEquals(5, progress.cellValue((byte) 3, (byte) 1));

        progress = course(6, 0, 7, 0, 0, 0);
        assertEquals(7, progress.stage);                    // phase 6 done, phases 0-5 not
        // Bits 0-5 mark phases 0-5 done; history[6] 2 gives phase 6 its second course, so stage 8
        // opens.
        progress.seenMask |= 0x3F;
        progress.history[6] = 2;
        progress.mode = 1;
        progress.init((byte) 0, 3);
        progress.finish();
        assertEquals(8, progress.stage);
        assertEquals(100, course(7, 0, 8, 0, 0, 0).percent);
    }
}

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules by which updateObjectives ends a mission, on the objective rows play counts into. */
public class ObjectivesTest {
    /** One row: role [0] (1 goal, 2 limit), kind, goal [7], count [8], time limit [12], elapsed [13]. */
    private static short[] row(int role, int kind, int goal, int count, int time, int elapsed) {
        short[] r = new short[14];
        r[0] = (short) role;
        r[3] = (short) kind;
        r[7] = (short) goal;
        r[8] = (short) count;
        r[12] = (short) time;
        r[13] = (short) elapsed;
        return r;
    }

    /** Runs one play frame's check and gives the phase it left, with missionResult as 40 + mode. */
    private static int check(short[][] rows) {
        GameCanvas.objectives = rows;
        GameCanvas.state = 0;
        GameCanvas.timerOn = 0;
        MainCanvas.phase = 2;
        GameCanvas.missionResult = -1;
        GameCanvas.updateObjectives();
        return MainCanvas.phase == 4 ? 40 + GameCanvas.missionResult : MainCanvas.phase;
    }

    @Test
    public void goalsWinAndLimitsLose() {
        // a goal still open, next to a limit not reached: play goes on
        assertEquals(2, check(new short[][] { row(1, 2, 5, 4, 0, 0), row(2, 2, 1, 0, 0, 0) }));
        // every goal met wins; an untimed limit does not hold the win back
        assertEquals(41, check(new short[][] { row(1, 2, 5, 5, 0, 0), row(1, 1, 2, 2, 0, 0), row(2, 2, 1, 0, 0, 0) }));
        // a limit reached loses, even with the goals met
        assertEquals(40, check(new short[][] { row(1, 2, 5, 5, 0, 0), row(2, 2, 1, 1, 0, 0) }));
        // limits alone give nothing to win, nor does a row of no role
        assertEquals(2, check(new short[][] { row(2, 2, 1, 0, 0, 0), row(0, 2, 1, 1, 0, 0) }));
    }

    @Test
    public void timeLimitsRunOnTheHudTimer() {
        short[][] rows = { row(1, 2, 3, 0, 100, 40), row(1, 1, 1, 0, 300, 0) };
        assertEquals(2, check(rows));
        assertEquals("a play tick counts", 41, rows[0][13]);
        assertEquals("the nearest time limit is shown", 59, GameCanvas.timeLeft);
        assertEquals(1, GameCanvas.timerOn);
        // outside play (a prompt) the time stands still
        GameCanvas.state = 2;
        GameCanvas.updateObjectives();
        assertEquals(41, rows[0][13]);
        // a goal unmet when its time runs out loses the mission
        rows[0][13] = 99;
        assertEquals(40, check(rows));
        // a timed limit kept to its end wins, and the timer goes away
        short[][] hold = { row(2, 2, 1, 0, 10, 9) };
        assertEquals(41, check(hold));
        assertEquals(0, GameCanvas.timerOn);
    }
}

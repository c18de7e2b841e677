/*
 * The test waits for the running clock to drop, then forces timeLeft to 2 so the time-out comes
 * within seconds, not a minute.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 6: the clock counts down in play; at 0 "try again" shows and the level restarts with 60 s. */
public class ClockTest {

    private static PuzzleCanvas canvas;

    @BeforeClass
    public static void start() {
        canvas = Game.start();
    }

    @Test
    public void timeOutRestartsTheLevelWithSixtySeconds() {
        Game.startLevel(1);
        Game.waitFor("the clock to count down", () -> canvas.timeLeft < 60);
        Game.play("R");
        // Written straight into the field that TickTask lowers once every ten ticks.
        canvas.timeLeft = 2;
        Game.waitFor("try again", () -> (Boolean) Game.get("timeUp"));
        Game.play("R");
        // Still where the first R left them, so the second R was ignored.
        assertEquals("no move once time is up", "3,0 2,0", Game.eggs());
        Game.waitFor("the restart", () -> !(Boolean) Game.get("timeUp"));
        assertEquals(60, canvas.timeLeft);
        assertEquals("2,0 3,0", Game.eggs());
        assertEquals(1, (int) Game.get("currentLevel"));
    }
}

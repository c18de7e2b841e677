/*
 * The tap at 20,620 is the pause button. The Player is taken before pausing so its state can be
 * compared after resuming.
 */
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Job 8: * or the pause button stops the clock and the music; * again resumes. */
public class PauseTest {

    private static PuzzleCanvas canvas;

    @BeforeClass
    public static void start() {
        canvas = Game.start();
    }

    @Test
    public void pauseStopsClockAndMusicAndResumes() throws InterruptedException {
        Game.startLevel(1);
        Player music = Game.get("musicPlayer");
        Game.tap(20, 620);
        assertTrue((Boolean) Game.get("paused"));
        assertNotEquals(Player.STARTED, music.getState());
        int time = canvas.timeLeft;
        // With a 100 ms tick lowering the clock every tenth tick, 1.5 s is enough for a running
        // clock to drop at least once.
        Thread.sleep(1500);
        assertEquals("the clock stands", time, canvas.timeLeft);
        // Game.play only waits for the moving flags to clear, so a refused move returns at once
        // and the eggs keep level 1's start.
        Game.play("R");
        assertEquals("no move while paused", "2,0 3,0", Game.eggs());
        Game.key('*');
        assertEquals(Player.STARTED, music.getState());
        Game.waitFor("the clock to run", () -> canvas.timeLeft < time);
        Game.key('*');
        assertTrue((Boolean) Game.get("paused"));
    }
}

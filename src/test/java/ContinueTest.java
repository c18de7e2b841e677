/*
 * Pressing # in play returns to the menu, screen 7, and stores the level number as the first
 * record of "puzzlegame". Resuming gives the eggs where the first R left them, not the level's
 * start, so play goes on rather than reloads.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 9: # saves the level and opens the menu, now with CONTINUE, which resumes that level. */
public class ContinueTest {

    private static PuzzleCanvas canvas;

    @BeforeClass
    public static void start() {
        canvas = Game.start();
    }

    @Test
    public void poundSavesAndContinueResumes() {
        Game.startLevel(1);
        Game.play("R");
        Game.key('#');
        assertEquals(7, canvas.screenState);
        assertEquals("1", Game.record("puzzlegame"));
        assertTrue("the menu offers CONTINUE", (Boolean) Game.get("hasSavedGame"));
        // Row 0 is CONTINUE, offered only while hasSavedGame holds.
        Game.tapMenuRow(0);
        Game.waitFor("the game", () -> canvas.screenState == 12);
        assertEquals("3,0 2,0", Game.eggs());
        Game.play("D");
        assertEquals("play goes on", "3,1 2,0", Game.eggs());
    }
}

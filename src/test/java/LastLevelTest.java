/*
 * startLevel(29) records level 29 as reached before entering it. Game.pixel paints the canvas into
 * an offscreen image, so the centre colour shows which screen is up.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Job 5: solving level 30 shows the congratulations, records level 30 and returns to the menu. */
public class LastLevelTest {

    private static PuzzleCanvas canvas;

    @BeforeClass
    public static void start() {
        canvas = Game.start();
    }

    @Test
    public void solvingLevelThirtyCongratulatesAndRecordsIt() {
        Game.startLevel(29);
        Game.play("UUUURRDRDDDDDRRRUL");
        // levelSolved back to false with currentLevel at 30 means level 30 has loaded.
        Game.waitFor("level 30", () -> (Integer) Game.get("currentLevel") == 30 && !(Boolean) Game.get("levelSolved"));
        Game.play("DLRDDLLULLLDLDRDR");
        Game.waitFor("the level solved", () -> (Boolean) Game.get("levelSolved"));
        assertEquals("the congratulations screen", 0xe0c040, Game.pixel(180, 320));
        Game.waitFor("the main menu", () -> canvas.screenState == 7);
        // "puzzlegame1" is the store Game.reach writes.
        assertEquals("30", Game.record("puzzlegame1"));
        assertFalse("no game to continue", (Boolean) Game.get("hasSavedGame"));
    }
}

/*
 * RDR solves level 1, as in PlayLevelTest, and # leaves the game. initMIDlet(true) restarts the
 * MIDlet in this JVM; Game.attach waits for a TileMidlet instance other than the old one and its
 * canvas.
 */
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import static org.junit.Assert.assertEquals;

/** Job 14: the highest level reached survives a restart of the MIDlet. */
public class ProgressTest {

    private static PuzzleCanvas canvas;

    @BeforeClass
    public static void start() {
        canvas = Game.start();
    }

    @Test
    public void levelReachedSurvivesARestart() {
        Game.startLevel(1);
        Game.play("RDR");
        Game.waitFor("level 2", () -> (Integer) Game.get("currentLevel") == 2);
        Game.key('#');

        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        canvas = Game.attach();
        Game.waitFor("the main menu", () -> canvas.screenState == 7);
        Game.tapMenuRow(1);
        // Opening level select shows currentLevel as 2, so the highest level reached came back
        // from the store.
        assertEquals("level select unlocks up to level 2", 2, (int) Game.get("currentLevel"));
        Game.tapLevelIcon(2);
        assertEquals(12, canvas.screenState);
        assertEquals(2, (int) Game.get("currentLevel"));
    }
}

/*
 * hideNotify is run on the host's event thread, as the host would run it when the canvas is
 * hidden. After it the exit prompt is up, level 1 is saved in "puzzlegame", and the timer and
 * musicPlayer fields are null. A * dismisses the prompt and leaves the game paused.
 */
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 13: hidden mid-game, the level is saved, clock and music stop and the exit prompt shows. */
public class InterruptTest {

    private static PuzzleCanvas canvas;

    @BeforeClass
    public static void start() {
        canvas = Game.start();
    }

    @Test
    public void hiddenGameSavesAndPromptsStarDismissesPoundQuits() {
        Game.startLevel(1);
        Game.onHost(() -> canvas.hideNotify());
        assertTrue("the exit prompt", (Boolean) Game.get("exitConfirm"));
        assertEquals("1", Game.record("puzzlegame"));
        assertNull("the clock stops", Game.get("timer"));
        assertNull("the music stops", Game.get("musicPlayer"));
        Game.key('*');
        assertFalse((Boolean) Game.get("exitConfirm"));
        assertTrue((Boolean) Game.get("paused"));

        // A second hide, this time from the paused game, is followed by #; the test expects that
        // to end the MIDlet.
        Game.onHost(() -> canvas.hideNotify());
        Game.key('#');
        Game.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Game.midlet);
    }
}

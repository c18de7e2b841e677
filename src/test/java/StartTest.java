import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 1: the logo, then the splash, then the main menu with its music. */
public class StartTest {

    @Test
    public void logoThenSplashThenMenuWithMusic() {
        PuzzleCanvas canvas = Game.launch();
        // Checked straight after launch; the logo must still be up when the canvas first shows.
        assertEquals("opens on the logo", 8, canvas.screenState);
        Game.waitFor("the splash", () -> canvas.screenState == 9);
        Game.waitFor("the main menu", () -> canvas.screenState == 7);
        Game.waitFor("the menu music", () -> Game.get("menuPlayer") != null && ((Player) Game.get("menuPlayer")).getState() == Player.STARTED);
    }
}

/*
 * Screen 3 is help and 5 is about, each left by a different route: # from help, the tap at 335,620
 * from about, and 5 from help. States are checked right after each input because Game.key and
 * Game.tap return only once the host's event thread has run the handler.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 11: help and about show their page; #, 5 or the menu button goes back. */
public class HelpAboutTest {

    private static PuzzleCanvas canvas;

    @BeforeClass
    public static void start() {
        canvas = Game.start();
    }

    @Test
    public void helpAndAboutOpenAndGoBack() {
        Game.tapMenuRow(2);
        assertEquals(3, canvas.screenState);
        Game.key('#');
        assertEquals(7, canvas.screenState);
        Game.tapMenuRow(4);
        assertEquals(5, canvas.screenState);
        Game.tap(335, 620);
        assertEquals(7, canvas.screenState);
        Game.tapMenuRow(2);
        Game.key('5');
        assertEquals(7, canvas.screenState);
    }
}

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 2: keys move the choice through the menu, wrapping; fire or a tap opens a screen. */
public class MainMenuTest {

    private static PuzzleCanvas canvas;

    @BeforeClass
    public static void start() {
        canvas = Game.start();
    }

    @Test
    public void keysWrapAndOpenTheChoiceAndATapOpensItsRowAndLeavesAChoice() {
        // NEWGAME is chosen first; without a saved game up from it wraps to EXIT, past EXIT to NEWGAME.
        Game.key('2');
        // menuChoice 2 is NEWGAME and 6 is EXIT.
        assertEquals(6, (int) Game.get("menuChoice"));
        Game.key('8');
        assertEquals(2, (int) Game.get("menuChoice"));
        // Down once more reaches 3, HELP.
        Game.key('8');
        Game.key('5');
        assertEquals("HELP opens", 3, canvas.screenState);
        Game.key('#');
        assertEquals(7, canvas.screenState);
        Game.tapMenuRow(4);
        assertEquals("a tap on ABOUT opens it", 5, canvas.screenState);
        // After a tap the keys still open a screen.
        Game.key('#');
        // The tap opens HELP and leaves it chosen, so # and then 5 reopen it.
        Game.tapMenuRow(2);
        Game.key('#');
        Game.key('5');
        assertEquals("the tapped HELP opens again", 3, canvas.screenState);
        Game.key('#');
        // 5,5 lies above every menu row.
        Game.tap(5, 5);
        Game.key('5');
        assertEquals("after a tap off the entries fire opens NEWGAME", 2, canvas.screenState);
    }
}

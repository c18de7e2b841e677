/*
 * Game.reach(3) rewrites the highest level reached as 3 before 5 fires the menu's first choice,
 * NEWGAME, into level select, screen 2. The icon for level 4 starts nothing.
 */
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 3: levels past the highest one reached are locked; an unlocked one starts with its music. */
public class LevelSelectTest {

    private static PuzzleCanvas canvas;

    @BeforeClass
    public static void start() {
        canvas = Game.start();
    }

    @Test
    public void locksFromTheRecordedLevelAndStartsAnUnlockedOne() {
        Game.reach(3);
        Game.key('5');
        assertEquals(2, canvas.screenState);
        Game.tapLevelIcon(4);
        assertEquals("a locked icon starts nothing", 2, canvas.screenState);
        // These steps would pass level 3 if nothing held them back, yet selectedLevel ends at 3.
        Game.key('6');
        Game.key('6');
        Game.key('6');
        Game.key('6');
        Game.key('8');
        assertEquals("the selection stays within the unlocked levels", 3, (int) Game.get("selectedLevel"));
        Game.key('5');
        assertEquals(12, canvas.screenState);
        assertEquals(3, (int) Game.get("currentLevel"));
        // The music player for the level has been started by the time the key handler returns.
        assertEquals(Player.STARTED, ((Player) Game.get("musicPlayer")).getState());
    }
}

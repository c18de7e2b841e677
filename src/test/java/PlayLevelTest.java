/*
 * In level 1 the eggs move in mirror: R takes orange right and blue left. The final R puts orange
 * on its goal; the test waits for the exit animation's frame 9, then levelSolved, then level 2
 * loaded with levelSolved cleared.
 */
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 4: keys and drags move the eggs in mirror to their goals; the next level follows. */
public class PlayLevelTest {

    private static PuzzleCanvas canvas;

    @BeforeClass
    public static void start() {
        canvas = Game.start();
    }

    @Test
    public void keysAndADragSolveLevelOneAndLevelTwoFollows() {
        Game.startLevel(1);
        Game.play("R");
        assertEquals("orange right, blue left", "3,0 2,0", Game.eggs());
        // A drag of 60 px down; Game.drag sends only press and release, and does not wait for the
        // move, hence the wait below.
        Game.drag(180, 300, 180, 360);
        Game.waitFor("the drag's move down", () -> !canvas.movingDown);
        assertEquals("a drag down moves orange down; blue is stopped by the edge", "3,1 2,0", Game.eggs());
        Game.play("R");
        Game.waitFor("the exit animation", () -> ((Sprite) Game.get("orangeEggSprite")).getFrame() == 9);
        Game.waitFor("level complete", () -> (Boolean) Game.get("levelSolved"));
        Game.waitFor("level 2", () -> (Integer) Game.get("currentLevel") == 2 && !(Boolean) Game.get("levelSolved"));
        assertEquals(12, canvas.screenState);

        // The tick animates the tiles.
        TiledLayer tiles = Game.get("tileLayer");
        int bonusTile = Game.get("bonusTileAnim");
        Set<Integer> frames = new HashSet<>();
        // frames.add is true only for a new frame, so the wait ends when a second distinct frame
        // appears: frames A, A, B give false, false, then true.
        Game.waitFor("the bonus tile to animate", () -> frames.add(tiles.getAnimatedTile(bonusTile)) && frames.size() > 1);
    }
}

/*
 * Each test enters a level with Game.startLevel, moves with Game.play, which waits for each move
 * to end, and then reads tiles with Game.cell and the eggs' cells with Game.eggs, orange first.
 * All the tests share one canvas started once for the class, so each relies on startLevel to get
 * from wherever the last test stopped, game or menu, into a freshly loaded level.
 */
import javax.microedition.lcdui.game.Sprite;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The board's rules: walls, keys and doors, bonus tiles and crumbling tiles. */
public class BoardRulesTest {

    private static PuzzleCanvas canvas;

    @BeforeClass
    public static void start() {
        canvas = Game.start();
    }

    @Test
    public void wallsStopAnEggAndTheKeyOpensItsDoor() {
        Game.startLevel(5);
        // The closed door at column 4, row 3 reads 14, the same value a crumbled tile reads in the
        // last test.
        assertEquals("the door is a wall", 14, Game.cell(4, 3));
        Game.play("DD");
        assertEquals("blue stops under the wall at 5,1", "0,2 5,2", Game.eggs());
        // The pickup shows only as the key sprite hiding, so the test polls for it instead of
        // checking right after the moves.
        Game.waitFor("the key picked up", () -> !((Sprite) Game.get("keySprite")).isVisible());
        assertEquals(1, Game.cell(4, 3));
        Game.play("UR");
        assertEquals("blue walks through the open door", "1,1 4,3", Game.eggs());
    }

    @Test
    public void aBonusTileGivesTenSecondsAndTurnsToFloor() {
        Game.startLevel(2);
        int time = canvas.timeLeft;
        Game.play("L");
        // Allowing 9 instead of 10 leaves room for the clock dropping once during the move.
        assertTrue(canvas.timeLeft + " after " + time, canvas.timeLeft >= time + 9);
        assertEquals(1, Game.cell(4, 0));
        assertTrue("the +10 popup", ((Sprite) Game.get("bonusSprite2")).isVisible());
    }

    @Test
    public void aLeftCrumblingTileTurnsToWallAndAnEggOnOneCannotSwapWithTheOther() {
        Game.startLevel(12);
        Game.play("DDR");
        assertEquals("orange left the b tile at 1,3", 14, Game.cell(1, 3));
        Game.play("RRU");
        assertEquals("orange on a b tile, blue right above it", "2,2 2,1", Game.eggs());
        Game.key('2');
        // Key 2 is up; movingUp still false just after the key is the refusal.
        assertFalse("the move up is refused", canvas.movingUp);
        assertEquals("2,2 2,1", Game.eggs());
    }
}

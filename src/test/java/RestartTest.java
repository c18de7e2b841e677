/*
 * Level 1 starts with orange at 2,0 and blue at 3,0; after R they swap. Key 0 and the tap at
 * 180,620 each put them back.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 7: 0 or the reset button reloads the current level. */
public class RestartTest {

    @BeforeClass
    public static void start() {
        Game.start();
    }

    @Test
    public void zeroAndTheResetButtonReloadTheLevel() {
        Game.startLevel(1);
        Game.play("R");
        assertEquals("3,0 2,0", Game.eggs());
        Game.key('0');
        assertEquals("2,0 3,0", Game.eggs());
        Game.play("R");
        Game.tap(180, 620);
        assertEquals("2,0 3,0", Game.eggs());
    }
}

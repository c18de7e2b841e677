/*
 * Menu row 3 opens the sound screen, screen 4. Key 4 and the tap at 20,320 each step the volume
 * down one, and the tap at 340,320 steps it up one, so reaching 3 after two steps down means the
 * screen opened at 5.
 */
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** Job 10: the volume 0..5 shows in the bar; 0 turns sound off and a step up turns it back on. */
public class SoundTest {

    private static PuzzleCanvas canvas;

    @BeforeClass
    public static void start() {
        canvas = Game.start();
    }

    @Test
    public void volumeShowsInTheBarAndZeroTurnsSoundOff() {
        Game.tapMenuRow(3);
        assertEquals(4, canvas.screenState);
        Game.key('4');
        Game.tap(20, 320);
        assertEquals(3, (int) Game.get("volumeLevel"));
        Game.tap(340, 320);
        assertEquals(4, (int) Game.get("volumeLevel"));
        // Three steps down from 4 leave the volume at 1.
        Game.key('4');
        Game.key('4');
        Game.key('4');
        assertEquals("bar on", 0x40e040, Game.pixel(160, 320));
        // At volume 1 only the first bar segment is lit: x 160 falls inside it and 170 past it.
        assertEquals("bar off", 0x404040, Game.pixel(170, 320));
        Game.key('4');
        // Two presses from 1: the second finds 0 and leaves it there.
        Game.key('4');
        assertEquals(0, (int) Game.get("volumeLevel"));
        assertFalse((Boolean) Game.get("soundOn"));
        Game.tap(335, 620);
        // Waiting for menuInit to reach 1 lets the menu finish setting up before the music is
        // checked.
        Game.waitFor("the menu painted", () -> canvas.screenState == 7 && (Integer) Game.get("menuInit") == 1);
        assertNull("no menu music", Game.get("menuPlayer"));
        Game.startLevel(1);
        assertNull("no game music", Game.get("musicPlayer"));

        Game.key('#');
        Game.tapMenuRow(3);
        // One step up from 0 to 1 turns sound back on.
        Game.key('6');
        Game.key('5');
        Game.waitFor("the menu music back on", () -> Game.get("menuPlayer") != null && ((Player) Game.get("menuPlayer")).getState() == Player.STARTED);
    }
}

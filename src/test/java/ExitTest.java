/*
 * Row 5 is EXIT; the MIDlet counts as ended once MIDletBridge reports any current MIDlet other
 * than Game's.
 */
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 12: EXIT ends the MIDlet. */
public class ExitTest {

    @BeforeClass
    public static void start() {
        Game.start();
    }

    @Test
    public void exitEndsTheMidlet() {
        Game.tapMenuRow(5);
        Game.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Game.midlet);
    }
}

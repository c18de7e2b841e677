import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: it creates the game canvas once, shows it and starts its run loop.
 */
public class TileMidlet extends MIDlet {

    private PuzzleCanvas canvas;

    protected void startApp() {
        // A later call is the host resuming after a pause: the canvas is only shown again.
        if (canvas == null) {
            canvas = new PuzzleCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            // The run loop gets its own thread, so startApp returns to the host at once.
            canvas.gameThread = new Thread(canvas);
            canvas.gameThread.start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    /**
     * The canvas handles being hidden itself (hideNotify).
     */
    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Drives TileMidlet as MicroEmulator's headless host starts it: input reaches the canvas on the
 * host's event thread, as it does from the keypad and the touch screen.
 */
final class Game {

    /**
     * One MIDlet per test JVM; attach replaces both fields after a restart.
     */
    static TileMidlet midlet;
    static PuzzleCanvas canvas;

    private Game() {
    }

    /** Starts the MIDlet (one per test JVM) and waits for its main menu. */
    static PuzzleCanvas start() {
        launch();
        waitFor("the main menu", () -> canvas.screenState == 7);
        return canvas;
    }

    /** Starts the MIDlet as the host does and waits for its canvas. */
    static PuzzleCanvas launch() {
        // A 360x640 screen; the tap and pixel coordinates in the tests assume that size.
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "360", "640", "TileMidlet"});
        return attach();
    }

    /** Takes the MIDlet that the host has just started and waits for its canvas. */
    static PuzzleCanvas attach() {
        TileMidlet old = midlet;
        // Comparing with old makes a restart wait for the new instance rather than return the
        // previous one.
        waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() instanceof TileMidlet && MIDletBridge.getCurrentMIDlet() != old);
        midlet = (TileMidlet) MIDletBridge.getCurrentMIDlet();
        waitFor("the canvas to show", () -> Display.getDisplay(midlet).getCurrent() instanceof PuzzleCanvas);
        canvas = (PuzzleCanvas) Display.getDisplay(midlet).getCurrent();
        return canvas;
    }

    static void waitFor(String what, BooleanSupplier done) {
        // Polls every 20 ms for at most 30 s; fail throws, which ends the loop.
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the action on the host's event thread, serialized with painting, and waits for it. */
    static void onHost(Runnable action) {
        // Must not be called on the host's event thread: the action would be queued behind this
        // very wait.
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                failure.set(t);
            } finally {
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (failure.get() != null) {
            // A failure on the host thread is rethrown here, so the test fails with its cause.
            throw new AssertionError(failure.get());
        }
    }

    static void key(int code) {
        // Number keys' codes equal their characters in MIDP, e.g. '5' is 53.
        onHost(() -> canvas.keyPressed(code));
    }

    static void tap(int x, int y) {
        drag(x, y, x, y);
    }

    static void drag(int fromX, int fromY, int toX, int toY) {
        onHost(() -> canvas.pointerPressed(fromX, fromY));
        // Press and release are separate host events, so the canvas sees them in order.
        onHost(() -> canvas.pointerReleased(toX, toY));
    }

    /** Taps row 0..5 (CONTINUE..EXIT) of the main menu. */
    static void tapMenuRow(int row) {
        // Rows are 40 px high from height/3 - 20, and +20 hits the middle: at height 640, row 0 is
        // y 213 and row 5 is y 413.
        tap(200, canvas.getHeight() / 3 - 20 + 40 * row + 20);
    }

    /** Taps level n's icon on the level select screen. */
    static void tapLevelIcon(int level) {
        // Five icons per row, 55 px apart; level 7 is col 1, row 2, tapped at x 135, y 2*640/7 -
        // 640/14 + 25 = 162.
        int col = (level - 1) % 5, row = (level - 1) / 5 + 1;
        tap(55 * (col + 1) + 25, row * canvas.getHeight() / 7 - canvas.getHeight() / 14 + 25);
    }

    /** Plays moves written as U D L R (keys 2 8 4 6), each to its end. */
    static void play(String moves) {
        for (char move : moves.toCharArray()) {
            // Any letter other than U, D, L or R gives index -1, and charAt throws.
            key("2846".charAt("UDLR".indexOf(move)));
            // Each key meets an idle board; a refused move never sets the flags, so the wait ends
            // at once.
            waitFor("the move to end", () -> !canvas.movingUp && !canvas.movingDown && !canvas.movingLeft && !canvas.movingRight);
        }
    }

    /** Records n as the highest level reached, as the game's record store keeps it. */
    static void reach(int level) {
        onHost(() -> {
            SaveStore store = new SaveStore();
            store.open("puzzlegame1");
            // The store is read first to learn whether it holds anything; it is deleted only then,
            // so the new level is its only record, the one record() returns.
            int records = store.readAll().size();
            store.close();
            if (records > 0) {
                SaveStore.delete("puzzlegame1");
            }
            store.open("puzzlegame1");
            store.append(String.valueOf(level));
            store.close();
        });
    }

    /** The first record of a store, or null when it holds none. */
    static String record(String name) {
        AtomicReference<String> value = new AtomicReference<>();
        onHost(() -> {
            SaveStore store = new SaveStore();
            store.open(name);
            java.util.Vector records = store.readAll();
            store.close();
            // No record yet gives null.
            value.set(records.isEmpty() ? null : records.elementAt(0).toString());
        });
        return value.get();
    }

    /** From the game or the main menu, through level select, into level n (recorded as reached first). */
    static void startLevel(int level) {
        if (canvas.screenState == 12) {
            // # in the game saves and returns to the menu.
            key('#');
        }
        waitFor("the main menu", () -> canvas.screenState == 7);
        if (level > 1) {
            // Level 1 is started without touching the record.
            reach(level);
        }
        tapMenuRow(1);
        waitFor("level select", () -> canvas.screenState == 2);
        tapLevelIcon(level);
        // State 12 alone may still be the previous level, so currentLevel is checked too.
        waitFor("level " + level, () -> canvas.screenState == 12 && (Integer) get("currentLevel") == level);
    }

    /** The colour at x, y of what the canvas paints now. */
    static int pixel(int x, int y) {
        Image screen = Image.createImage(360, 640);
        // Painted on the host thread so this paint does not overlap the canvas's own.
        onHost(() -> canvas.paint(screen.getGraphics()));
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops alpha and leaves 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    static int cell(int col, int row) {
        // In a TiledLayer, 0 is an empty cell, a positive value a static tile and a negative one
        // an animated tile.
        return ((TiledLayer) get("tileLayer")).getCell(col, row);
    }

    /** Orange's and blue's cells as "col,row col,row". */
    static String eggs() {
        return get("orangeCol") + "," + get("orangeRow") + " " + get("blueCol") + "," + get("blueRow");
    }

    @SuppressWarnings("unchecked")
    static <T> T get(String name) {
        try {
            Field field = PuzzleCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts the MIDlet BounceARound in MicroEmulator without a display, then drives it as a user
 * would: menu entries chosen, soft-key commands and keys pressed.
 */
abstract class Phone {

    static final int UP = -1, RIGHT = -4, RIGHT_SOFT_KEY = -7, KEY_NUM0 = '0';

    BouncingCanvas canvas;

    @Before
    public void start() {
        start("memory");
    }

    /** Ends the MIDlet, so that no game of this test runs on beside the next one. */
    @After
    public void exit() {
        if (current() instanceof BouncingCanvas) press(RIGHT_SOFT_KEY);
        choose("Exit");
    }

    static void start(String rms) {
        Headless.main(new String[]{"--rms", rms, "--appclassloader", "system", "BounceARound"});
        await(() -> current() instanceof List);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static int indexOf(String entry) {
        if (current() instanceof List) {
            List list = (List) current();
            for (int i = 0; i < list.size(); i++) {
                if (list.getString(i).equals(entry)) return i;
            }
        }
        return -1;
    }

    static boolean shows(String entry) {
        return indexOf(entry) >= 0;
    }

    static String entries() {
        List list = (List) current();
        String entries = "";
        for (int i = 0; i < list.size(); i++) entries += (i > 0 ? ", " : "") + list.getString(i);
        return entries;
    }

    static void choose(String entry) {
        await(() -> shows(entry));
        List list = (List) current();
        list.setSelectedIndex(indexOf(entry), true);
        display().commandAction(List.SELECT_COMMAND, list);
    }

    /** Presses the soft key that the current screen labels so. */
    static void command(String label) {
        for (Enumeration e = display().getCurrentUI().getCommandsUI().elements(); e.hasMoreElements();) {
            Command c = ((CommandUI) e.nextElement()).getCommand();
            if (c.getLabel().equals(label)) display().commandAction(c, current());
        }
    }

    /** New game at Easy, Normal or Hard; the canvas then shows the level's start text. */
    void newGame(String difficulty) {
        choose("New game");
        choose(difficulty);
        await(() -> current() instanceof BouncingCanvas);
        canvas = (BouncingCanvas) current();
    }

    static void press(int keyCode) {
        display().keyPressed(keyCode);
    }

    /** The ball's highest point (least y) over the next ms milliseconds. */
    int highest(int ms) {
        int top = canvas.UserY;
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; sleep(20)) {
            top = Math.min(top, canvas.UserY);
        }
        return top;
    }

    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("waited 15 s", System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}

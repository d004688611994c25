/*
 * Abstract full-screen base canvas for games: subclasses supply starting, level advance, saving
 * and loading, each reporting progress through a Gauge. Menu-side code sets the sound, vibrate,
 * demo and paused flags, and the canvas signals back through commandListener using the shared
 * Command constants. The sound, vibration and backlight helpers honour those flags and swallow any
 * exception, so devices lacking a feature do not fail. Static helpers give bounded random numbers,
 * whole resource bytes and fonts decoded from packed codes.
 */
package com.jalderia.nokiacolor;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;

public abstract class BSCanvas extends FullCanvas {

    /**
     * All five commands share the same empty label, type and priority, so a listener can tell them
     * apart only by reference.
     */
    public static final Command GAME_ENDED = new Command("", Command.SCREEN, 0);
    public static final Command DEMO_ENDED = new Command("", Command.SCREEN, 0);
    public static final Command DISPLAY_CANVAS = new Command("", Command.SCREEN, 0);
    public static final Command DISPLAY_MENU = new Command("", Command.SCREEN, 0);
    public static final Command LEVEL_ENDED = new Command("", Command.SCREEN, 0);
	public byte[] langA;
	public String[] langT;
    protected CommandListener commandListener;
    protected static final int KEY_OPTIONS = -7;
    protected boolean demo;
    protected boolean paused;
    protected int score;
    private boolean sound;
    private boolean vibrate;
    /**
     * Seeded from the current time, so each run yields a different sequence.
     */
    private static Random random = new Random(new Date().getTime());

    public abstract void startGame(int level, Gauge progressBar);

    public abstract void nextLevel(Gauge progressBar);

    /**
     * The returned bytes are the input loadGame expects, and loadGame may throw when they cannot
     * be read back.
     */
    public abstract byte[] saveGame(Gauge progressBar);

    public abstract void loadGame(byte[] bytes, Gauge progressBar)
            throws Exception;

    public void setCommandListener(CommandListener l) {
        commandListener = l;
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

    public boolean getSound() {
        return sound;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public boolean getVibrate() {
        return vibrate;
    }

    public void setDemo(boolean demo) {
        this.demo = demo;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public int getScore() {
        return score;
    }

    /**
     * Shared by all canvases, hence synchronized on the class. top must be non-zero, or the
     * division throws ArithmeticException.
     */
    public static synchronized int getRandom(int top) {
        int value = random.nextInt();
        if (value < 0) {
            // Using -(value + 1) instead of -value maps Integer.MIN_VALUE to Integer.MAX_VALUE
            // instead of overflowing.
            value = -(value + 1);
        }
        // Scales 0..MAX_VALUE down by MAX_VALUE/top; for top 10 the divisor is 214748364, so value
        // 500000000 gives 2.
        return value / (Integer.MAX_VALUE / top);
    }

    /**
     * object must be a Sound; a wrong type fails the cast, and that exception is swallowed like
     * any playback error.
     */
    public void playSound(Object object) {
        try {
            if (sound)
                ((Sound) object).play(1);
        } catch (Exception e) {
        }
    }

    public void vibrate(int duration1, int duration2) {
        try {
            if (vibrate)
                DeviceControl.startVibra(duration1, duration2);
        } catch (Exception e) {
        }
    }

    public void setLights(boolean on) {
        try {
            if (on) {
                // Light 0 at level 100 is full brightness, and level 0 below turns it off.
                DeviceControl.setLights(0, 100);
            } else {
                DeviceControl.setLights(0, 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The whole resource, read through this class, so it is found before the MIDlet is
     * constructed too.
     */
    public byte[] readResource(String name) throws IOException {
        // A missing resource gives null here, so the first read throws NullPointerException.
        InputStream in = getClass().getResourceAsStream(name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            bytes.write(b);
        }
        in.close();
        return bytes.toByteArray();
    }

    public Font getFont(int fontCode) {
        // fontCode packs face (0x60), style (bits 0..2) and size (0x18); for example 73 is 64|8|1,
        // proportional, small and bold.
        return Font.getFont(fontCode & 0x60, fontCode & 7, fontCode & 0x18);
    }
}

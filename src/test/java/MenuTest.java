/*
 * Chooses menu entries, soft-key commands and keys as a user would, and checks the lists, forms
 * and alerts the menu shows and the canvas state each choice leaves behind. Tests rely on Phone's
 * @Before start with an in-memory record store and its @After exit, except the top-scores test,
 * which restarts with file stores to keep data across runs. Entries are found by their English
 * text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Comparator;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menu's jobs, chosen as a user chooses them. */
public class MenuTest extends Phone {

    @Test
    public void startShowsTheMainEntries() {
        // Options is listed because the game offers sound; the in-game entries are absent before
        // any game.
        assertEquals("New game, Load game, Options, Top scores, Exit", entries());
    }

    @Test
    public void rightSoftKeyShowsTheInGameEntriesAndContinueGoesOn() {
        newGame("Easy");
        press(RIGHT);
        await(() -> canvas.UserX > 40);
        press(RIGHT_SOFT_KEY);
        await(() -> shows("Continue"));
        // The in-game entries stand before the main ones once a game is running.
        assertEquals("Continue, Pause, Save game, New game, Load game, Options, Top scores, Exit", entries());
        sleep(300);
        // The position is taken after a pause and compared again after Continue, so the ball must
        // not move until a key is pressed.
        int x = canvas.UserX, y = canvas.UserY;
        choose("Continue");
        await(() -> current() == canvas);
        sleep(300);
        assertEquals(x, canvas.UserX);
        assertEquals(y, canvas.UserY);
        press(RIGHT);
        await(() -> canvas.UserX > x);
    }

    @Test
    public void pauseTakesTheCheatAndResumeOrNewGameEndsIt() {
        newGame("Easy");
        press(RIGHT_SOFT_KEY);
        choose("Pause");
        await(() -> current() == canvas);
        // The cheat keys are sent to the paused canvas; a second cheat with Lives at 9 must leave
        // it at 9.
        cheat();
        await(() -> canvas.Lives == 4);
        canvas.Lives = 9;
        cheat();
        press(RIGHT_SOFT_KEY);
        await(() -> shows("Resume"));
        assertEquals(9, canvas.Lives);
        assertFalse(shows("Pause"));
        choose("Resume");
        await(() -> current() == canvas);
        press(RIGHT);
        await(() -> canvas.UserX > 24);
        press(RIGHT_SOFT_KEY);
        choose("Pause");
        await(() -> current() == canvas);
        press(RIGHT_SOFT_KEY);
        // A new game started while paused must bring back Pause in place of Resume.
        newGame("Easy");
        press(RIGHT_SOFT_KEY);
        await(() -> shows("Pause"));
        assertFalse(shows("Resume"));
    }

    private static void cheat() {
        // Each digit's char code is its key code.
        for (char key : "12876".toCharArray()) press(key);
    }

    @Test
    public void loadRestoresTheSavedGame() {
        // The in-memory store starts empty, so loading fails with an alert and the in-game entries
        // stay hidden.
        choose("Load game");
        assertEquals("No saved game", alert());
        await(() -> shows("New game"));
        assertFalse(shows("Continue"));

        newGame("Normal");
        press(RIGHT);
        await(() -> canvas.UserX > 40);
        press(RIGHT_SOFT_KEY);
        sleep(300);
        // Values changed just before saving, so that they, not the later Hard game's, must come
        // back on load.
        canvas.map[3][5] = 20;
        canvas.Lives = 5;
        canvas.modifyScore(700);
        int x = canvas.UserX, y = canvas.UserY, bonus = canvas.bonus;
        choose("Save game");
        assertEquals("Game saved", alert());
        newGame("Hard");
        press(RIGHT_SOFT_KEY);
        choose("Load game");
        await(() -> current() == canvas);
        assertEquals(x, canvas.UserX);
        assertEquals(y, canvas.UserY);
        assertEquals(700, canvas.getScore());
        assertEquals(bonus, canvas.bonus);
        assertEquals(5, canvas.Lives);
        assertEquals(2, canvas.Health);
        assertEquals(20, canvas.map[3][5]);
        assertEquals(8, canvas.map[2][5]);
    }

    /** The text of the alert shown, which the OK soft key then dismisses. */
    private static String alert() {
        // Waits for the Alert before reading it, since the menu sets it as the current screen.
        await(() -> current() instanceof Alert);
        String text = ((Alert) current()).getString();
        command("OK");
        return text;
    }

    @Test
    public void soundReachesTheSpeakerOnlyWhenOn() {
        // Sound prints one line per play, so System.out is captured to see whether the speaker was
        // asked for anything.
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            newGame("Easy");
            press(RIGHT);
            await(() -> canvas.levelEndPause);
            assertTrue(out.toString().contains("Sound.play"));
            press(RIGHT_SOFT_KEY);
            choose("Options");
            await(() -> current() instanceof Form);
            Form options = (Form) current();
            // One group only, since only sound is offered; index 1 is off.
            assertEquals(1, options.size());
            ((ChoiceGroup) options.get(0)).setSelectedIndex(1, true);
            command("OK");
            out.reset();
            newGame("Easy");
            press(RIGHT);
            await(() -> canvas.levelEndPause);
            assertFalse(out.toString().contains("Sound.play"));
        } finally {
            System.setOut(console);
        }
    }

    @Test
    public void gameOverKeepsTheScoreInTheTopScoresAcrossRuns() throws Exception {
        // Deletes MicroEmulator's file stores in the home directory, so scores from earlier runs
        // cannot appear.
        File stores = new File(System.getProperty("user.home"), ".microemulator");
        if (stores.exists()) {
            Files.walk(stores.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        // Ends the in-memory MIDlet that @Before started and restarts with file stores, which the
        // second restart below reads back.
        exit();
        start("file");
        newGame("Hard");
        canvas.Lives = 1;
        canvas.modifyScore(1234);
        canvas.map[7][2] = 10;
        press(KEY_NUM0);
        await(() -> canvas.Lives == 0);
        await(() -> shows("New game"));
        assertFalse(shows("Continue"));
        exit();
        start("file");
        choose("Top scores");
        await(() -> current() instanceof Form);
        assertEquals("1. 1234\n", ((StringItem) ((Form) current()).get(0)).getText());
        command("Back");
    }

    @Test
    public void exitEndsTheMidlet() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        choose("Exit");
        // The bridge reports a different MIDlet once Exit has ended this one; start() runs again
        // so that @After has a MIDlet to exit.
        await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        start();
    }
}

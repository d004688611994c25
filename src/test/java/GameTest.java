/*
 * Plays the game through the menu and the keys as Phone drives them, then checks and sometimes
 * sets the canvas's fields directly to reach a case quickly. Each test starts a fresh MIDlet from
 * the menu and exits it afterwards, and changes that follow a key are polled with await until they
 * hold or 15 seconds pass.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** The game's jobs, played on the canvas that the menu hands on. */
public class GameTest extends Phone {

    @Test
    public void newGameWaitsAtLevelOneForAKey() {
        newGame("Hard");
        assertEquals("Level ", canvas.langT[1]);
        assertTrue(canvas.levelStartPause);
        assertEquals(0, canvas.Level);
        assertEquals(1, canvas.Health);
        int y = canvas.UserY;
        // The ball must hold still while the level's start text is shown, until a key is pressed.
        sleep(300);
        assertEquals(y, canvas.UserY);
        press(KEY_NUM0);
        await(() -> canvas.UserY != y);
        assertFalse(canvas.levelStartPause);
        await(() -> canvas.bonus < 500);
    }

    @Test
    public void exitScoresTheBonusAndAKeyLoadsTheNextLevel() {
        newGame("Normal");
        press(RIGHT);
        await(() -> canvas.levelEndPause);
        assertTrue("coins taken", canvas.bonus > 500);
        // At the level's end the score is expected to be twice the bonus.
        assertEquals(canvas.bonus * 2, canvas.getScore());
        press(RIGHT);
        await(() -> canvas.levelStartPause);
        assertEquals(1, canvas.Level);
        assertEquals(18, canvas.map[0].length);
    }

    @Test
    public void spikesCostHealthThenALifeAndRestartTheLevel() {
        newGame("Normal");
        // Cells are set before the first key, so the ball meets them on its first bounces.
        canvas.map[7][2] = 10;
        canvas.map[5][2] = 9;
        press(KEY_NUM0);
        await(() -> canvas.Lives == 4);
        await(() -> canvas.Health == 1);
        await(() -> canvas.DeathFlag);
        await(() -> canvas.Lives == 3);
        assertEquals(2, canvas.Health);
        assertEquals(0, canvas.map[7][2]);
        assertEquals(24, canvas.UserX);
        // With Lives set to 9, another lost life must leave 9, as the assertion message notes.
        canvas.Lives = 9;
        canvas.map[5][2] = 9;
        press(KEY_NUM0);
        await(() -> canvas.map[5][2] == 20);
        assertEquals("one digit", 9, canvas.Lives);
    }

    @Test
    public void halfAndDoubleBounceTiles() {
        int[] highest = new int[3];
        byte[] tiles = {0, 18, 14};
        // Three games start alike except for the tile at map[7][2], with 0 as the baseline; a
        // smaller y is higher, so highest[1] > highest[0] means that tile's peak is lower. The
        // right soft key leaves for the menu before the next game.
        for (int i = 0; i < 3; i++) {
            newGame("Easy");
            canvas.map[7][2] = tiles[i];
            press(KEY_NUM0);
            highest[i] = highest(3000);
            press(RIGHT_SOFT_KEY);
        }
        assertTrue(highest[1] > highest[0]);
        assertTrue(highest[2] < highest[0]);
    }

    @Test
    public void upFiresThePickedUpSuperBounce() {
        newGame("Easy");
        press(UP);
        int plain = highest(2500);
        display().keyReleased(UP);
        canvas.map[5][2] = 17;
        await(() -> canvas.SuperBounce);
        assertEquals(20, canvas.map[5][2]);
        await(() -> canvas.YMove < 0);
        press(UP);
        await(() -> !canvas.SuperBounce);
        assertTrue(highest(2000) < plain - 12);
    }

    @Test
    public void finishingTheSixteenthLevelEndsTheGame() {
        newGame("Easy");
        // Set to 14, so finishing one level loads index 15, the sixteenth.
        canvas.Level = 14;
        press(RIGHT);
        await(() -> canvas.levelEndPause);
        press(RIGHT);
        await(() -> canvas.levelStartPause);
        assertEquals(15, canvas.Level);
        canvas.UserX = 25 * 12;
        press(RIGHT);
        await(() -> canvas.levelEndPause);
        int score = canvas.getScore();
        press(RIGHT);
        await(() -> canvas.gameEnded);
        // Ending the game adds 300 to the score held at the level's end, and that total heads the
        // top scores.
        assertEquals(score + 3 * 100, canvas.getScore());
        await(() -> canvas.gameEndedText);
        press(KEY_NUM0);
        await(() -> shows("New game"));
        assertFalse(shows("Continue"));
        choose("Top scores");
        await(() -> current() instanceof Form);
        assertEquals("1. " + (score + 300) + "\n", ((StringItem) ((Form) current()).get(0)).getText());
        command("Back");
    }
}

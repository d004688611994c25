/*
 * Runs the game's menu as a MIDlet: it loads its words from a text resource, shows a freshly built
 * implicit List and turns each chosen entry into a call on the canvas or a record-store read or
 * write. The canvas reports back through commandAction with its three static commands, which set
 * inGame and so decide whether the in-game entries stand before the main ones. Entries are matched
 * by their text against words, so the order of lines in the text file fixes what each index means.
 * Saved game and top scores each live in a record store of their own, always as record 1.
 */
package com.jalderia.nokiacolor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The menu MIDlet. It shows the menu as an implicit List and carries out each entry through the
 * canvas, which it registers itself with. While a game is in progress the in-game strings
 * (Continue, Pause or Resume, Save game) stand before the main entries.
 */
public abstract class BSMenu extends MIDlet implements CommandListener {

    /**
     * Read from /lang.txt: one text a line, the menu words first, then the canvas's six in-game
     * texts, each as its font code, a space and the text.
     */
    private static final String TEXTS = "/lang.txt";
    /**
     * Each store holds a single record, id 1, read by readRecord and written by writeRecord.
     */
    private static final String SAVED_GAME = "savedgame";
    private static final String TOP_SCORES = "topscores";

    protected BSCanvas canvas;
    protected String[] words;
    /**
     * The in-game entries in the order they are shown, starting as Continue, Pause and Save game;
     * the protected methods below let subclasses insert or remove entries by position.
     */
    private Vector inGameStrings = new Vector();
    /**
     * Set when the canvas asks to be shown and cleared when it reports the game's end; showMenu
     * shows the in-game entries only while it is true.
     */
    private boolean inGame;
    private boolean soundOption;
    private boolean vibrateOption;
    /**
     * Kept by reference, so the scores loaded in startApp and the ones added later overwrite the
     * caller's array in place; its length is the number of rows shown and stored.
     */
    private int[] topScores;
    private Display display;
    /**
     * Rebuilt on each showMenu, so commandAction compares against the instance shown last.
     */
    private List menu;
    private List difficulties;
    private Form options;
    private ChoiceGroup soundChoice;
    private ChoiceGroup vibrateChoice;
    private Command back;

    /**
     * soundOption and vibrateOption say whether Options offers sound and vibration, which start
     * on where offered. topScores is the table before any score is kept.
     */
    public BSMenu(BSCanvas canvas, boolean soundOption, boolean vibrateOption, int[] topScores) {
        this.canvas = canvas;
        this.soundOption = soundOption;
        this.vibrateOption = vibrateOption;
        this.topScores = topScores;
        // Must run before any words index below is used.
        readTexts();
        inGameStrings.addElement(words[1]);
        inGameStrings.addElement(words[12]);
        inGameStrings.addElement(words[4]);
        // One Back command shared by every screen that show() sets up.
        back = new Command(words[11], Command.BACK, 1);
        canvas.setCommandListener(this);
        canvas.setSound(soundOption);
        canvas.setVibrate(vibrateOption);
    }

    private void readTexts() {
        Vector lines = new Vector();
        try {
            // The whole file is decoded as UTF-8 and split on '\n' only; a trailing newline adds
            // no empty line, because the loop stops once start reaches the length.
            String text = new String(canvas.readResource(TEXTS), "UTF-8");
            for (int start = 0; start < text.length();) {
                int end = text.indexOf('\n', start);
                if (end == -1) {
                    end = text.length();
                }
                lines.addElement(text.substring(start, end));
                start = end + 1;
            }
        } catch (Exception e) {
            // A missing or unreadable file makes the constructor fail, so the MIDlet cannot start
            // without its texts.
            throw new RuntimeException(TEXTS + ": " + e);
        }
        words = new String[lines.size() - 6];
        canvas.langA = new byte[6];
        canvas.langT = new String[6];
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            if (i < words.length) {
                words[i] = line;
            } else {
                int space = line.indexOf(' ');
                // Each canvas line needs a space; the number before it is parsed and cast to a
                // byte, keeping its low 8 bits.
                canvas.langA[i - words.length] = (byte) Integer.parseInt(line.substring(0, space));
                canvas.langT[i - words.length] = line.substring(space + 1);
            }
        }
    }

    protected void startApp() {
        // The lights are switched on at every start or resume, not only the first.
        canvas.setLights(true);
        // display is null only on the first start, so a resume after a pause keeps the current
        // screen and does not reload the scores.
        if (display == null) {
            display = Display.getDisplay(this);
            try {
                // A missing store or a short record throws here; entries read before the failure
                // keep their loaded values and the rest keep the defaults.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(readRecord(TOP_SCORES)));
                for (int i = 0; i < topScores.length; i++) {
                    topScores[i] = in.readInt();
                }
            } catch (Exception e) {
                // No score is kept yet.
            }
            showMenu();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        canvas.setLights(false);
    }

    protected void insertInGameString(String s, int index) {
        inGameStrings.insertElementAt(s, index);
    }

    protected int inGameStringIndex(String s) {
        return inGameStrings.indexOf(s);
    }

    protected void removeInGameString(String s) {
        inGameStrings.removeElement(s);
    }

    /**
     * Checked in this order: the canvas's own commands whatever the screen, then any command on
     * the menu, then a selection among the difficulties; anything else, such as Back or OK,
     * returns to the menu.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == BSCanvas.DISPLAY_CANVAS) {
            inGame = true;
            display.setCurrent(canvas);
        } else if (c == BSCanvas.DISPLAY_MENU) {
            showMenu();
        } else if (c == BSCanvas.GAME_ENDED) {
            inGame = false;
            addTopScore(canvas.getScore());
            showMenu();
        } else if (d == menu) {
            // The entry's text, not its index, decides, since the in-game entries shift the
            // indexes of everything after them.
            select(menu.getString(menu.getSelectedIndex()));
        } else if (d == difficulties && c == List.SELECT_COMMAND) {
            // Indexes 0 to 2 match words[8] to words[10], as appended in select.
            canvas.startGame(difficulties.getSelectedIndex(), null);
        } else {
            if (d == options) {
                // Index 0 is words[15], which onOff treats as on; an option that is not offered
                // has a null group and is set off.
                canvas.setSound(soundChoice != null && soundChoice.getSelectedIndex() == 0);
                canvas.setVibrate(vibrateChoice != null && vibrateChoice.getSelectedIndex() == 0);
            }
            showMenu();
        }
    }

    private void select(String entry) {
        if (entry.equals(words[1])) {
            display.setCurrent(canvas);
        } else if (entry.equals(words[12]) || entry.equals(words[22])) {
            // Pause and Resume take each other's place among the in-game strings.
            boolean pause = entry.equals(words[12]);
            canvas.setPaused(pause);
            // The replacement goes in at the old entry's index before that entry is removed, so it
            // keeps its place: [Continue, Pause, Save game] becomes [Continue, Resume, Pause, Save
            // game], then [Continue, Resume, Save game].
            insertInGameString(words[pause ? 22 : 12], inGameStringIndex(entry));
            removeInGameString(entry);
            display.setCurrent(canvas);
        } else if (entry.equals(words[4])) {
            String message = words[17];
            try {
                // Any failure while saving or writing switches the message from words[17] to
                // words[19]; either way the Alert returns to the current menu.
                writeRecord(SAVED_GAME, canvas.saveGame(null));
            } catch (Exception e) {
                message = words[19];
            }
            display.setCurrent(new Alert(words[0], message, null, AlertType.INFO), menu);
        } else if (entry.equals(words[2])) {
            // Rebuilt each time, with words[8], words[9] and words[10] at indexes 0, 1 and 2.
            difficulties = new List(words[20], List.IMPLICIT);
            for (int i = 8; i <= 10; i++) {
                difficulties.append(words[i], null);
            }
            show(difficulties);
        } else if (entry.equals(words[3])) {
            try {
                // With no saved game the store cannot be opened, so readRecord throws and
                // words[18] is shown.
                canvas.loadGame(readRecord(SAVED_GAME), null);
            } catch (Exception e) {
                display.setCurrent(new Alert(words[0], words[18], null, AlertType.INFO), menu);
            }
        } else if (entry.equals(words[5])) {
            options = new Form(words[5]);
            // onOff appends to options, so options must exist first; sound comes before vibration
            // on the form.
            soundChoice = soundOption ? onOff(words[13], canvas.getSound()) : null;
            vibrateChoice = vibrateOption ? onOff(words[14], canvas.getVibrate()) : null;
            options.addCommand(new Command(words[21], Command.OK, 1));
            options.setCommandListener(this);
            display.setCurrent(options);
        } else if (entry.equals(words[6])) {
            Form scores = new Form(words[6]);
            for (int i = 0; i < topScores.length; i++) {
                // Rows are numbered from 1, highest first, since addTopScore keeps the table
                // sorted.
                scores.append((i + 1) + ". " + topScores[i] + "\n");
            }
            show(scores);
        } else if (entry.equals(words[7])) {
            // MIDP does not call destroyApp on notifyDestroyed, so it is called here to switch the
            // lights off.
            destroyApp(true);
            notifyDestroyed();
        }
    }

    private ChoiceGroup onOff(String label, boolean on) {
        // Index 0 is words[15] and index 1 is words[16]; the current setting picks the one
        // selected.
        ChoiceGroup choice = new ChoiceGroup(label, ChoiceGroup.EXCLUSIVE, new String[]{words[15], words[16]}, null);
        choice.setSelectedIndex(on ? 0 : 1, true);
        options.append(choice);
        return choice;
    }

    private void show(Displayable screen) {
        screen.addCommand(back);
        screen.setCommandListener(this);
        display.setCurrent(screen);
    }

    private void showMenu() {
        // Built anew each time so that it reflects inGame and the current in-game entries; Options
        // appears only when sound or vibration is offered.
        menu = new List(words[0], List.IMPLICIT);
        if (inGame) {
            for (int i = 0; i < inGameStrings.size(); i++) {
                menu.append((String) inGameStrings.elementAt(i), null);
            }
        }
        menu.append(words[2], null);
        menu.append(words[3], null);
        if (soundOption || vibrateOption) {
            menu.append(words[5], null);
        }
        menu.append(words[6], null);
        menu.append(words[7], null);
        menu.setCommandListener(this);
        display.setCurrent(menu);
    }

    /**
     * The table stays sorted from the highest score down; a score that beats an entry takes its
     * place and pushes the rest down by one.
     */
    private void addTopScore(int score) {
        // One pass carries the displaced value downward: with [500, 300, 100] and 400, index 1
        // becomes 400 and carries 300, index 2 becomes 300 and 100 drops off, giving [500, 400,
        // 300]. A score equal to an entry goes below it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < topScores.length; i++) {
                if (score > topScores[i]) {
                    int pushed = topScores[i];
                    topScores[i] = score;
                    score = pushed;
                }
                out.writeInt(topScores[i]);
            }
            // The array is updated before the write, so a failed write still leaves the new table
            // for this run.
            writeRecord(TOP_SCORES, bytes.toByteArray());
        } catch (Exception e) {
            // The table is still kept for this run.
        }
    }

    private static byte[] readRecord(String name) throws Exception {
        // Opened without creating, so a store that does not exist throws; that is how no saved
        // game and no scores yet are told apart.
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    private static void writeRecord(String name, byte[] bytes) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // The first write into a new store adds record 1; every later write replaces it.
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }
}

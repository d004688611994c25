/*
 * Menu MIDlet built around a BouncingCanvas. Commands coming from that canvas's resetPause command
 * unpause the game and replace the in-game menu entry words[22] with words[12]; BSMenu handles
 * every other command.
 */
import com.jalderia.nokiacolor.BSMenu;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class BounceARound extends BSMenu implements CommandListener {

    public BounceARound() {
        super(new BouncingCanvas(), true, false, new int[]{0, 0});
    }

    public void commandAction(Command c, Displayable d) {
        // The null and identity checks against canvas make the cast to BouncingCanvas valid before
        // its resetPause field is read.
        if (d != null && d == canvas && c == ((BouncingCanvas) d).resetPause) {
            ((BouncingCanvas) d).setPaused(false);

    		// Inserting words[12] at the index of words[22] before removing words[22] puts the new
    		// entry in the old one's slot.
    		insertInGameString(words[12], inGameStringIndex(words[22]));
    		removeInGameString(words[22]);

        } else {
            super.commandAction(c, d);
        }
    }
}

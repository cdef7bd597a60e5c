/*
 * Asks the player for a phone number in a numeric field of up to 11 digits and passes the outcome
 * to the MIDlet. OK stores the entered text on the canvas and calls finishGame(true); Back calls
 * finishGame(false) without storing anything.
 */
package game.core;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

final class PhoneNumberForm extends Form implements CommandListener {
    
    public TextField phoneField = null;

    private static final Command okCommand = new Command("确定", Command.OK, 1);
    
    private static final Command backCommand = new Command("后退", Command.BACK, 2);
    
    GameMIDlet midlet;

    public PhoneNumberForm(GameMIDlet midlet) {
        super("请输入电话号码");
        this.midlet = midlet;
        // At most 11 characters.
        phoneField = new TextField("输入", "", 11, TextField.NUMERIC);
        append(phoneField);
        setCommandListener(this);
        addCommand(okCommand);
        addCommand(backCommand);
    }
    
    public final void commandAction(Command cmd, Displayable d) {
        // Commands are told apart by type, not by identity, so any OK or BACK command on this form
        // takes these branches.
        if (cmd.getCommandType() == Command.OK) {
            midlet.canvas.mobileNo = phoneField.getString();
            midlet.finishGame(true);
        } else if (cmd.getCommandType() == Command.BACK) {
            midlet.finishGame(false);
        }
    }
}

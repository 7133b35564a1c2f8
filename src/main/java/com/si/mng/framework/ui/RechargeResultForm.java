/*
 * Shows a recharge confirmation and returns to a given screen on OK. The constructor only stores
 * the point count, return screen and MIDlet; showResult must be called to add the message text,
 * the confirm command and this form as its own listener.
 */
package com.si.mng.framework.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public final class RechargeResultForm extends Form implements CommandListener {

    Command confirmCommand = new Command("确认", Command.OK, 1);

    Displayable returnScreen;

    int points;

    // the midlet reference is used here to return to the screen...
    MIDlet midlet;

    public RechargeResultForm(String labelStr, int points, javax.microedition.lcdui.Displayable displayable, MIDlet midlet) {
        super(labelStr);
        this.points = points;
        this.returnScreen = displayable;
        this.midlet = midlet;
    }

    public void commandAction(Command comm, Displayable disp) {
        // The MIDlet is needed only to obtain its Display for switching back to the stored screen.
        if (comm == this.confirmCommand) {
            // switch back to the screen...
            Display.getDisplay(this.midlet).setCurrent(this.returnScreen);
        }

    }

    public void showResult() {
        append("尊敬的客户，本次充值成功，已为您的帐户充值" + this.points + "个点数。");
        addCommand(confirmCommand);
        setCommandListener(this);
    }

}

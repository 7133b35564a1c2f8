/*
 * A chat screen with a text field for input above five message lines, where each new message
 * pushes the older ones down. The OK command packs the typed text into a packet from the shared
 * communicator and sends it. It then echoes the text locally through addMessage and clears the
 * field. Any other command returns to the game canvas.
 */
package jalrator;

import com.si.mng.communication.mobile.MobilePacket;
import com.si.mng.gamelogic.Communicator;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class ChatForm extends Form implements CommandListener {
  private Command backCommand;
  private Command sendCommand;
  private TextField inputField;
  private StringItem[] messageItems;
  private Communicator comm;
  public ChatForm(String title) {
    super(title);
    inputField = new TextField("", "", 100, javax.microedition.lcdui.
                               TextField.ANY);
    // The history has five lines, and addMessage shifts through exactly this many, dropping the
    // oldest.
    messageItems = new StringItem[5];
    sendCommand = new Command(BattleState.messages[29], Command.OK, 1);
    backCommand = new Command(BattleState.messages[28], Command.BACK, 1);
    setCommandListener(this);
    addCommand(sendCommand);
    addCommand(backCommand);
    append(BattleState.messages[24]);
    append(inputField);
    append(BattleState.messages[25] + "\n");
    for (int i = 0; i < messageItems.length; i++) {
      messageItems[i] = new StringItem("", "\n");
      append(messageItems[i]);
    }
    // The communicator is captured once here, so this form does not see a later change to
    // RedWarGameLogic.comm.
    comm = RedWarGameLogic.comm;
  }

  public final void addMessage(String message) {
    // Lines are shifted from the bottom up, so each text is copied before its slot is overwritten,
    // and the last line's text is lost.
    for (int i = messageItems.length - 1; i > 0; i--) {
      messageItems[i].setText(messageItems[i - 1].getText());
    }
    messageItems[0].setText(message + "\n");
  }

  public final void commandAction(Command c, Displayable d) {
    if (c.getCommandType() == Command.OK) {
      // Empty input sends nothing and still returns without leaving the form.
      if (inputField.getString().length() > 0) {
        MobilePacket p;
        p = comm.newPacket();
        p.putString("消息类型", "聊天");
        p.putString("聊天内容", inputField.getString());
        p.send();
        addMessage(BattleState.messages[24] + inputField.getString());
        inputField.setString("");
      }
      return;
    }

    RedWarCanvas.showCanvas();
  }

}

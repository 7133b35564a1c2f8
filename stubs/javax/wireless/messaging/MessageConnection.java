/*
 * Stand-in for javax.wireless.messaging.MessageConnection of the Wireless Messaging API
 * (JSR-120). Written from the callers only: AccountForm.sendSms calls newMessage("text"), send
 * and close (close comes from javax.microedition.io.Connection).
 */
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}

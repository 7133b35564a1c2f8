/*
 * Stand-in for a handset's sms:// connection (the JSR-120 message connection the device
 * provides), so that AccountForm's SMS recharge runs in MicroEmulator. MicroEmulator 2.0.4
 * opens a URL "P://..." through the class org.microemu.cldc.P.Connection (ConnectorImpl), and
 * calls openConnection on it when it implements ConnectionImplementation.
 *
 * Nothing is transmitted. Each sent text message is recorded as "address: text" in SENT (the
 * address as opened, e.g. "sms://106000001") and printed on System.out, so a test can read what
 * was sent.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

    /** Every message sent so far, oldest first, as "address: text". */
    public static final List<String> SENT = Collections.synchronizedList(new ArrayList<String>());

    private String address;

    private boolean closed;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("unsupported message type: " + type);
        }
        return new Text();
    }

    public void send(Message msg) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        String entry = address + ": " + ((Text) msg).payload;
        SENT.add(entry);
        System.out.println("SMS sent " + entry);
    }

    public void close() throws IOException {
        closed = true;
    }

    private static final class Text implements TextMessage {
        private String payload;

        public void setPayloadText(String data) {
            payload = data;
        }
    }
}

/*
 * Runs the client side of a length-framed binary socket protocol on MIDP. connect opens the stream
 * connection, and run, on its own thread, loops writing one queued MobilePacket from
 * MobileCommunicator.outbox (or a heartbeat when the queue is empty) and then blocking to read one
 * server message, which it dispatches to MNGMIDlet callbacks or back onto the MobileCommunicator
 * queue. A watchdog inside run stops the network after 60 seconds without a completed round, and
 * every read or write error also ends in stopNet. An optional room handler, held statically, sees
 * every outgoing packet and incoming type first. Static helpers fetch a server list and pick one
 * entry at random.
 */
package com.si.mng.communication.mobile;

import com.si.mng.framework.GameLogic;
import com.si.mng.framework.MNGMIDlet;
import com.si.mng.framework.ui.PlatformCanvas;
import com.si.mng.frontend.UserInfo;
import com.si.mng.lobby.LobbyHelper;
import com.si.mng.lobby.MNGNews;
import com.si.mng.room.communication.RoomMessageHandler;
import com.si.mng.systemservices.rcforgmae.MNGPassport;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Extends Thread so that start() runs the send/receive loop in run(). The loop does IO only while
 * MNGMIDlet.startNet is true, and only a successful connect sets that flag.
 */
public final class MobileSocketClient extends Thread {
    /**
     * Opened by connect and closed by stopNet; it stays null until connect succeeds, which is why
     * stopNet checks it before closing.
     */
    private StreamConnection connection = null;

    /**
     * Both streams are created together in connect and the same objects are handed to the room
     * handler, so the room module and this class share one byte stream: bytes either side reads or
     * writes move the position for the other.
     */
    private DataInputStream inputStream = null;

    private DataOutputStream outputStream = null;

    /**
     * Wall-clock time at which the run loop last finished a send-and-read round. It stays -1 until
     * the first round, which keeps the watchdog from timing out a connection that never got going.
     */
    private long lastActiveTime = -1;

    /**
     * Condition of the run loop; cleared by stopNet, by a failed connect and by every read or
     * write error.
     */
    private boolean alive = true;

    /**
     * Condition of the watchdog thread started in run; only stopNet and the watchdog itself clear
     * it.
     */
    private boolean running = true;

    /**
     * Snapshot of lastActiveTime taken by the watchdog on each 6-second tick; stopNet resets it to
     * -1.
     */
    private long lastPingTime = -1;

    /**
     * Last host passed to connect, kept statically so it outlives this instance.
     */
    private static String serverHost = "";

    private static int serverPort = 0;

    /**
     * Field delimiter of the text format used by id-61 packets. splitString assumes it is one
     * character long, because it moves exactly one character past each match.
     */
    private static String separator = "|";

    /**
     * Created by the constructor only when MNGMIDlet.includeRoom is set, and left null if loading
     * fails; every room hook below is skipped while it is null. Because it is static, each new
     * client replaces the handler that getRoomCommunicator returns.
     */
    private static RoomMessageHandler roomCommunicator = null;

    /**
     * Only prepares the optional room handler; no connection is made until connect is called.
     */
    public MobileSocketClient() {
        super();

        if (MNGMIDlet.includeRoom) {
            try {
                // the room module is optional and loaded by name
                roomCommunicator = (RoomMessageHandler)Class.forName("com.si.mng.room.communication.RoomMessageHandler").newInstance();
            } catch (Exception e) {
                // A load failure is only printed, so the client carries on without room support.
                e.printStackTrace();
            }
        }
    }

    /**
     * Shuts the network down from any thread. Clearing alive ends the run loop after its current
     * step, clearing running ends the watchdog at its next tick, and clearing MNGMIDlet.startNet
     * makes the loop skip IO. The broken-network notice is sent before the close, and each call
     * sends one, so a call from the watchdog and another from an IO error path produce two
     * notices.
     */
    public final void stopNet() {
        alive = false;
        running = false;
        lastPingTime = -1;
        // While a game is joined the notice travels through MobileCommunicator as a type-11
        // packet; otherwise MNGMIDlet.onNetBroken is called directly.
        sendNetBrokenMessage();
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception ex) {
            // A failed close still leaves the client stopped, because the flags were cleared
            // above.
            alive = false;
            ex.printStackTrace();
        }

        // Cleared after the close, so the run loop, if it is still awake, skips IO rather than
        // using the closed connection.
        MNGMIDlet.startNet = false;

        System.out.println("stopNet!!!!!!!!");
    }

    /**
     * Blocks the caller while the socket opens, then keeps both data streams. Only when both
     * streams are open does it share them with the room handler and set MNGMIDlet.startNet, the
     * flag the run loop waits for.
     */
    public final void connect(String host, int port) {

        serverHost = host;
        serverPort = port;
        System.out.println(serverHost);
        System.out.println(serverPort);

        // Start time for the connection-setup duration printed below.
        long ii = System.currentTimeMillis();
        try {
            connection =
                (StreamConnection)Connector.open("socket://" + serverHost + ":" +
                                                 serverPort);

            // The output stream is opened first; if opening the input stream then fails, the catch
            // below treats the whole connection as failed.
            outputStream = connection.openDataOutputStream();

            // open the input stream
            inputStream = connection.openDataInputStream();
        } catch (IOException e) {
            // A failed connect also ends the run loop if it is already running, since alive is the
            // loop condition.
            alive = false;
            e.printStackTrace();
            MNGMIDlet.onNetBroken();
            // Without streams the network is not started, so the worker sends and reads nothing.
            return;
        }

        long iii = System.currentTimeMillis() - ii;
        System.out.println("start net time: " + iii);

        // The streams are handed over before startNet is set, so the room handler holds them
        // before the run loop's first read or write reaches its hooks.
        if (roomCommunicator != null) {
            roomCommunicator.setStreams(inputStream, outputStream);
        }

        MNGMIDlet.startNet = true;
    }

    /**
     * Opens a short-lived second connection to the chosen server, asks it for a type-900 list for
     * MNGMIDlet.gameID, turns each entry into a UserInfo and passes the list to
     * MNGMIDlet.getGameArea. A failure anywhere, including a reply that ends early, is reported
     * through MNGMIDlet.onNetBroken.
     */
    private static void connectToFrontend(String ip, int port) {
        StreamConnection s_conn = null;
        DataInputStream s_in = null;
        DataOutputStream s_out = null;

        System.out.println("connect to frontend: " + ip + ":" + port);

        try {
            s_conn = (StreamConnection)Connector.open("socket://" + ip + ":" +
                    port);

            s_out = s_conn.openDataOutputStream();
            // open the input stream
            s_in = s_conn.openDataInputStream();

            // Request frame: the length 12 covers the 4-byte type plus the 8-byte game id that
            // follow, the same layout as type 900 in sendPendingMessage.
            s_out.writeInt(12);

            s_out.writeInt(900);

            s_out.writeLong(MNGMIDlet.gameID);

            s_out.flush();

            // The first int of the reply is read and discarded; the entry count follows it.
            s_in.readInt();

            int size = s_in.readInt();
            Vector gl = new Vector();
            for (int i = 0; i < size; i++) {
                UserInfo u;
                // Each entry is an address as a char count and UTF-16 chars, a port int, a count
                // int, and a description as a char count and chars. The reads must keep exactly
                // this order, since nothing marks where one entry ends.
                int len = s_in.readInt();
                StringBuffer str = new StringBuffer();
                for (int j = 0; j < len; j++) {
                    str.append(s_in.readChar());
                }
                int p = s_in.readInt();
                int l = s_in.readInt();

                int len2 = s_in.readInt();
                StringBuffer str2 = new StringBuffer();
                for (int j = 0; j < len2; j++) {
                    str2.append(s_in.readChar());
                }
                System.out.println("ip: " + str);
                System.out.println("port: " + p);
                System.out.println("des: " + str2);
                u = new UserInfo();
                // The description, not the address, becomes UserInfo.name.
                u.name = str2.toString();
                u.address = str.toString();
                u.port = p;
                u.count = l;

                gl.addElement(u);
            }

            // Called only after every entry has been read; a count of 0 passes an empty Vector.
            MNGMIDlet.getGameArea(gl);

            s_conn.close();
        } catch (Exception e) {
            e.printStackTrace();
            MNGMIDlet.onNetBroken();
        }
    }

    /**
     * Reports a lost connection to whichever side is active: a joined game receives it as a
     * type-11 packet through MobileCommunicator, otherwise MNGMIDlet.onNetBroken runs.
     */
    private static void sendNetBrokenMessage() {
        MobilePacket request = new MobilePacket(61);
        request.setType(11);
        if (MNGMIDlet.joinGame) {
            MobileCommunicator.enqueue(request);
            System.out.println("create net broken message!!");
        } else {
            MNGMIDlet.onNetBroken();
        }
    }

    /**
     * Turns text in the encodeMessage format back into a packet by taking splitString's fields in
     * pairs: even positions are keys and odd positions their values. Example: "|1|42|120|hi" gives
     * "1" mapped to "42" and "120" mapped to "hi". An odd number of fields makes elementAt throw,
     * and handleIncoming's catch turns that into a disconnect. The packet is created with id 61
     * and the caller sets its type.
     */
    private static MobilePacket parseMessage(String message) {
        Vector arr = splitString(message, separator);
        MobilePacket request = new MobilePacket(61);

        for (int i = 0; i < arr.size(); i = i + 2) {
            String key = arr.elementAt(i).toString();
            String value = arr.elementAt(i + 1).toString();
            request.putString(key, value);
        }
        return request;
    }

    /**
     * Flattens a packet into key/value text in which each field is preceded by the separator. For
     * example, "1"="42" and "120"="hi" become "|1|42|120|hi", and an empty packet gives "". Values
     * and keys are walked in two parallel enumerations, so the result depends on both visiting
     * entries in the same order. Keys and values must not contain the separator, or the pairing
     * breaks when the text is split. A non-String entry throws ClassCastException, which is
     * printed, and the text built so far is returned.
     */
    private static synchronized String encodeMessage(MobilePacket values) {
        String msg = "";
        try {
            Enumeration enumValue = values.elements();
            Enumeration enumKey = values.keys();

            while (enumKey.hasMoreElements()) {
                String key = (String)enumKey.nextElement();
                String value = (String)enumValue.nextElement();

                msg = msg + separator + key + separator + value;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * Runs the IO loop on this thread and starts a separate watchdog thread. Every 200 ms, while
     * MNGMIDlet.startNet is true, it writes exactly one frame (the next queued packet, or a
     * heartbeat if none is queued) and then reads exactly one incoming message. The read blocks
     * until the server sends something, so the loop is paced by server traffic. lastActiveTime is
     * stamped after handleIncoming returns, whether or not the read succeeded.
     */
    public final void run() {
        // Set on entry, so a failed connect that happened before this thread started does not end
        // the loop; the loop then idles until startNet becomes true.
        alive = true;

        // Watchdog: every 6 seconds it copies lastActiveTime and stops the network once more than
        // 60 000 ms have passed since the last completed round. Example: a round that ended at 100
        // 000 ms and a tick at 161 000 ms give 61 000 > 60 000, so stopNet is called. The -1 check
        // keeps it idle until the first round completes. It shares running, lastActiveTime and
        // lastPingTime with the main loop through plain fields.
        Thread t = new Thread() {
            public void run() {
                while (running) {
                    lastPingTime = lastActiveTime;

                    if ((System.currentTimeMillis() - lastPingTime) > 60000 &&
                        lastPingTime != -1) {
                        System.out.println(
                            "!!!!!!!!!!clear time out channel!!!!!!!!!");
                        // Cleared before stopNet, so this thread leaves its loop after the sleep
                        // below.
                        running = false;
                        stopNet();
                    }

                    try {
                        sleep(6000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        t.start();

        while (alive) {
            try {
                // The sleep runs on every pass, including while startNet is false, so an
                // unconnected client polls the flag every 200 ms instead of spinning.
                sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (MNGMIDlet.startNet) {
                // One packet per round: a backlog in outbox drains at one frame per send-and-read
                // cycle.
                if (!MobileCommunicator.outbox.isEmpty()) {
                    GameLogic.canBeginIO(this);
                    sendPendingMessage();
                } else { // keep alive
                    GameLogic.canBeginIO(this);
                    sendHeartbeat();
                }

                // finishIO closes the write step, and the blocking read below gets its own
                // canBeginIO/finishIO pair.
                GameLogic.finishIO();
                // blocking read
                GameLogic.canBeginIO(this);
                // Blocks in readInt until the server sends a message. While it waits,
                // lastActiveTime is not refreshed, so silence longer than 60 s trips the watchdog.
                handleIncoming();
                GameLogic.finishIO();

                lastActiveTime = System.currentTimeMillis();
            }
        }
    }

    /*
     * send heartbeat
     */
    private void sendHeartbeat() {
        // A heartbeat is the smallest frame: a length of 4 that covers only the type int, then
        // type 0 with no payload.
        try {
            outputStream.writeInt(4);
            outputStream.writeInt(0);
            outputStream.flush();

        } catch (IOException e) {
            System.out.println("write empty error");
            // A failed heartbeat write takes the same stop path as any other write error.
            alive = false;
            stopNet();
            e.printStackTrace();

        }
    }

    /**
     * Takes the next packet from MobileCommunicator.outbox and writes it as one frame: an int
     * length, the int type taken from the packet id, then type-specific fields read from the
     * packet's string entries. The length counts the type int and the payload but not itself, and
     * writeChars emits 2 bytes per char, hence the length()*2 terms. Ids with no branch write
     * nothing and reach only the flush.
     */
    private void sendPendingMessage() {
        // run calls this only after seeing outbox non-empty.
        MobilePacket request = MobileCommunicator.outbox.pollPacket();
        int transType = request.getId();

        try {
            if (roomCommunicator != null) {
                // The room handler is offered every outgoing packet before the built-in encoding,
                // and the built-in branch still runs afterwards for the same id.
                roomCommunicator.writeMessage(transType, request);
            }

            if (transType == 1) {
                // Length 4: the frame is just the type int.
                int requestLen = 4;

                outputStream.writeInt(requestLen);
                outputStream.writeInt(transType);

            } else if (transType == 2) {
                String userName = request.getString("3");
                String password = request.getString("2");
                String nickName = request.getString("4");
                int level = Integer.parseInt(request.getString("5"));
                int gender = Integer.parseInt(request.getString("6"));
                String Uin = request.getString("800");

                System.out.println("REGISTER the Uin is:" + Uin);

                // The 8 covers the type int and the user-name length prefix. Each further string
                // adds 4 for its prefix plus 2 per char, and level and gender add 4 each. Example:
                // user "bob", password "pw12", nick "Bo" and Uin "u1" give 8+6+4+8+4+4+4+4+4+4 =
                // 50 bytes after the length field.
                int requestLen = 8 + userName.length() * 2 + 4 +
                    password.length() * 2 + 4 + nickName.length() * 2 + 4 + 4 +
                    4 + Uin.length() * 2;

                outputStream.writeInt(requestLen);
                outputStream.writeInt(2);
                outputStream.writeInt(userName.length());
                outputStream.writeChars(userName);
                outputStream.writeInt(password.length());
                outputStream.writeChars(password);
                outputStream.writeInt(nickName.length());
                outputStream.writeChars(nickName);
                outputStream.writeInt(level);
                outputStream.writeInt(gender);
                outputStream.writeInt(Uin.length());
                // Writing the Uin one char at a time produces the same bytes writeChars would.
                for (int j = 0; j < Uin.length(); j++) {
                    outputStream.writeChar(Uin.charAt(j));
                }

            } else if (transType == 10) {
                long passport_ID = Long.parseLong(request.getString("37"));
                long channelID = Long.parseLong(request.getString("1"));
                String nickName = request.getString("3");
                String Uin = request.getString("800");
                System.out.println("LOGIN_BY_ID the Uin is:" + Uin);

                // The 16 is the type, the 8-byte channel id and the nickname prefix; the 8 is the
                // passport id and the 4 the Uin prefix. A 2-char nickname and a 2-char Uin give
                // 16+4+8+4+4 = 36.
                int requestLen = 16 + nickName.length() * 2 + 8 + 4 +
                    Uin.length() * 2;

                outputStream.writeInt(requestLen);
                outputStream.writeInt(10);
                outputStream.writeLong(channelID);
                outputStream.writeInt(nickName.length());
                outputStream.writeChars(nickName);
                outputStream.writeLong(passport_ID);
                outputStream.writeInt(Uin.length());
                for (int j = 0; j < Uin.length(); j++) {
                    outputStream.writeChar(Uin.charAt(j));
                }

            } else if (transType == 11) {
                long passport_ID = Long.parseLong(request.getString("37"));
                String nickName = request.getString("2");
                String password = request.getString("3");
                String Uin = request.getString("800");

                // Here 16 counts the type, the nickname prefix and the 8-byte passport id, even
                // though the id is written after both strings; only the total has to agree with
                // the bytes written.
                int requestLen = 16 + password.length() * 2 + 4 +
                    nickName.length() * 2 + 4 + Uin.length() * 2;

                outputStream.writeInt(requestLen);
                outputStream.writeInt(11);
                outputStream.writeInt(nickName.length());
                outputStream.writeChars(nickName);
                outputStream.writeInt(password.length());
                outputStream.writeChars(password);

                outputStream.writeLong(passport_ID);
                outputStream.writeInt(Uin.length());
                for (int j = 0; j < Uin.length(); j++) {
                    outputStream.writeChar(Uin.charAt(j));
                }
            } else if (transType == 12) {
                long passport_ID = Long.parseLong(request.getString("37"));
                String Uin = request.getString("800");

                // The 16 is the type, the Uin prefix and the passport id, and the 4 is the
                // PlatformCanvas.mobileType prefix.
                int requestLen = 16 + Uin.length() * 2 + 4 +
                    PlatformCanvas.mobileType.length() * 2;

                outputStream.writeInt(requestLen);
                outputStream.writeInt(12);
                outputStream.writeInt(Uin.length());
                for (int j = 0; j < Uin.length(); j++) {
                    outputStream.writeChar(Uin.charAt(j));
                }
                outputStream.writeLong(passport_ID);
                outputStream.writeInt(PlatformCanvas.mobileType.length());
                for (int k = 0; k < PlatformCanvas.mobileType.length(); k++) {
                    outputStream.writeChar(PlatformCanvas.mobileType.charAt(k));
                }
                System.out.println("gameID is:" + passport_ID);
            } else if (transType == 71) {
                int requestLen = 4;

                outputStream.writeInt(requestLen);
                outputStream.writeInt(71);
            } else if (transType == 73) {
                int requestLen = 4;

                outputStream.writeInt(requestLen);
                outputStream.writeInt(73);
            } else if (transType == 61) { // 发送通用数据包到服务器
                // Generic packets travel as text: encodeMessage flattens every entry and the
                // result is sent as one counted char string, so the length is 8 (type plus
                // char-count prefix) plus 2 per char. Example: "|1|42" has 5 chars, giving 18.
                String value = encodeMessage(request);
                int requestLen = 8 + value.length() * 2;

                outputStream.writeInt(requestLen);
                outputStream.writeInt(61);
                outputStream.writeInt(value.length());
                outputStream.writeChars(value);
            } else if (transType == 13) {
                outputStream.writeInt(4);
                outputStream.writeInt(13);
            } else if (transType == 124) {
                // Chat to an account id: 16 is the type, the 8-byte id from key "1" and the prefix
                // of the content string.
                long passport_ID = Long.parseLong(request.getString("1"));
                String chat_content = request.getString("120");

                int requestLen = 16 + chat_content.length() * 2;

                outputStream.writeInt(requestLen);
                outputStream.writeInt(124);
                outputStream.writeLong(passport_ID);
                outputStream.writeInt(chat_content.length());
                outputStream.writeChars(chat_content);

            } else if (transType == 125) {
                String nickname = request.getString("2");
                String chat_content = request.getString("120");

                // Chat addressed by nickname instead of id, using the same counted-string layout
                // for both strings.
                int requestLen = 8 + nickname.length() * 2 + 4 +
                    chat_content.length() * 2;

                outputStream.writeInt(requestLen);
                outputStream.writeInt(125);
                outputStream.writeInt(nickname.length());
                outputStream.writeChars(nickname);
                outputStream.writeInt(chat_content.length());
                outputStream.writeChars(chat_content);
            } else if (transType == 120) {
                int requestLen = 4;
                outputStream.writeInt(requestLen);
                outputStream.writeInt(120);
            } else if (transType == 144) {
                // Key "130" is parsed to an int and sent as the only payload field, giving 8 bytes
                // together with the type.
                int NewMessageType = Integer.parseInt(request.getString("130"));
                int requestLen = 4 + 4;

                outputStream.writeInt(requestLen);
                outputStream.writeInt(144);
                outputStream.writeInt(NewMessageType);
            } else if (transType == 126) {
                long passport_ID = Long.parseLong(request.getString("1"));
                int requestLen = 4 + 8;

                outputStream.writeInt(requestLen);
                outputStream.writeInt(126);
                outputStream.writeLong(passport_ID);
            } else if (transType == 127) {
                // Types 127 and 129 send a counted nickname where 126 and 128 send the id from key
                // "1"; the reply handlers treat each pair alike.
                String friendNickname = request.getString("2");
                int requestLen = 4 + 4 + friendNickname.length() * 2;

                outputStream.writeInt(requestLen);
                outputStream.writeInt(127);
                outputStream.writeInt(friendNickname.length());
                outputStream.writeChars(friendNickname);
            } else if (transType == 128) {
                long passport_ID = Long.parseLong(request.getString("1"));
                int requestLen = 4 + 8;

                outputStream.writeInt(requestLen);
                outputStream.writeInt(128);
                outputStream.writeLong(passport_ID);
            } else if (transType == 129) {
                String friendNickname = request.getString("2");
                int requestLen = 4 + 4 + friendNickname.length() * 2;

                outputStream.writeInt(requestLen);
                outputStream.writeInt(129);
                outputStream.writeInt(friendNickname.length());
                outputStream.writeChars(friendNickname);
            } else if (transType == 81) {
                // Keys "3_o" and "3_n" supply the two strings, each sent as a counted char string
                // in that order.
                String oldpassword = request.getString("3_o");
                String newpassword = request.getString("3_n");
                int requestLen = 4 + 4 + oldpassword.length() * 2 + 4 +
                    newpassword.length() * 2;

                outputStream.writeInt(requestLen);
                outputStream.writeInt(81);
                outputStream.writeInt(oldpassword.length());
                outputStream.writeChars(oldpassword);
                outputStream.writeInt(newpassword.length());
                outputStream.writeChars(newpassword);
            } else if (transType == 82) {
                // "5" is the gender and "6" the head index, which passport.avatarIndex holds.
                int gender = Integer.parseInt(request.getString("5"));
                int head = Integer.parseInt(request.getString("6"));
                int requestLen = 4 + 4 + 4;

                outputStream.writeInt(requestLen);
                outputStream.writeInt(82);
                outputStream.writeInt(gender);
                outputStream.writeInt(head);

                // The local passport takes the new head index as soon as the frame is written,
                // before the server's type-82 reply arrives, so a 202 reply leaves the new index
                // in place locally.
                MNGPassport pa = MNGMIDlet.getMyPassport();
                pa.avatarIndex = head;
                MNGMIDlet.setMyPassport(pa);
            } else if (transType == 21) {
                // The 4+4+8+8+8 covers the type, the mobileType prefix and three longs: key "1",
                // key "37" and MNGMIDlet.PromotionChannelID.
                int requestLen = 4 + 4 + 8 + 8 + 8 + PlatformCanvas.mobileType.length() * 2;

                outputStream.writeInt(requestLen);
                outputStream.writeInt(21);
                outputStream.writeLong(Long.parseLong(request.getString("1")));
                outputStream.writeLong(Long.parseLong(request.getString("37")));
                // Converting through a string means a non-numeric PromotionChannelID throws
                // NumberFormatException and ends in stopNet.
                outputStream.writeLong(Long.parseLong(MNGMIDlet.PromotionChannelID + ""));
                outputStream.writeInt(PlatformCanvas.mobileType.length());
                outputStream.writeChars(PlatformCanvas.mobileType);
            } else if (transType == 80) {
                long passport_ID = Long.parseLong(request.getString("1"));
                String savekey = request.getString("2");
                // The key from "2" is optional. When present it is counted and sent with its
                // length; when null the length slot carries -1 and no chars follow, which the base
                // of 16 already covers.
                int requestLen = 4 + 4;
                requestLen += 8;

                if (savekey != null) {
                    requestLen += savekey.length() * 2;
                }

                outputStream.writeInt(requestLen);
                outputStream.writeInt(80);
                outputStream.writeLong(passport_ID);

                if (savekey != null) {
                    outputStream.writeInt(savekey.length());
                    outputStream.writeChars(savekey);
                } else {
                    outputStream.writeInt(-1);
                }

            } else if (transType == 83) {
                // Sends the value of key "800" as a counted string, written one char at a time.
                String savekey = request.getString("800");
                int requestLen = 4 + 4 + savekey.length() * 2;

                outputStream.writeInt(requestLen);
                outputStream.writeInt(83);
                outputStream.writeInt(savekey.length());
                for (int j = 0; j < savekey.length(); j++) {
                    outputStream.writeChar(savekey.charAt(j));
                }
            } else if (transType == 95) {
                // getString("36") is looked up several times, so the entry must not change between
                // computing the length and writing it.
                int requestLen = 4 + 8 + 8 + 4 + request.getString("36").length() * 2;

                outputStream.writeInt(requestLen);
                outputStream.writeInt(95);
                outputStream.writeLong(Long.parseLong(request.getString("32")));
                outputStream.writeLong(Long.parseLong(request.getString("35")));
                outputStream.writeInt(request.getString("36").length());
                outputStream.writeChars(request.getString("36"));
            } else if (transType == 97) {
                int requestLen = 8 + request.getString("102").length() * 2 + 4 +
                    request.getString("103").length() * 2;

                outputStream.writeInt(requestLen);
                outputStream.writeInt(97);
                outputStream.writeInt(request.getString("102").length());
                outputStream.writeChars(request.getString("102"));
                outputStream.writeInt(request.getString("103").length());
                outputStream.writeChars(request.getString("103"));
            } else if (transType == 94) {
                int requestLen = 4 + 8;
                outputStream.writeInt(requestLen);
                outputStream.writeInt(94);
                outputStream.writeLong(Long.parseLong(request.getString("31")));
            } else if (transType == 98) {
                int requestLen = 4 + 8;

                outputStream.writeInt(requestLen);
                outputStream.writeInt(98);
                outputStream.writeLong(Long.parseLong(request.getString("101")));
            } else if (transType == 99) {
                long listId = Long.parseLong(request.getString("33"));
                int itemCount = Integer.parseInt(request.getString("35"));

                // Each item is four longs from keys suffixed with its index, for item 0
                // "ItemID_1_0", "ItemID_2_0", "count_1_0" and "count_2_0". The count from key "35"
                // sets how many are read, so every index below it must be present.
                outputStream.writeInt(20 + 4 * itemCount * 8);
                outputStream.writeInt(99);
                outputStream.writeLong(listId);
                outputStream.writeInt(itemCount);
                for (int i = 0; i < itemCount; i++) {
                    outputStream.writeLong(Long.parseLong(request.getString("ItemID_1_" + i)));
                    outputStream.writeLong(Long.parseLong(request.getString("ItemID_2_" + i)));
                    outputStream.writeLong(Long.parseLong(request.getString("count_1_" + i)));
                    outputStream.writeLong(Long.parseLong(request.getString("count_2_" + i)));
                }
            } else if (transType == 100) {
                int requestLen = 4;

                outputStream.writeInt(requestLen);
                outputStream.writeInt(100);
            } else if (transType == 101) {
                int requestLen = 4;
                outputStream.writeInt(requestLen);
                outputStream.writeInt(101);
            } else if (transType == 90) {
                int requestLen = 4 + 8;

                outputStream.writeInt(requestLen);
                outputStream.writeInt(90);
                outputStream.writeLong(Long.parseLong(request.getString("31")));
            } else if (transType == 91) {
                int requestLen = 4;
                outputStream.writeInt(requestLen);
                outputStream.writeInt(91);
            } else if (transType == 105) {
                int requestLen = 4 + 8;
                outputStream.writeInt(requestLen);
                outputStream.writeInt(105);
                outputStream.writeLong(Long.parseLong(request.getString("80")));
            } else if (transType == 106) {
                int requestLen = 4 + 8;
                outputStream.writeInt(requestLen);
                outputStream.writeInt(106);
                outputStream.writeLong(Long.parseLong(request.getString("101")));
            } else if (transType == 109) {
                int requestLen = 4 + 8;
                outputStream.writeInt(requestLen);
                outputStream.writeInt(109);
                outputStream.writeLong(Long.parseLong(request.getString("101")));
            } else if (transType == 110) {
                String buyersDesc = request.getString("102");
                String merchandiseIdDesc = request.getString("103");
                int requestLen = 16 + buyersDesc.length() * 2 + 4 +
                    merchandiseIdDesc.length() * 2;

                outputStream.writeInt(requestLen);
                outputStream.writeInt(110);
                outputStream.writeLong(Long.parseLong(request.getString("33")));
                outputStream.writeInt(buyersDesc.length());
                outputStream.writeChars(buyersDesc);
                outputStream.writeInt(merchandiseIdDesc.length());
                outputStream.writeChars(merchandiseIdDesc);
            } else if (transType == 111) {
                long luckindexListLen = Long.parseLong(request.getString(
                    "35"));
                // The count from key "35" is sent as a long and each entry is a pair of longs from
                // "merchandiseID_i" and "count_i"; the length is computed in long arithmetic and
                // then cast to int.
                outputStream.writeInt((int) (20L + 16L * luckindexListLen));
                outputStream.writeInt(111);
                outputStream.writeLong(luckindexListLen);

                for (int i = 0; i < luckindexListLen; i++) {
                    outputStream.writeLong(Long.parseLong(request.getString(
                        "merchandiseID_" +
                        i)));
                    outputStream.writeLong(Long.parseLong(request.getString("count_" +
                        i)));
                }

            } else if (transType == 102) {
                int requestLen = 4 + 8 + 8;
                outputStream.writeInt(requestLen);
                outputStream.writeInt(102);
                outputStream.writeLong(Long.parseLong(request.getString("33")));
                outputStream.writeLong(Long.parseLong(request.getString("35")));
            } else if (transType == 92) {
                // Five longs in fixed order from keys "31", "101", "35", "83" and "84": 4 + 5×8 =
                // 44 bytes after the length.
                int requestLen = 4 + 8 + 8 + 8 + 8 + 8;

                outputStream.writeInt(requestLen);
                outputStream.writeInt(92);
                outputStream.writeLong(Long.parseLong(request.getString("31")));
                outputStream.writeLong(Long.parseLong(request.getString("101")));
                outputStream.writeLong(Long.parseLong(request.getString("35")));
                outputStream.writeLong(Long.parseLong(request.getString("83")));
                outputStream.writeLong(Long.parseLong(request.getString("84")));
            } else if (transType == 107) {
                int requestLen = 4;
                outputStream.writeInt(requestLen);
                outputStream.writeInt(107);
            } else if (transType == 108) {
                int requestLen = 4;
                outputStream.writeInt(requestLen);
                outputStream.writeInt(108);
            } else if (transType == 103) {
                long bonusAmount = Long.parseLong(request.getString("101"));
                long localShowID = Long.parseLong(request.getString("33"));
                String itemNamef = request.getString("102");
                String paramsString = request.getString("103");
                // The 24 is the type, two longs and the first string's prefix, and the 4 is the
                // second prefix.
                int requestLen = 24 + itemNamef.length() * 2 + 4 +
                    paramsString.length() * 2;
                outputStream.writeInt(requestLen);
                outputStream.writeInt(103);
                outputStream.writeLong(bonusAmount);
                outputStream.writeLong(localShowID);
                outputStream.writeInt(itemNamef.length());
                outputStream.writeChars(itemNamef);
                outputStream.writeInt(paramsString.length());
                outputStream.writeChars(paramsString);
            } else if (transType == 104) {
                // The base of 16 is the type, the list id and the attribute count; each attribute
                // adds its 4-byte prefix and 2 bytes per char. Example: attributes "ab" and "c"
                // add 8 and 6.
                int requestLen = 16;
                long listId = Long.parseLong(request.getString("31"));
                int attributeCount = Integer.parseInt(request.getString("35"));

                for (int x = 0; x < attributeCount; x++) {
                    requestLen += 4 + request.getString("attribute_" + x).length() *
                        2;
                }

                String suffix = request.getString("38");
                String firstText = request.getString("36");
                long firstValue = Long.parseLong(request.getString("52"));
                long secondValue = Long.parseLong(request.getString("32"));
                String secondText = request.getString("34");
                long thirdValue = Long.parseLong(request.getString("33"));

                // the "38" characters are written without a length prefix and are not counted
                int totalLen = requestLen + 8 + 4 + firstText.length() * 2 + 8 + 8 +
                    4 + secondText.length() * 2 + 8;

                outputStream.writeInt(totalLen);
                outputStream.writeInt(104);

                outputStream.writeLong(listId);

                outputStream.writeInt(attributeCount);
                // Attributes are written in index order under the same keys the length loop
                // summed, so the two loops must stay in step.
                for (int l = 0; l < attributeCount; l++) {

                    outputStream.writeInt(request.getString("attribute_" + l).
                                          length());
                    outputStream.writeChars(request.getString("attribute_" + l));
                }
                outputStream.writeChars(suffix);
                outputStream.writeInt(firstText.length());
                outputStream.writeChars(firstText);
                outputStream.writeLong(firstValue);
                outputStream.writeLong(secondValue);
                outputStream.writeInt(secondText.length());
                outputStream.writeChars(secondText);
                outputStream.writeLong(thirdValue);
            } else if (transType == 134) {
                // A single counted string from key "120"; 8 is the type plus the prefix. Type 135
                // uses the same layout.
                String id_card_num = request.getString("120");
                int requestLen = 8 + id_card_num.length() * 2;

                outputStream.writeInt(requestLen);
                outputStream.writeInt(134);
                outputStream.writeInt(id_card_num.length());
                outputStream.writeChars(id_card_num);
            } else if (transType == 135) {
                String psd = request.getString("120");
                int requestLen = 8 + psd.length() * 2;

                outputStream.writeInt(requestLen);
                outputStream.writeInt(135);
                outputStream.writeInt(psd.length());
                outputStream.writeChars(psd);
            } else if (transType == 200) {
                // Sends a counted key name; the incoming type-200 branch reads a key name followed
                // by a byte block.
                String keyName = request.getString("301");
                int requestLen = 8 + keyName.length() * 2;

                outputStream.writeInt(requestLen);
                outputStream.writeInt(200);
                outputStream.writeInt(keyName.length());
                outputStream.writeChars(keyName);
            } else if (transType == 300) {
                outputStream.writeInt(4);
                outputStream.writeInt(300);
            } else if (transType == 500) {
                // Sends MNGMIDlet.gameID, then three counted strings from keys "600", "601" and
                // "602"; 16 is the type, the game id and the first prefix.
                String default_room = request.getString("600");
                String org_uuid = request.getString("601");
                String org_channel_name = request.getString("602");

                int requestLen = 16 + default_room.length() * 2 + 4 +
                    org_uuid.length() * 2 + 4 + org_channel_name.length() * 2;
                outputStream.writeInt(requestLen);
                outputStream.writeInt(500);
                outputStream.writeLong(MNGMIDlet.gameID);
                outputStream.writeInt(default_room.length());
                outputStream.writeChars(default_room);
                outputStream.writeInt(org_uuid.length());
                outputStream.writeChars(org_uuid);
                outputStream.writeInt(org_channel_name.length());
                outputStream.writeChars(org_channel_name);
            } else if (transType == 800) {
                // Two ints parsed from keys "401" and "402".
                int requestLen = 4 + 4 + 4;
                outputStream.writeInt(requestLen);
                outputStream.writeInt(800);
                outputStream.writeInt(Integer.parseInt(request.getString("401")));
                outputStream.writeInt(Integer.parseInt(request.getString("402")));

            } else if (transType == 900) {
                // Same layout as the request connectToFrontend sends on its own socket, but the
                // long here comes from key "37".
                int requestLen = 4 + 8;
                outputStream.writeInt(requestLen);
                outputStream.writeInt(900);
                outputStream.writeLong(Long.parseLong(request.getString("37")));
            } else if (transType == 1000) {
                int requestLen = 4 + 8;
                outputStream.writeInt(requestLen);
                outputStream.writeInt(1000);
                outputStream.writeLong(Long.parseLong(request.getString("1")));
                System.out.println("send out reconnect msg!1");
            }

            // One flush per frame, so each packet goes out whole before run starts the blocking
            // read.
            outputStream.flush();
        } catch (Exception e) {
            // Also reached through NumberFormatException or NullPointerException from a bad or
            // missing packet entry, so a malformed packet disconnects the client.
            System.out.println("write error");

            alive = false;
            stopNet();
            e.printStackTrace();
        }
    }

    /**
     * Reads one server message: an int type with no length in front, then fields whose layout
     * depends on the type. Because nothing frames a message, each branch must read every field the
     * server sends for its type, including ones it throws away, or the next call starts in the
     * middle of a message. This is why many readInt/readLong results and new Date(...) values are
     * discarded. Results go to MNGMIDlet callbacks or, as id-61 packets with a type code, to
     * MobileCommunicator.
     */
    private void handleIncoming() {
        try {
            int transType = inputStream.readInt();

            if (roomCommunicator != null) {
                // The room handler sees every type before the branches below; any bytes it
                // consumes are gone for the reads that follow.
                roomCommunicator.handleMessage(transType);
            }

            // On result 1 the server sends a full passport: avatar index, user name, nickname,
            // account id, password string and gender, which is read as an int and narrowed to
            // byte.
            if (transType == 1) {
                int result = inputStream.readInt();
                if (result == 1) {

                    MNGPassport passport = new MNGPassport();
                    passport.avatarIndex = inputStream.readInt();

                    int nicknamelen = 0;

                    // A length of -1 marks a null user name with no chars following; 0 gives an
                    // empty string.
                    int userNameLen = inputStream.readInt();
                    if (userNameLen != -1) {
                        passport.userName = "";
                        for (int i = 0; i < userNameLen; i++) {
                            passport.userName = passport.userName +
                                inputStream.readChar();
                        }
                    } else {
                        passport.userName = null;
                    }

                    // The count read into passLen sizes the nickname string.
                    int passLen = inputStream.readInt();
                    passport.nickname = "";
                    for (int i = 0; i < passLen; i++) {
                        passport.nickname = passport.nickname +
                            inputStream.readChar();
                    }
                    passport.accountId = inputStream.readLong();
                    nicknamelen = inputStream.readInt();
                    passport.password = "";
                    for (int i = 0; i < nicknamelen; i++) {
                        passport.password = passport.password +
                            inputStream.readChar();
                    }

                    passport.gender = (byte) inputStream.readInt();

                    MNGMIDlet.setMyPassport(passport);
                    MNGMIDlet.register_OK();

                }

                else if (result != 1) { // register fail
                    MNGMIDlet.register_fail(result);

                }

            } else if (transType == 2) {
                // Result 1 carries the new account id, which is stored into the existing passport.
                // Results 4 and 21 fail with no further fields, and result 2 is followed by a
                // counted nickname passed to register_fail_namerepeated. Other results read
                // nothing more and call nothing.
                int result = inputStream.readInt();
                if (result == 1) {
                    long newId = inputStream.readLong();
                    MNGPassport mp = MNGMIDlet.getMyPassport();
                    mp.accountId = newId;
                    MNGMIDlet.setMyPassport(mp);
                    MNGMIDlet.register_OK();
                } else if (result == 4) {
                    MNGMIDlet.register_fail(result);
                } else if (result == 21) {
                    MNGMIDlet.register_fail(result);
                } else if (result == 2) {

                    int repeatNickNameLen = inputStream.readInt();
                    String repeatedNickName = "";
                    for (int i = 0; i < repeatNickNameLen; i++) {
                        repeatedNickName = repeatedNickName +
                            inputStream.readChar();
                    }
                    MNGMIDlet.register_fail_namerepeated(result,
                        repeatedNickName);
                }

            } else if (transType == 10) {
                // Result 5 is success and carries the full login passport; the listed failure
                // codes carry no payload, and any other result is ignored without reading more.
                int result = inputStream.readInt();
                System.out.println("return type: " + result);
                if (result == 5) {

                    MNGPassport passport = new MNGPassport();

                    passport.avatarIndex = inputStream.readInt();
                    // The two time values are turned into Dates that are never kept, so these
                    // reads only keep the stream aligned; the -1 checks only skip building the
                    // Date.
                    long expireTime = inputStream.readLong();
                    if (expireTime != -1) {
                        new Date(expireTime);
                    }

                    long timeToNext = inputStream.readLong();
                    if (timeToNext != -1) {
                        new Date(timeToNext);
                    }

                    int nicknamelen = 0;
                    int userNameLen = inputStream.readInt();

                    passport.userName = "";
                    if (userNameLen != -1) {
                        for (int i = 0; i < userNameLen; i++) {
                            passport.userName = passport.userName +
                                inputStream.readChar();
                        }
                    } else {
                        passport.userName = null;
                    }

                    int passLen = inputStream.readInt();
                    passport.nickname = "";
                    for (int i = 0; i < passLen; i++) {
                        passport.nickname = passport.nickname +
                            inputStream.readChar();
                    }
                    // A long, an int and a long sit between the nickname and the account id; they
                    // are unused but must still be consumed.
                    inputStream.readLong();

                    inputStream.readInt();
                    inputStream.readLong();

                    passport.accountId = inputStream.readLong();

                    inputStream.readInt();
                    nicknamelen = inputStream.readInt();
                    passport.password = "";
                    for (int i = 0; i < nicknamelen; i++) {
                        passport.password = passport.password +
                            inputStream.readChar();

                    }
                    inputStream.readLong();
                    new Date(inputStream.readLong());

                    passport.gender = (byte) inputStream.readInt();

                    // loginTime and sessionId are the last two fields here; the type-80 and
                    // type-83 replies end with sessionId and have no loginTime.
                    passport.loginTime = new Date(inputStream.readLong());
                    passport.sessionId = inputStream.readLong();

                    MNGMIDlet.setMyPassport(passport);

                    MNGMIDlet.login_OK();
                } else if (result == 6 || result == 7 || result == 8 ||
                           result == 4 || result == 3 || result == 12 ||
                           result == 20) {
                    MNGMIDlet.login_fail(result);
                }
            } else if (transType == 11) {
                // Same success layout as type 10. Result 8 alone carries one extra long, passed to
                // login_fail_not_subscribe_game, while 3, 4, 6, 7 and 20 carry nothing.
                int result = inputStream.readInt();
                if (result == 5) {
                    MNGPassport passport = new MNGPassport();

                    passport.avatarIndex = inputStream.readInt();
                    long expireTime = inputStream.readLong();
                    if (expireTime != -1) {
                        new Date(expireTime);
                    }

                    long timeToNext = inputStream.readLong();
                    if (timeToNext != -1) {
                        new Date(timeToNext);
                    }

                    int nicknamelen = 0;
                    int userNameLen = inputStream.readInt();

                    passport.userName = "";
                    if (userNameLen != -1) {
                        for (int i = 0; i < userNameLen; i++) {
                            passport.userName = passport.userName +
                                inputStream.readChar();
                        }
                    } else {
                        passport.userName = null;
                    }

                    int passLen = inputStream.readInt();
                    passport.nickname = "";
                    for (int i = 0; i < passLen; i++) {
                        passport.nickname = passport.nickname +
                            inputStream.readChar();
                    }
                    inputStream.readLong();

                    inputStream.readInt();
                    inputStream.readLong();

                    passport.accountId = inputStream.readLong();

                    inputStream.readInt();
                    nicknamelen = inputStream.readInt();
                    passport.password = "";
                    for (int i = 0; i < nicknamelen; i++) {
                        passport.password = passport.password +
                            inputStream.readChar();

                    }
                    inputStream.readLong();
                    new Date(inputStream.readLong());

                    passport.gender = (byte) inputStream.readInt();

                    passport.loginTime = new Date(inputStream.readLong());
                    passport.sessionId = inputStream.readLong();

                    MNGMIDlet.setMyPassport(passport);

                    MNGMIDlet.login_OK();
                } else if (result == 6) {
                    MNGMIDlet.login_fail(result);
                } else if (result == 7) {
                    MNGMIDlet.login_fail(result);
                } else if (result == 8) {
                    long timeToNext = inputStream.readLong();
                    MNGMIDlet.login_fail_not_subscribe_game(timeToNext);
                } else if (result == 4) {
                    MNGMIDlet.login_fail(result);
                } else if (result == 3) {
                    MNGMIDlet.login_fail(result);
                }

                else if (result == 20) {
                    MNGMIDlet.login_fail(result);
                }
            } else if (transType == 12) {
                int result = inputStream.readInt();
                // Same success layout as type 10, but every result other than 5 goes to
                // login_fail.
                if (result == 5) {
                    MNGPassport passport = new MNGPassport();

                    passport.avatarIndex = inputStream.readInt();
                    long expireTime = inputStream.readLong();
                    if (expireTime != -1) {
                        new Date(expireTime);
                    }

                    long timeToNext = inputStream.readLong();
                    if (timeToNext != -1) {
                        new Date(timeToNext);
                    }

                    int nicknamelen = 0;
                    int userNameLen = inputStream.readInt();

                    passport.userName = "";
                    if (userNameLen != -1) {
                        for (int i = 0; i < userNameLen; i++) {
                            passport.userName = passport.userName +
                                inputStream.readChar();
                        }
                    } else {
                        passport.userName = null;
                    }

                    int passLen = inputStream.readInt();
                    passport.nickname = "";
                    for (int i = 0; i < passLen; i++) {
                        passport.nickname = passport.nickname +
                            inputStream.readChar();
                    }
                    inputStream.readLong();

                    inputStream.readInt();
                    inputStream.readLong();

                    passport.accountId = inputStream.readLong();

                    inputStream.readInt();
                    nicknamelen = inputStream.readInt();
                    passport.password = "";
                    for (int i = 0; i < nicknamelen; i++) {
                        passport.password = passport.password +
                            inputStream.readChar();

                    }
                    inputStream.readLong();
                    new Date(inputStream.readLong());

                    passport.gender = (byte) inputStream.readInt();

                    passport.loginTime = new Date(inputStream.readLong());
                    passport.sessionId = inputStream.readLong();

                    MNGMIDlet.setMyPassport(passport);

                    MNGMIDlet.login_OK();
                } else {
                    MNGMIDlet.login_fail(result);
                }
            } else if (transType == 61) {
                // A generic message arrives as one counted char string in the encodeMessage
                // format. It is parsed into key/value entries, marked type 0 and queued only while
                // a game is joined; otherwise it is read and dropped.
                int transLen = inputStream.readInt();
                StringBuffer value = new StringBuffer();
                for (int j = 0; j < transLen; j++) {
                    value = value.append(inputStream.readChar());
                }

                MobilePacket response = parseMessage(value.toString());
                response.setType(0);

                if (MNGMIDlet.joinGame) {
                    MobileCommunicator.enqueue(response);
                }

            } else if (transType == 13) {
                // Type 13 carries one int, which is read and dropped.
                inputStream.readInt();

            } else if (transType == 71) {
                MNGMIDlet.startGameLogic();
            } else if (transType == 73) {
                MNGMIDlet.switchBackOk();
            } else if (transType == 124) {
                // Chat by id carries the sender id, the sender nickname and the content. Outside a
                // game only the id and content reach chat_by_id; inside a game all three are
                // queued as a type-1 packet under keys "1", "120" and "2".
                long from_ID = inputStream.readLong();

                int notify_lenTT = inputStream.readInt();
                StringBuffer notify_nickname = new StringBuffer();
                for (int j = 0; j < notify_lenTT; j++) {
                    notify_nickname.append(inputStream.readChar());
                }

                int chat_lenTT = inputStream.readInt();
                String chat_content = "";
                for (int j = 0; j < chat_lenTT; j++) {
                    chat_content = chat_content + inputStream.readChar();

                }
                if (!MNGMIDlet.joinGame) {
                    MNGMIDlet.chat_by_id(from_ID, chat_content);
                } else {
                    MobilePacket response = new MobilePacket(61);
                    response.setType(1);

                    response.putString("1", from_ID + "");
                    response.putString("120", chat_content + "");
                    response.putString("2", notify_nickname.toString());
                    MobileCommunicator.enqueue(response);
                    System.out.println("passport_ID " + from_ID);
                    System.out.println("chat_content " + chat_content);
                    System.out.println("nickname " +
                                       notify_nickname.toString());

                }
            } else if (transType == 125) {
                // Same fields as type 124. Outside a game the nickname and content go to
                // chat_by_nickname; inside a game a type-2 packet is queued.
                long from_ID = inputStream.readLong();

                int notify_lenTT = inputStream.readInt();
                String notify_nickname = "";
                for (int j = 0; j < notify_lenTT; j++) {
                    notify_nickname = notify_nickname +
                        inputStream.readChar();
                }

                int chat_lenTT = inputStream.readInt();
                String chat_content = "";
                for (int j = 0; j < chat_lenTT; j++) {
                    chat_content = chat_content + inputStream.readChar();
                }

                if (!MNGMIDlet.joinGame) {

                    MNGMIDlet.chat_by_nickname(notify_nickname, chat_content);

                } else {

                    MobilePacket response = new MobilePacket(61);
                    response.setType(2);
                    response.putString("2", notify_nickname + "");
                    response.putString("1", from_ID + "");
                    response.putString("120", chat_content + "");
                    MobileCommunicator.enqueue(response);
                    System.out.println("passport_ID " + from_ID);
                    System.out.println("chat_content " + chat_content);
                    System.out.println("nickname " + notify_nickname);
                }
            } else if (transType == 120) {
                // Each friend is an account id, a counted nickname, an online code, a room, a
                // table and a game id. An online code of 201 maps to "Yes" and any other value to
                // "No". A count of 0 passes null to getFriends rather than an empty array.
                int friends_length = inputStream.readInt();

                MNGPassport[] pa = null;

                if (friends_length != 0) {
                    Vector friends = new Vector();
                    for (int i = 0; i < friends_length; i++) {

                        long accountId = inputStream.readLong();

                        String nickname = "";
                        int nicknameLen = inputStream.readInt();
                        for (int j = 0; j < nicknameLen; j++) {
                            nickname = nickname + inputStream.readChar();
                        }

                        int onlineDown = inputStream.readInt();

                        int room_down = inputStream.readInt();

                        int table_down = inputStream.readInt();

                        MNGPassport friend = new MNGPassport();
                        friend.accountId = accountId;

                        friend.nickname = nickname;
                        friend.onlineState = onlineDown == 201 ? "Yes" : "No";
                        friend.roomId = room_down;
                        friend.tableId = table_down;
                        // The game id is read while the passport is being filled, which keeps it
                        // as the last field of each entry.
                        friend.gameId = inputStream.readLong();
                        friends.addElement(friend);
                        System.out.println("friend room: " + friend.roomId);
                        System.out.println("friend table: " + friend.tableId);
                        System.out.println("friend onlien: " + friend.onlineState);
                        System.out.println("friend game id: " + friend.gameId);
                    }
                    pa = new MNGPassport[friends.size()];
                    friends.copyInto(pa);
                }

                MNGMIDlet.getFriends(pa);

            } else if (transType == 144) {
                // Each item is three counted strings: date, title and body. Unlike the friend
                // list, a count of 0 gives an empty array rather than null.
                int max_Len = inputStream.readInt();

                Vector news = new Vector();

                for (int i = 0; i < max_Len; i++) {
                    int date_lenTT = inputStream.readInt();
                    StringBuffer Date = new StringBuffer();
                    for (int j = 0; j < date_lenTT; j++) {
                        Date = Date.append(inputStream.readChar());
                    }

                    int topic_lenTT = inputStream.readInt();
                    StringBuffer Topic = new StringBuffer();
                    for (int j = 0; j < topic_lenTT; j++) {
                        Topic = Topic.append(inputStream.readChar());
                    }

                    int content_lenTT = inputStream.readInt();
                    StringBuffer Content = new StringBuffer();
                    for (int j = 0; j < content_lenTT; j++) {
                        Content = Content.append(inputStream.readChar());
                    }

                    MNGNews item = new MNGNews();
                    item.date = Date.toString();
                    item.title = Topic.toString();
                    item.body = Content.toString();
                    news.addElement(item);

                }

                MNGNews[] pa = new MNGNews[news.size()];
                news.copyInto(pa);

                MNGMIDlet.getNews(pa);

            } else if (transType == 126) {
                // Types 126 to 129, 82 and 21 use 201 for success and 202 for failure; any other
                // status is read and ignored.
                int transaction_status = inputStream.readInt();
                if (transaction_status == 201) {
                    MNGMIDlet.addFriendOK();
                } else if (transaction_status == 202) {
                    MNGMIDlet.addFriendFail();
                }
            } else if (transType == 127) {
                int transaction_status = inputStream.readInt();
                if (transaction_status == 201) {
                    MNGMIDlet.addFriendOK();
                } else if (transaction_status == 202) {
                    MNGMIDlet.addFriendFail();
                }
            } else if (transType == 128) {
                int transaction_status = inputStream.readInt();
                if (transaction_status == 201) {
                    MNGMIDlet.deleteFriendOK();
                } else if (transaction_status == 202) {
                    MNGMIDlet.deleteFriendFail();
                }
            } else if (transType == 129) {
                int transaction_status = inputStream.readInt();
                if (transaction_status == 201) {
                    MNGMIDlet.deleteFriendOK();
                } else if (transaction_status == 202) {
                    MNGMIDlet.deleteFriendFail();
                }
            } else if (transType == 81) {
                // Here 10 means success, and every other status, not only 202, is passed to
                // revisePasswordFail.
                int transaction_status = inputStream.readInt();
                if (transaction_status == 10) {
                    MNGMIDlet.revisePasswordOK();
                } else {
                    MNGMIDlet.revisePasswordFail(transaction_status);
                }
            } else if (transType == 82) {
                int transaction_status = inputStream.readInt();
                if (transaction_status == 201) {
                    MNGMIDlet.revisePassportDataOK();
                } else if (transaction_status == 202) {
                    MNGMIDlet.revisePassportDataFail();
                }
            } else if (transType == 21) {
                int transaction_status = inputStream.readInt();
                System.out.println("subscribe: " + transaction_status);
                if (transaction_status == 201) {
                    MNGMIDlet.subscribeGameOK();
                } else if (transaction_status == 202) {
                    MNGMIDlet.subscribeGameFail();
                }
            } else if (transType == 80) {
                // Result 9 carries a passport laid out like the login one but ending with
                // sessionId and no loginTime. It goes to SearchPassportOK without replacing the
                // user's own passport.
                int result = inputStream.readInt();
                if (result == 9) {

                    MNGPassport passport = new MNGPassport();

                    passport.avatarIndex = inputStream.readInt();

                    long expireTime = inputStream.readLong();
                    if (expireTime != -1) {
                        new Date(expireTime);
                    }

                    long timeToNext = inputStream.readLong();
                    if (timeToNext != -1) {
                        new Date(timeToNext);
                    }

                    int nicknamelen = 0;
                    int userNameLen = inputStream.readInt();

                    passport.userName = "";
                    if (userNameLen != -1) {
                        for (int i = 0; i < userNameLen; i++) {
                            passport.userName = passport.userName +
                                inputStream.readChar();
                        }
                    } else {
                        passport.userName = null;
                    }

                    int passLen = inputStream.readInt();
                    passport.nickname = "";
                    for (int i = 0; i < passLen; i++) {
                        passport.nickname = passport.nickname +
                            inputStream.readChar();
                    }
                    inputStream.readLong();

                    inputStream.readInt();
                    inputStream.readLong();
                    passport.accountId = inputStream.readLong();

                    inputStream.readInt();
                    nicknamelen = inputStream.readInt();
                    passport.password = "";
                    for (int i = 0; i < nicknamelen; i++) {
                        passport.password = passport.password +
                            inputStream.readChar();

                    }
                    inputStream.readLong();
                    new Date(inputStream.readLong());
                    passport.gender = (byte) inputStream.readInt();
                    passport.sessionId = inputStream.readLong();

                    MNGMIDlet.SearchPassportOK(passport);

                } else {
                    MNGMIDlet.SearchPassportFail(result);
                }

            } else if (transType == 83) {
                // Same layout as type 80, but the parsed passport also replaces the local one
                // through setMyPassport before SearchPassportOK is called.
                int result = inputStream.readInt();
                if (result == 9) {

                    MNGPassport passport = new MNGPassport();

                    passport.avatarIndex = inputStream.readInt();

                    long expireTime = inputStream.readLong();
                    if (expireTime != -1) {
                        new Date(expireTime);
                    }

                    long timeToNext = inputStream.readLong();
                    if (timeToNext != -1) {
                        new Date(timeToNext);
                    }

                    int nicknamelen = 0;
                    int userNameLen = inputStream.readInt();

                    passport.userName = "";
                    if (userNameLen != -1) {
                        for (int i = 0; i < userNameLen; i++) {
                            passport.userName = passport.userName +
                                inputStream.readChar();
                        }
                    } else {
                        passport.userName = null;
                    }

                    int passLen = inputStream.readInt();
                    passport.nickname = "";
                    for (int i = 0; i < passLen; i++) {
                        passport.nickname = passport.nickname +
                            inputStream.readChar();
                    }
                    inputStream.readLong();

                    inputStream.readInt();
                    inputStream.readLong();
                    passport.accountId = inputStream.readLong();

                    inputStream.readInt();
                    nicknamelen = inputStream.readInt();
                    passport.password = "";
                    for (int i = 0; i < nicknamelen; i++) {
                        passport.password = passport.password +
                            inputStream.readChar();

                    }
                    inputStream.readLong();
                    new Date(inputStream.readLong());
                    passport.gender = (byte) inputStream.readInt();
                    passport.sessionId = inputStream.readLong();

                    MNGMIDlet.setMyPassport(passport);
                    MNGMIDlet.SearchPassportOK(passport);

                } else {
                    MNGMIDlet.SearchPassportFail(result);
                }

            } else if (transType == 95) {
                MobilePacket response;
                // Status 201 is followed by a long that is read and dropped, and 202 has nothing
                // after it. Either status is forwarded as key "203" holding the status text; any
                // other status returns without queuing anything. Type 97 below works the same way.
                int transaction_status = inputStream.readInt();
                if (transaction_status == 201) {
                    inputStream.readLong();

                    response = new MobilePacket(61);

                    response.putString("203", "201");
                } else if (transaction_status == 202) {
                    response = new MobilePacket(61);
                    response.putString("203", "202");
                } else { return; }
                MobileCommunicator.enqueue(response);
            } else if (transType == 97) {
                MobilePacket response;
                int transaction_status = inputStream.readInt();
                if (transaction_status == 201) {
                    inputStream.readLong();
                    response = new MobilePacket(61);

                    response.putString("203", "201");
                } else if (transaction_status == 202) {
                    response = new MobilePacket(61);
                    response.putString("203", "202");
                } else { return; }

                MobileCommunicator.enqueue(response);
            } else if (transType == 94) {
                MobilePacket response;
                // Unlike 95 and 97, no long follows a 201 status here; type 98 has the same
                // layout.
                int transaction_status = inputStream.readInt();
                if (transaction_status == 201) {
                    response = new MobilePacket(61);
                    response.putString("203", "201");
                } else if (transaction_status == 202) {
                    response = new MobilePacket(61);
                    response.putString("203", "202");
                } else { return; }

                MobileCommunicator.enqueue(response);
            }

            else if (transType == 300) {
                // Reads a count, then for each entry a counted string and an int.
                int size = inputStream.readInt();
                Vector gl = new Vector();
                for (int i = 0; i < size; i++) {

                    LobbyHelper p = new LobbyHelper();
                    int h = inputStream.readInt();
                    StringBuffer rid = new StringBuffer();
                    for (int m = 0; m < h; m++) {
                        rid.append(inputStream.readChar());
                    }

                    int curtime = inputStream.readInt();

                    String date = rid.toString();
                }

            } else if (transType == 98) {
                MobilePacket response;
                int transaction_status = inputStream.readInt();

                if (transaction_status == 201) {
                    response = new MobilePacket(61);
                    response.putString("203", "201");
                } else if (transaction_status == 202) {
                    response = new MobilePacket(61);
                    response.putString("203", "202");
                } else {
                    return;
                }

                MobileCommunicator.enqueue(response);

            } else if (transType == 1000) {
                // A 201 status queues a type-12 packet and a 202 status a type-13 packet, both
                // only while a game is joined; outside a game the result is only printed.
                int tempRequestType = inputStream.readInt();
                if (tempRequestType == 201) {
                    System.out.println("recon ok!!!");
                    MobilePacket response = new MobilePacket(61);
                    response.setType(12);
                    if (MNGMIDlet.joinGame) {
                        MobileCommunicator.enqueue(response);
                    }

                } else if (tempRequestType == 202) {
                    System.out.println("recon fail!!!");
                    // recon failed send notice
                    MobilePacket request = new MobilePacket(
                        61);
                    request.setType(13);
                    if (MNGMIDlet.joinGame) {
                        MobileCommunicator.enqueue(request);

                    }

                }
            } else if (transType == 200) {
                // A counted key name, then an int byte count and that many raw bytes. Only a
                // positive count queues a type-9 packet holding the name's bytes and the data; a
                // count of 0 or less reads nothing more.
                int len = inputStream.readInt();
                StringBuffer keyName = new StringBuffer();
                for (int k = 0; k < len; k++) {
                    keyName.append(inputStream.readChar());
                }
                int imageLen = inputStream.readInt();
                System.out.println("get image len" + imageLen);
                if (imageLen > 0) {
                    ByteArrayOutputStream imageData = new ByteArrayOutputStream();
                    for (int m = 0; m < imageLen; m++) {
                        imageData.write(inputStream.readByte());
                    }
                    byte[] imageBytes = imageData.toByteArray();
                    MobilePacket out = new MobilePacket(61);
                    out.setType(9);
                    String keyNameStr = keyName.toString();
                    out.putBytes(keyNameStr.getBytes(), imageBytes);
                    System.out.println(keyNameStr);

                    MobileCommunicator.enqueue(out);
                }
            } else if (transType == 400) {
                // Types 400 to 404 each carry one counted string that is passed to an MNGMIDlet
                // callback; 402 and 404 share onRetryException.
                int len = inputStream.readInt();
                StringBuffer key = new StringBuffer();
                for (int k = 0; k < len; k++) {
                    key.append(inputStream.readChar());
                }
                MNGMIDlet.onBroadCastException(key.toString());
            } else if (transType == 404) {
                int len = inputStream.readInt();
                StringBuffer key = new StringBuffer();
                for (int k = 0; k < len; k++) {
                    key.append(inputStream.readChar());
                }
                MNGMIDlet.onRetryException(key.toString());
            } else if (transType == 401) {
                int len = inputStream.readInt();
                StringBuffer key = new StringBuffer();
                for (int k = 0; k < len; k++) {
                    key.append(inputStream.readChar());
                }
                MNGMIDlet.onAcknowledgedException(key.toString());
            } else if (transType == 402) {
                int len = inputStream.readInt();
                StringBuffer key = new StringBuffer();
                for (int k = 0; k < len; k++) {
                    key.append(inputStream.readChar());
                }
                MNGMIDlet.onRetryException(key.toString());
            } else if (transType == 403) {
                int len = inputStream.readInt();
                StringBuffer key = new StringBuffer();
                for (int k = 0; k < len; k++) {
                    key.append(inputStream.readChar());
                }
                MNGMIDlet.onIlligalException(key.toString());
            } else if (transType == 500) {
                // A reply length of -1 means no data follows, and onVersionReply receives "false".
                // Otherwise the text and then two ints are joined as text#top$hasSprite; for
                // example, text "1.0" with 2 and 1 gives "1.0#2$1".
                String msg = "false";
                int replyLen = inputStream.readInt();
                System.out.println("ver replyLength:" + replyLen);

                if (replyLen != -1) {
                    StringBuffer reply = new StringBuffer();
                    for (int j = 0; j < replyLen; j++) {
                        reply.append(inputStream.readChar());
                    }

                    System.out.println("ver:" + reply);

                    int top = inputStream.readInt();
                    int hasSprite = inputStream.readInt();

                    msg = reply.toString() + "#" + top + "$" + hasSprite;
                }
                MNGMIDlet.onVersionReply(msg);
            } else if (transType == 600) {
                // A counted message string, queued as a type-10 packet under key "700" inside a
                // game and passed to onServerInform otherwise.
                int len = inputStream.readInt();
                StringBuffer msg = new StringBuffer();
                for (int j = 0; j < len; j++) {
                    msg.append(inputStream.readChar());
                }

                MobilePacket response = new MobilePacket(61);
                response.setType(10);
                response.putString("700", msg.toString());

                if (MNGMIDlet.joinGame) {
                    MobileCommunicator.enqueue(response);
                } else {
                    MNGMIDlet.onServerInform(msg.toString());
                }
                System.out.println("get server inform: " + msg.toString());
            } else if (transType == 900) {
                // Each entry is a counted string, an int and a counted description, and all of
                // them are consumed.
                int size = inputStream.readInt();
                for (int i = 0; i < size; i++) {

                    int h = inputStream.readInt();
                    StringBuffer rid = new StringBuffer();
                    for (int m = 0; m < h; m++) {
                        rid.append(inputStream.readChar());
                    }

                    inputStream.readInt();

                    int descriptionLen = inputStream.readInt();
                    StringBuffer description = new StringBuffer();
                    for (int n = 0; n < descriptionLen; n++) {
                        description.append(inputStream.readChar());
                    }

                }
            }

        } catch (Exception e) {

            // An end of stream or a malformed message also lands here and stops the network.
            System.out.println("read error");
            alive = false;
            stopNet();
            e.printStackTrace();
        }
    }

    /**
     * Returns the handler shared by every client; null when room support is off or failed to load.
     */
    public static RoomMessageHandler getRoomCommunicator() {
        return roomCommunicator;
    }

    /**
     * Asks a directory server for the front-end list and connects to one entry picked at random.
     * It tries MNGMIDlet.IP and MNGMIDlet.port first, then two fixed fallback endpoints in turn.
     * The request is type 901 with no payload. The reply is a discarded int, a count, and then
     * entries made of a counted address string and a port int.
     */
    public static void requestFrontendList() {
        StreamConnection s_conn = null;
        DataInputStream s_in = null;
        DataOutputStream s_out = null;

        try {
            try {
                System.out.println(MNGMIDlet.IP + MNGMIDlet.port);
                s_conn =
                    (StreamConnection)Connector.open("socket://" +
                    MNGMIDlet.IP + ":" +
                    MNGMIDlet.port);
                s_out = s_conn.openDataOutputStream();
                // open the input stream
                s_in = s_conn.openDataInputStream();
            } catch (Exception e) {
                // The fallback endpoints are tried only when the configured one fails to open, the
                // second only when the first fallback also fails.
                try {
                    s_conn =
                        (StreamConnection)Connector.open(
                            "socket://203.0.113.1:14000");
                    s_out = s_conn.openDataOutputStream();
                    // open the input stream
                    s_in = s_conn.openDataInputStream();
                    System.out.println("socket://203.0.113.1:14000");
                } catch (Exception see) {
                    try {
                        s_conn = (StreamConnection)Connector.open(
                            "socket://203.0.113.2:9001");
                        s_out = s_conn.openDataOutputStream();
                        // open the input stream
                        s_in = s_conn.openDataInputStream();
                        System.out.println("socket://203.0.113.2:9001");
                    } catch (Exception ssee) {
                        ssee.printStackTrace();
                        // When every endpoint has failed, onNetBroken is called here.
                        MNGMIDlet.onNetBroken();
                    }
                }
            }

            s_out.writeInt(4);
            s_out.writeInt(901);
            s_out.flush();
            System.out.println("reqeust front end list");

            s_in.readInt();

            int size = s_in.readInt();
            // The pick is made before any entry is read: Math.abs of a random int modulo size
            // gives 0 to size-1. For example, size 3 and a random value of -7 give 7 % 3 = 1, the
            // second entry. A size of 0 makes the modulo throw ArithmeticException, which is
            // reported as a broken network.
            int chosen = Math.abs( (new Random()).nextInt()) % size;
            for (int i = 0; i < size; i++) {
                int len = s_in.readInt();
                StringBuffer str = new StringBuffer();
                for (int j = 0; j < len; j++) {
                    str.append(s_in.readChar());
                }
                int p = s_in.readInt();
                // Entries after the chosen one are never read; the directory socket is closed
                // first, and then connectToFrontend opens its own.
                if (i == chosen) {
                    s_conn.close();
                    connectToFrontend(str.toString(), p);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            MNGMIDlet.onNetBroken();
        }
    }

    /**
     * Splits text that starts with a one-character delimiter: start begins at 1 to skip the
     * leading separator, and each match moves start one past it. Example with "|a|1|b|2": matches
     * at 2, 4 and 6 give "a", "1" and "b", then indexOf returns -1, so the tail "2" is taken and
     * end is set to the length, which ends the loop. An empty string yields an empty Vector.
     */
    private static Vector splitString(String s, String delimit) {
        String key;
        int start = 1;
        int end = 0;
        Vector v = new Vector();
        while (end <= s.length() - 1 && end != -1) {
            end = s.indexOf(delimit, start);

            if (end == -1) {
                key = s.substring(start, s.length());
                end = s.length();
            } else {
                key = s.substring(start, end);
            }
            start = end + 1;
            v.addElement(key);
        }

        return v;
    }

}

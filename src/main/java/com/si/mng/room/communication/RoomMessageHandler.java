/*
 * Runs the client side of the room protocol: request methods queue MobilePackets of a given type
 * on MobileCommunicator.outbox, writeMessage serializes a packet to the output stream, and
 * handleMessage parses the reply of the same type from the input stream and hands it to a private
 * on* callback. setStreams and setRoomView must be called first, since these paths dereference
 * input, output and roomView. Successful replies chain the next request: joining a room asks for
 * tables, joining a table asks for seats, and joining or watching a seat starts the game logic.
 * The pendingRefresh flag carries from one reply to the next list reply, telling it whether
 * RoomView should also switch menus.
 */
package com.si.mng.room.communication;

import com.si.mng.communication.mobile.MobileCommunicator;
import com.si.mng.communication.mobile.MobilePacket;
import com.si.mng.framework.MNGMIDlet;
import com.si.mng.room.struc.PlayerList;
import com.si.mng.room.struc.RoomInfo;
import com.si.mng.room.struc.Seat;
import com.si.mng.room.struc.SeatTable;
import com.si.mng.room.struc.SeatVector;
import com.si.mng.room.struc.TableState;
import com.si.mng.room.ui.RoomView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class RoomMessageHandler {
    private DataOutputStream output = null;

    private DataInputStream input = null;

    private RoomView roomView;

    /**
     * Set when the next list reply should move RoomView to a new menu; every list callback reads
     * it once and clears it, so a list reply that was not chained only refreshes data.
     */
    private boolean pendingRefresh = false;

    // ping
    public void sendPing() {
        MobilePacket mp = new MobilePacket(35);

        MobileCommunicator.outbox.addPacket(mp);
    }

    private void onPing() {
        // A ping reply triggers a room list request with refresh set, so the answering list also
        // sends the view back to the lobby.
        requestRoomList(true);
    }

    // ** exit seat ** //
    private static void onExitSeatOk() {
        System.out.println("exitSeatOK");
        // Resets the remembered auto-pick index to -1 before MNGMIDlet.switchBack leaves the seat.
        RoomView.lastAutoPickIndex = -1;
        MNGMIDlet.switchBack();
    }

    /**
     * 请求退出桌子
     */
    public void requestExitTable() {
        MobilePacket mp = new MobilePacket(43);
        MobileCommunicator.outbox.addPacket(mp);
        System.out.println("begin exit table ok!");
    }

    private void onExitTableOk() {
        System.out.println("exit table ok");
        // Leaving the table drops the password lock and, through the table list reply, returns the
        // view to the room menu.
        roomView.passwordLocked = false;
        pendingRefresh = true;
        requestTableList();
    }

    /**
     * 请求房间列表
     */
    public void requestRoomList(boolean p) {
        MobilePacket mp = new MobilePacket(32);
        MobileCommunicator.outbox.addPacket(mp);

        // p chooses whether the answering room list also calls enterLobby; false only updates the
        // room data.
        pendingRefresh = p;
    }

    private void onRoomList(SeatVector playerList) {
        roomView.setTableInfos(playerList);
        if (pendingRefresh) {
            roomView.enterLobby();
        }
        pendingRefresh = false;
    }

    /**
     * 请求桌子位置列表
     */
    public void requestSeatList() {
        MobilePacket mp = new MobilePacket(44);
        MobileCommunicator.outbox.addPacket(mp);
    }

    private void onSeatList(SeatTable playerList) {
        roomView.setSeatInfo(playerList);
        if (pendingRefresh) {
            roomView.enterSeatMenu();
        }
        pendingRefresh = false;
    }

    /**
     * 请求桌子列表
     */
    public void requestTableList() {
        MobilePacket mp = new MobilePacket(40);
        MobileCommunicator.outbox.addPacket(mp);
    }

    private void onTableList(PlayerList playerList) {
        roomView.setTableEntries(playerList);
        if (pendingRefresh) {
            roomView.enterRoomMenu();
        }
        pendingRefresh = false;
    }

    public void setStreams(DataInputStream dis, DataOutputStream dos) {
        this.input = dis;
        this.output = dos;
    }

    public void setRoomView(RoomView roomView) {
        this.roomView = roomView;
    }

    /**
     * 加入房间
     *
     * @param roomId int 房间ID
     */
    public void requestJoinRoom(int roomId) {
        MobilePacket mp = new MobilePacket(33);
        // The room ID travels as a decimal string under key "401"; writeMessage parses it back to
        // an int.
        mp.putString("401", roomId + ""); // roomId:
        MobileCommunicator.outbox.addPacket(mp);
    }

    private void onJoinRoomFail() {
        System.out.println("join room fail");

        // A failed join while tracking a friend shows a tracking error and ends tracking;
        // otherwise the room is reported full.
        if (roomView.canvas.tracking) {
            roomView.canvas.showError(86,
                                      "追踪好友失败，请返回。");
            roomView.canvas.tracking = false;
        } else {
            roomView.canvas.showError(82,
                                      "房间人数已满。");
        }
    }

    private void onJoinRoomOk() {
        System.out.println("join room ok");
        pendingRefresh = true;
        requestTableList();
    }

    /**
     * Peer Handling 入座
     */
    public void requestJoinSeat(int seatId) {
        MobilePacket mp = new MobilePacket(77);
        mp.putString("404", seatId + ""); //  桌位ID:
        MobileCommunicator.outbox.addPacket(mp);
    }

    private void onJoinSeatFail() {
        System.out.println("join Seat Fail");
        roomView.canvas.showError(81,
                                  " 该座位已有人占用。");
    }

    private static void onJoinSeatOk() {
        System.out.println("join Seat ok");

        MNGMIDlet.startGameLogic();
    }

    /**
     * Peer Handling 入桌
     */
    public void requestJoinTable(int tableId, String password) {
        // The null check matters because writeMessage uses the password length to size the frame;
        // an empty string passes and is sent as zero chars.
        if (password == null) {
            throw new IllegalArgumentException("must have a pasword...");
        }
        MobilePacket mp = new MobilePacket(41);
        mp.putString("402", tableId + ""); //  桌子ID:
        mp.putString("403", password);
        MobileCommunicator.outbox.addPacket(mp);
    }

    private void onJoinTableFail() {
        if (roomView.canvas.tracking) {
            roomView.canvas.showError(86,
                                      "追踪好友失败，请返回。");
            roomView.canvas.tracking = false;
        } else {
            roomView.canvas.showError(80,
                                      " 输入密码错误。");
        }
    }

    private void onJoinTableOk() {
        System.out.println("join table ok");
        // Tracking ends on success too, so a later failed table join shows the password message
        // instead of the tracking one.
        roomView.canvas.tracking = false;
        pendingRefresh = true;
        requestSeatList();
    }

    // 处理消息
    public void handleMessage(int type) {
        try {
            if (type == 32) {
                // 解析出所有的子包数据  返回房间列表
                int playerNumber = input.readInt();
                SeatVector playerList = new SeatVector();
                // The room count is also stored in the vector's index field.
                playerList.index = playerNumber;

                for (int i = 0; i < playerNumber; i++) {
                    RoomInfo tableInfo = new RoomInfo();

                    tableInfo.roomId = input.readInt();

                    input.readInt(); //ignoring

                    tableInfo.playerCount = input.readInt();
                    int valueLength = input.readInt();
                    StringBuffer sb = new StringBuffer();
                    for (int j = 0; j < valueLength; j++) {
                        char c = input.readChar();
                        sb.append(c);
                    }
                    tableInfo.roomName = sb.toString();
                    playerList.addElement(tableInfo);
                }
                onRoomList(playerList);
            } else if (type == 33) {
                int retCode = input.readInt();
                // 201 is the success code for room, table, seat and watch replies; any other value
                // is treated as failure.
                if (retCode != 201) {
                    // room fail
                    onJoinRoomFail();
                } else {
                    // room ok
                    onJoinRoomOk();
                }
            } else if (type == 35) {
                onPing();
            } else if (type == 41) {
                System.out.println("get join table msg");
                int retCode = input.readInt();
                System.out.println("get join table msg: " + retCode);
                if (retCode != 201) {
                    onJoinTableFail();
                } else {
                    onJoinTableOk();
                }
            } else if (type == 43) {
                System.out.println("receiver exit table ok!");
                onExitTableOk();
            }
            else if (type == 40)
            // player list
            {
                PlayerList playerList = new PlayerList();
                // Table list frame: a count, then per table an ignored int, the player count, a
                // lock code where 201 means locked, and a state int.
                int personNum = input.readInt();

                for (int i = 0; i < personNum; i++) {
                    TableState entry = new TableState();
                    input.readInt(); //ignoring
                    entry.playerCount = input.readInt();
                    entry.locked = input.readInt() == 201;

                    entry.state = input.readInt();

                    playerList.addElement(entry);

                }

                onTableList(playerList);
            } else if (type == 44)
            // table list
            {
                int retCode = input.readInt();
                SeatTable playerList = new SeatTable();
                // A seat count below zero or above the SeatTable capacity aborts parsing with an
                // IOException, which the catch below only prints, so the view keeps its old seat
                // data.
                if (retCode < 0 || retCode > playerList.seats.length) {
                    throw new IOException("invalid seat count: " + retCode);
                }
                for (int i = 0; i < retCode; i++) {
                    playerList.seats[i] = new Seat();
                    // Status 1 means an empty seat with nothing else following; any other status
                    // is followed by user ID, name, gender and avatar index, so both sides must
                    // agree on this layout or later seats are read from the wrong bytes.
                    int isFreeSeat = input.readInt();
                    if (isFreeSeat == 1) {
                        //空座位
                        playerList.seats[i].status = 1;
                    } else {
                        playerList.seats[i].status = isFreeSeat;
                        playerList.seats[i].userId = input.readLong();
                        int valueLength = input.readInt();
                        StringBuffer sb = new StringBuffer();
                        for (int j = 0; j < valueLength; j++) {
                            char c = input.readChar();
                            sb.append(c);
                        }

                        playerList.seats[i].playerName = sb.toString();

                        // Gender arrives as a full int but is kept as a byte, so only its low
                        // eight bits survive.
                        playerList.seats[i].gender = (byte) input.readInt();
                        playerList.seats[i].avatarIndex = input.readInt();
                    }

                }
                onSeatList(playerList);
            } else if (type == 77) {
                int retCode = input.readInt();
                if (retCode != 201) {
                    // seat fail
                    onJoinSeatFail();
                } else {
                    // seat ok
                    onJoinSeatOk();
                }
            } else if (type == 78) {
                onExitSeatOk();
            } else if (type == 79) {
                int retCode = input.readInt();
                if (retCode == 201) {
                    // watch ok
                    onWatchSeatOk();
                } else {
                    // watch fail
                    onWatchSeatFail();
                }
            }
        } catch (IOException ex) {
            // A read failure ends parsing of this message before any callback runs.
            ex.printStackTrace();
        }

    }

    // write message
    public void writeMessage(int type, MobilePacket apak) {
        try {
            // Each frame starts with an int giving the byte count after it, then the type int; for
            // a bare request that count is 4, just the type.
            if (type == 32) {

                output.writeInt(4);
                output.writeInt(32);
            } else if (type == 33) {
                // 8 covers the type int plus the room ID int; the room number is also recorded on
                // the game logic as the request is written.
                output.writeInt(8);
                output.writeInt(33);
                output.writeInt(Integer.parseInt(apak.getString("401")));

                MNGMIDlet.getGameLogic().setRoomNo(Integer.
                        parseInt(apak.getString("401")));
            } else if (type == 35) {
                output.writeInt(4);
                output.writeInt(35);
            } else if (type == 41) {
                String pa = apak.getString("403");
                // Frame size counts the type, length and table ID ints plus two bytes per char
                // from writeChars; a three-char password gives 12 + 6 = 18.
                output.writeInt(4 + 4 + 4 + pa.length() * 2);
                output.writeInt(41);
                output.writeInt(pa.length()); // 密码长度
                output.writeChars(pa);
                output.writeInt(Integer.parseInt(apak.getString("402"))); // 桌子ID

                MNGMIDlet.getGameLogic().setTableNo(Integer.
                        parseInt(apak.getString("402")));
            } else if (type == 43) {
                output.writeInt(4);
                output.writeInt(43);
                System.out.println("write exit table ok!");
            }
            else if (type == 40)
            // player list
            {
                output.writeInt(4);
                output.writeInt(40);
            } else if (type == 44) {
                output.writeInt(4);
                output.writeInt(44);
            } else if (type == 77) {
                // Seat join here and watch (79) below both carry the seat ID from key "404" after
                // the type, hence 8.
                output.writeInt(8);
                output.writeInt(77);
                output.writeInt(Integer.parseInt(apak.getString("404")));
            } else if (type == 78) {
                output.writeInt(4);
                output.writeInt(78);
            } else if (type == 79) {
                output.writeInt(8);
                output.writeInt(79);
                output.writeInt(Integer.parseInt(apak.getString("404")));

            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Uses the same key "404" as requestJoinSeat; a type 79 reply of 201 starts the game logic,
     * any other value shows an error.
     */
    public void requestWatchSeat(int i) {
        MobilePacket mp = new MobilePacket(79);
        mp.putString("404", i + ""); //  桌位ID:
        MobileCommunicator.outbox.addPacket(mp);

    }

    private void onWatchSeatFail() {
        System.out.println("watch Seat Fail");
        roomView.canvas.showError(85,
                                  " 桌子观战人数已满，请退出桌子！");
    }

    private static void onWatchSeatOk() {
        System.out.println("watch Seat ok");

        MNGMIDlet.startGameLogic();

    }
}

/*
 * Turns game requests into typed packets and appends them to the static outbox. Incoming packets
 * are added to the static inbox by enqueue and taken out in arrival order by receivePacket. Both
 * queues are static, so every instance shares them. A packet maps numeric string keys to string
 * values, for example "800" for uin, "37" for game id and "2" for nickname. Most values are built
 * with + "", so a null argument is sent as the text "null".
 */
package com.si.mng.communication.mobile;

import com.si.mng.framework.MNGMIDlet;
import com.si.mng.gamelogic.Communicator;

/**
 * 通信处理
 */
public final class MobileCommunicator
    implements Communicator {
  // 待发送的数据包队列
  public static PacketQueue outbox = new PacketQueue();
  // 收到的数据包队列
  public static PacketQueue inbox = new PacketQueue();

  /**
   * 获得收到的数据包
   *
   * @return 数据包
   */
  public final MobilePacket receivePacket() {
    // Returns null when nothing has arrived, so callers have to poll.
    return inbox.pollPacket();
  }

  /**
   * 添加收的包到队列
   *
   * @param packet 数据包
   */
  public static synchronized void enqueue(MobilePacket packet) {
    inbox.addPacket(packet);
  }

  /**
   * 处理网络中断
   */
  public final synchronized void handleNetBroken() {
    // The network-broken handling itself is left to MNGMIDlet.
    MNGMIDlet.onNetBroken();
  }

  public final void addFriend(String nickname) {
    // MobilePacket keeps the number passed here as its id, and its type stays 0 unless setType is
    // called.
    MobilePacket mp0 = new MobilePacket(127);
    mp0.putString("2", nickname + "");
    outbox.addPacket(mp0);
  }

  public final void enterGame() {
    MobilePacket mp0 = new MobilePacket(71);
    outbox.addPacket(mp0);
  }

  public final void deleteFriend(String nickname) {
    MobilePacket mp0 = new MobilePacket(129);
    mp0.putString("2", nickname + "");
    outbox.addPacket(mp0);
  }

  public final void subscribeGame(long passportId, long gameId) {
    MobilePacket mp0 = new MobilePacket(21);
    mp0.putString("1", passportId + "");
    mp0.putString("37", gameId + "");
    outbox.addPacket(mp0);
  }

  public final void addFriendById(long id) {
    MobilePacket mp0 = new MobilePacket(126);
    mp0.putString("1", id + "");
    outbox.addPacket(mp0);
  }

  public final void register(String nickname, String password, String phone,
                             int gender, int head, String uin) {
    MobilePacket mp0 = new MobilePacket(2);
    mp0.putString("2", nickname + "");
    mp0.putString("3", password + "");
    mp0.putString("4", phone + "");
    mp0.putString("5", gender + "");
    mp0.putString("6", head + "");
    mp0.putString("800", uin + "");
    outbox.addPacket(mp0);
  }

  public final void sendKeyValues(String key, String v1, String v2) {
    MobilePacket mp0 = new MobilePacket(500);
    // These values are stored without + "", and a Hashtable rejects null values, so a null key or
    // value throws here; requestResource behaves the same for a null path.
    mp0.putString("600", key);
    mp0.putString("601", v1);
    mp0.putString("602", v2);
    outbox.addPacket(mp0);
  }

  public final void sendMessage(String nickname, String text) {
    MobilePacket mp0 = new MobilePacket(125);
    mp0.putString("2", nickname + "");
    mp0.putString("120", text + "");
    outbox.addPacket(mp0);
  }

  public final void sendMessageById(long id, String text) {
    MobilePacket mp0 = new MobilePacket(124);
    mp0.putString("1", id + "");
    mp0.putString("120", text + "");
    outbox.addPacket(mp0);
  }

  public final MobilePacket newPacket() {
    // The packet is only created and not queued. The caller fills it in and queues it, for example
    // through send().
    return new MobilePacket(61);
  }

  public final void revisePassword(String oldPassword, String newPassword) {
    MobilePacket mp0 = new MobilePacket(81);
    // oldPassword is stored as given, so a null oldPassword throws, while a null newPassword is
    // sent as "null".
    mp0.putString("3_o", oldPassword);
    mp0.putString("3_n", newPassword + "");
    outbox.addPacket(mp0);
  }

  public final void requestNews(int count) {
    MobilePacket mp0 = new MobilePacket(144);
    mp0.putString("130", count + "");
    outbox.addPacket(mp0);
  }

  public final void requestFriends() {
    MobilePacket mp0 = new MobilePacket(120);
    outbox.addPacket(mp0);
  }

  public final void login(String uin, long gameId) {
    MobilePacket mp0 = new MobilePacket(12);
    mp0.putString("800", uin + "");
    mp0.putString("37", gameId + "");
    outbox.addPacket(mp0);
  }

  public final void loginById(long passportId, String password, long gameId, String uin) {
    MobilePacket mp0 = new MobilePacket(10);
    mp0.putString("37", gameId + "");
    mp0.putString("1", passportId + "");
    // password is stored as given, so a null password throws.
    mp0.putString("3", password);
    mp0.putString("800", uin + "");
    outbox.addPacket(mp0);

  }

  public final void loginByNickname(String nickname, String password, long gameId, String uin) {
    MobilePacket mp0 = new MobilePacket(11);
    mp0.putString("37", gameId + "");
    mp0.putString("2", nickname + "");
    // password is stored as given, so a null password throws.
    mp0.putString("3", password);
    mp0.putString("800", uin + "");
    outbox.addPacket(mp0);
  }

  public final void requestResource(String path) {
    MobilePacket mp0 = new MobilePacket(200);
    mp0.putString("301", path);
    outbox.addPacket(mp0);
  }

  public final void trackFriend(int room, int table) {
    MobilePacket mp0 = new MobilePacket(800);
    mp0.putString("401", room + "");
    mp0.putString("402", table + "");
    outbox.addPacket(mp0);
  }

  public final void logout() {
    MobilePacket mp0 = new MobilePacket(13);
    outbox.addPacket(mp0);
  }

  public final void revisePassportData(byte gender, int head) {
    MobilePacket mp0 = new MobilePacket(82);
    mp0.putString("5", gender + "");
    mp0.putString("6", head + "");
    outbox.addPacket(mp0);
  }

  public final void searchPassport(String uin) {
    MobilePacket mp0 = new MobilePacket(83);
    mp0.putString("800", uin + "");
    outbox.addPacket(mp0);
  }

  public final void sendExitSeat() {
    // With no room, request 73 is queued and the display switches back at once. With a room, only
    // request 78 is queued.
    if (MNGMIDlet.includeRoom == false) {
      MobilePacket mp0 = new MobilePacket(73);
      outbox.addPacket(mp0);
      MNGMIDlet.switchBack();
    }
    else {
      System.out.println("exiting seat!!");
      MobilePacket mp0 = new MobilePacket(78);
      outbox.addPacket(mp0);
    }

  }

  /**
   * 重设通信连接
   */
  public final synchronized void resetConnection() {
    MobilePacket mp0 = new MobilePacket(1000);
    mp0.putString("1", MNGMIDlet.getMyPassport().accountId + "");
    // Pending outgoing packets are discarded, so the reconnect request (type 1000 with the account
    // id) is the only packet waiting in the outbox.
    outbox.removeAllElements();
    outbox.addPacket(mp0);
    // The request is queued before reconnect is called, so it is already waiting when the
    // connection is rebuilt.
    MNGMIDlet.reconnect();
  }

  /**
   * 发送数据包
   *
   * @param pack 数据包
   */
  public static void sendPacket(MobilePacket pack) {
    // 放入发送队列
    outbox.addPacket(pack);
  }
}

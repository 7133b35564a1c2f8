/*
 * Base class for one game's logic. Subclasses implement the init, start, pause and exit hooks.
 * load must be called with the owning MNGMIDlet before switchToDisplayable, or midlet is still
 * null. Room and table numbers are -1 until they are set. A static flag lets only one thread do
 * network IO at a time: canBeginIO waits for the flag and takes it, and finishIO releases it.
 */
package com.si.mng.framework;

import com.si.mng.gamelogic.Communicator;

import javax.microedition.lcdui.Displayable;

/**
 * 描述游戏逻辑的包装
 */
public abstract class GameLogic {
  // 此游戏逻辑所属的MIDlet
  private MNGMIDlet midlet;
  private long roomNo = -1;
  private long tableNo = -1;
  // 是否有线程正在进行网络IO
  private static volatile boolean ioInProgress = false;

  /**
   * 线程获得IO权限的控制
   */
  public static synchronized void canBeginIO(Thread logicThread) {
    // The waiting thread sleeps while holding the class lock, polling every 50 ms. finishIO is not
    // synchronized, so it can still clear the flag. Each taker must call finishIO, or every later
    // caller waits forever.
    while (ioInProgress == true) {
      try {
        Thread.sleep(50);
      }
      catch (InterruptedException ex) {
        // An interrupt is only printed, and the wait goes on.
        ex.printStackTrace();
      }
    }
    // The flag is set while the class lock is still held, so two threads cannot both see it
    // cleared and both proceed.
    ioInProgress = true;
  }

  /**
   * 线程释放IO权限
   */
  public static void finishIO() {
    ioInProgress = false;
  }

  /**
   * 初始化游戏逻辑
   */
  public abstract void init();

  /**
   * 游戏开始时的处理
   */
  public abstract void startGameLogic();

  /**
   * 暂停时的游戏过程描述
   */
  public abstract void pauseGameLogic();

  /**
   * 退出时的处理
   */
  public abstract void exitGameLogic();

  /**
   * 获得通信处理对象
   *
   * @return 通信处理对象
   */
  public Communicator getCommunicator() {
    // Every GameLogic gets the single communicator that MNGMIDlet supplies.
    return MNGMIDlet.getCommunicator();
  }

  /**
   * 切换到指定的显示界面
   *
   * @param dis 要显示的界面
   */
  public void switchToDisplayable(Displayable dis) {
    this.midlet.switchDisplayable(dis);
  }

  /**
   * 设置房间号
   *
   * @param roomNo 房间号
   */


  public void setRoomNo(long roomNo) {
    this.roomNo = roomNo;
  }

  /**
   * 获得房间号
   *
   * @return 房间号
   */


  public long getRoomNo() {
    return this.roomNo;
  }

  /**
   * 设置桌号
   *
   * @param tableNo 桌号
   */


  public void setTableNo(long tableNo) {
    this.tableNo = tableNo;
  }

  /**
   * 获得桌号
   *
   * @return 桌号
   */


  public long getTableNo() {
    return this.tableNo;
  }

  /**
   * 设置所属的MIDlet对象
   *
   * @param midlet MNG系统MIDlet对象
   */


  public void load(MNGMIDlet midlet) {
    this.midlet = midlet;
  }
}

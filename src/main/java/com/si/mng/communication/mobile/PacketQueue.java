/*
 * Keeps packets in first-in, first-out order on a Vector. addPacket appends at the end, and
 * pollPacket removes index 0 or returns null. Both are synchronized on the queue itself.
 */
package com.si.mng.communication.mobile;

import java.util.Vector;

/**
 * 待发送，已收到的数据包队列管理
 */
public final class PacketQueue
    extends Vector {
  /**
   * 添加一个数据包到队列
   *
   * @param pack 数据包
   */
  public final synchronized void addPacket(MobilePacket pack) {
    this.addElement(pack);
  }

  /**
   * 从队列顶端获得一个数据包
   *
   * @return 数据包
   */
  public final synchronized MobilePacket pollPacket() {
    // 如果为空，说明队列中无数据包存在
    if (this.size() == 0) {
      return null;
    }
    // 获得数据包
    MobilePacket pack = (MobilePacket) this.elementAt(0);
    // 从队列中删除
    this.removeElementAt(0);
    return pack;
  }
}

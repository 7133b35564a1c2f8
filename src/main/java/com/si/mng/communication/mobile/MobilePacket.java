package com.si.mng.communication.mobile;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 数据包
 */
public final class MobilePacket
    extends Hashtable {
  // 包类型
  private int type;
  private int id = 0;

  /**
   * 构造函数
   *
   * @param type 包类型
   */
  public MobilePacket(int type) {
    // type always starts at 0. The constructor argument becomes the id, and type changes only
    // through setType.
    this.type = 0;

    this.id = type;
  }

  /**
   * 获得指定key在数据包中对应的内容，用于key为byte[]的情况
   *
   * @param key key值
   * @return 对应的内容
   */
  public final synchronized byte[] findValue(byte[] key) {
    // 遍历所有的key
    Enumeration e = keys();
    // The scan is linear because Hashtable hashes byte[] keys by identity. An equal array that is
    // a different instance is not found by get().
    while (true) {
      try {
        if (e.hasMoreElements() == false) {
          break;
        }
        // 保存当前的key
        byte[] localkey = (byte[]) e.nextElement();
        // 如果找到与参数key相同的key值
        if (equalBytes(localkey, key) == true) {
          // Fetches using the stored key instance itself, which is the one Hashtable can match.
          return (byte[]) get(localkey);
        }
      }
      catch (Exception ex) {
        // Any exception, e.g. a ClassCastException from a String key, ends the search and returns
        // null.
        break;
      }
    }

    return null;
  }

  /**
   * 检查两个字节列是否相同
   *
   * @param b1 要检测的字节列1
   * @param b2 要检测的字节列2
   * @return 如果相同，返回true，否则返回false
   */
  private static boolean equalBytes(byte[] b1, byte[] b2) {
    boolean result = true;

    // 如果字符列长度不一致则一定不同
    if (b1.length != b2.length) {
      // Lengths are checked first so that the loop can index both arrays safely.
      return false;
    }

    // 检查字符列的每一个字节
    for (int i = 0; i < b1.length; i++) {
      // 只要一个不同，总结果就为不同
      if (b1[i] != b2[i]) {
        result = false;
      }
    }

    return result;
  }

  /**
   * 获得指定key在数据包中对应的String型内容，用于key为string的情况
   *
   * @param key key值
   * @return 对应的内容
   */
  public final String getString(String key) {
    return (String) get(key);
  }

  /**
   * 获得包类型
   *
   * @return 包类型
   */
  public final int getType() {
    return type;
  }

  /**
   * 设置包类型
   *
   * @param type 包类型
   */
  public final void setType(int type) {
    this.type = type;

  }

  /**
   * 存入一个String型
   *
   * @param key key值
   * @param value key对应的内容
   */
  public final void putString(String key, String value) {
    put(key, value);
  }

  /**
   * 存入一个byte[]型
   *
   * @param key key值
   * @param value key对应的内容
   */
  public final void putBytes(byte[] key, byte[] value) {
    put(key, value);
  }

  /**
   * 获得id
   *
   * @return id
   */
  public final int getId() {
    return id;
  }

  /**
   * 将数据包发送
   */
  public final void send() {
    // Only queues the packet in outbox; nothing is written here.
    MobileCommunicator.sendPacket(this);
  }
}

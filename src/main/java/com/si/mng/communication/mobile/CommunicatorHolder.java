/*
 * Holds one MobileCommunicator, created when the class loads, and all three getters return that
 * same object.
 */
package com.si.mng.communication.mobile;

import com.si.mng.gamelogic.Communicator;

// 持有者
public final class CommunicatorHolder
    extends Thread {
  // MobileCommunicator对象
  private static MobileCommunicator communicator = new MobileCommunicator();

  public static Communicator getCommunicator() {
    return communicator;
  }

  public static MobileCommunicator getMobileCommunicator() {
    return communicator;
  }

  public static MobileCommunicator getSharedCommunicator() {
    return communicator;
  }
}

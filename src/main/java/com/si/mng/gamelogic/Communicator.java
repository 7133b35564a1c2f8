/*
 * Contract for the packet link: building and receiving packets, requesting resources, leaving
 * seats and recovering connections.
 */
package com.si.mng.gamelogic;

import com.si.mng.communication.mobile.MobilePacket;

public interface Communicator {
    MobilePacket newPacket();

    void requestResource(String path);

    void sendExitSeat();

    void resetConnection();

    void handleNetBroken();

    MobilePacket receivePacket();
}

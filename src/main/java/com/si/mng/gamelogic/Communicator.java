package com.si.mng.gamelogic;

import com.si.mng.communication.mobile.MobilePacket;

public interface Communicator {
    MobilePacket newPacket();

    void sendCode200(String stringVal);

    void sendExitSeat();

    void resetConnection();

    void handleNetBroken();

    MobilePacket receivePacket();
}

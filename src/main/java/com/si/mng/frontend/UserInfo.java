/*
 * Holds a user's name, address, port and count; -1 marks an unset number.
 */
package com.si.mng.frontend;

public final class UserInfo {
    public String name;
    public String address;
    public int port;

    public int count;

    public UserInfo() {
        name = "";
        count = -1;
        address = "";
        port = -1;
    }
}

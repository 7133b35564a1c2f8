/*
 * Plain holder for a room's id, name and player count.
 */
package com.si.mng.room.struc;

public final class RoomInfo {
  public int roomId;
  public String roomName;
  public int playerCount;
}

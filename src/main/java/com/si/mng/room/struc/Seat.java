/*
 * Plain holder for one seat's occupant: avatar, name, gender, status and user id.
 */
package com.si.mng.room.struc;

public final class Seat {
  public int avatarIndex;
  public String playerName;
  public byte gender;
  public int status;
  public long userId;
}

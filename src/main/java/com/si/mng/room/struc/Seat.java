package com.si.mng.room.struc;

/**
 * Plain data holder. Fields start at zero or null until a caller fills them.
 */
public final class Seat {
  public int playerId;
  public String playerName;
  public byte status;
  public int score;
  public long joinTime;
}

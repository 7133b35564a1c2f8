package com.si.mng.room.struc;

/**
 * A new TableState starts at state 0, unlocked, and with a player count of 0.
 */
public final class TableState {

  public int state = 0;

  public boolean locked = false;

  public int playerCount;

  public TableState() {
  }

}

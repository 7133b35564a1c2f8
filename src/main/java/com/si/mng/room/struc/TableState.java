package com.si.mng.room.struc;

/**
 * A new TableState starts at phase 0, not ready, and timeout 0.
 */
public final class TableState {

  public int phase = 0;

  public boolean ready = false;

  public int timeout;

  public TableState() {
  }

}

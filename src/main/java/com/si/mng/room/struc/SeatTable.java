/*
 * Builds one empty Seat for each MNGMIDlet.MaxSeatNum slot, so no array entry starts null.
 */
package com.si.mng.room.struc;

import com.si.mng.framework.MNGMIDlet;

public final class SeatTable {
  public Seat[] seats;
  public SeatTable() {
    seats = new Seat[MNGMIDlet.MaxSeatNum];
    for (int i = 0; i < MNGMIDlet.MaxSeatNum; i++) {
      seats[i] = new Seat();
    }
  }

}

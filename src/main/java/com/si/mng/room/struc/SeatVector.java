/*
 * An untyped Vector that carries an extra index field, which starts at -1.
 */
package com.si.mng.room.struc;

import java.util.Vector;

public final class SeatVector extends Vector {
  public int index = -1;
}

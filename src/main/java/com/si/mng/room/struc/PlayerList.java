/*
 * An untyped Vector subclass that adds nothing beyond its no-argument constructor.
 */
package com.si.mng.room.struc;

import java.util.Vector;

public final class PlayerList extends Vector{
  public PlayerList() {
    super();
  }
}

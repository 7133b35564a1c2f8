/*
 * Parallel arrays of keys and values, searched key by key. create refuses null or empty arrays by
 * returning null. removeAt builds a new map without one index.
 */
package jalrator;

public final class StringIndexMap {

  public String keys[];
  public int values[];

  private StringIndexMap(String keys[], int values[]) {
    this.keys = keys;
    this.values = values;
  }

  public final int indexOf(String key) {
    for (int i = 0; i < keys.length; i++) {
      // Returns the first match, so later duplicates of a key are never found. -1 means the key is
      // absent.
      if (keys[i].equals(key)) {
        return i;
      }
    }
    return -1;
  }

  // *************************************************************************
  // Static factory methods
  // *************************************************************************

  public static StringIndexMap create(String keys[], int values[]) {

    if ((keys == null) || (keys.length <= 0) || (values == null) ||
        (values.length <= 0)) {

      return null;
    }

    return new StringIndexMap(keys, values);
  }

  /**
   * Copies every entry except indexInMap into arrays one shorter and clears this map's arrays,
   * then returns the new map. Removing the only entry gives arrays of length 0, so create returns
   * null.
   */
  public final StringIndexMap removeAt(int indexInMap) {
    String newKeys[] = new String[keys.length - 1];
    int newValues[] = new int[keys.length - 1];

    int indexInNew = 0;

    for (int indexInOld = 0; indexInOld <= newKeys.length; indexInOld++) {

      if (indexInOld != indexInMap) {

        newKeys[indexInNew] = keys[indexInOld];
        newValues[indexInNew] = values[indexInOld];
        indexInNew++;
      }
    }

    keys = null;
    values = null;

    return StringIndexMap.create(newKeys, newValues);
  }
}

/*
 * Holds map data and tile level tables for two map types, indexed by side. parse turns raw bytes
 * into a MapData with a name and a grid of cells ordered by height, then width. findTileLevel maps
 * a cell value to the first threshold in levelTable that the value does not exceed. lookupTile
 * turns a battle map cell's level into a row of tileLevels. renderMap draws a minimap at 4 pixels
 * per cell from images that loadImages must first fetch from ImageCache.
 */
package jalrator;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapData {

  public static byte levelTable[][];
  public static MapData objects[][];
  public static int ammoPerCoin = 50;
  public static int mapVersion = 0;
  /**
   * Indexed as [mapType][image] with 2 by 9 slots, set by loadImages and emptied by releaseImages.
   */
  private static Image tileImages[][];
  public byte cells[][];
  public String name;
  public int width;
  public int height;

  static {

    // There is one row per map type, and the thresholds ascend. In row 0, cell value 20 is above
    // 19 and at most 21, so it gets level 2. Values above 63 get -1.
    levelTable = new byte[][] {
                     {5, 19, 21, 28, 29, 47, 48, 49, 50, 51, 60, 61, 62, 63
         }
         , {1, 12, 14, 21, 22, 36, 37, 38, 39, 40, 60, 61, 62, 63}};
  }

  public MapData() {
  }

  public static void releaseImages() {
    clearImages();
  }

  public static int factoryIncome;
  public static int turnIncome;
  public static int hqRepair;
  public static int cityRepair;
  /**
   * Rows are chosen by the levelIndex that lookupTile derives. Nothing in this class assigns the
   * array.
   */
  public static byte tileLevels[][];

  public static int lookupTile(int x, int y, int typeIndex) {
  int levelIndex=-1;
    // The side comes from BattleState.selectedSide. Note the index order
    // mapTiles[y][x]. A level with no case, including -1, leaves levelIndex at -1,
    // and the tileLevels access then throws.
    switch (findTileLevel(BattleState.selectedSide,
                          BattleState.mapTiles[y][x])) {
      default:
        break;

      case 0:
        levelIndex = 0;
        break;

      case 1:
      case 2:
        levelIndex = 1;
        break;

      case 3:
        levelIndex = 2;
        break;

      case 4:
        levelIndex = 3;
        break;

      case 5:
        levelIndex = 6;
        break;

      case 6:
      case 10:
      case 11:
        levelIndex = 4;
        break;

      case 7:
      case 12:
      case 13:
        levelIndex = 5;
        break;

      case 8:
      case 9:
        levelIndex = 7;
        break;
    }
    // For example, level 9 reads row 7, and levels 1 and 2 share row 1.
    return tileLevels[levelIndex][typeIndex];
  }

  public static int findTileLevel(int mapType, int cellValue) {

    for (int i = 0; i < levelTable[mapType].length; i++) {

      if (cellValue <= levelTable[mapType][i]) {
        return i;
      }
    }

    return -1;
  }

  public static Image renderMap(int mapType, byte mapData[][]) {
    int type = 0;
    // Each cell becomes a 4x4 block, so the image width is the column count times 4. Every row is
    // drawn with the length of row 0.
    Image image = Image.createImage(mapData[0].length * 4, mapData.length * 4);
    Graphics g = image.getGraphics();

    try {
      for (int i = 0; i < mapData.length; i++) {
        for (int j = 0; j < mapData[0].length; j++) {
          type = findTileLevel(mapType, mapData[i][j]);
          // Levels above 6 move down one slot: level 7 uses image 6, and level 8 uses image 7.
          // Owned cities and factories (levels 10 to 13) use the city and factory image 6.
          if (type > 9) {
            type = 6;
          } else if (type > 6) {
            type--;
          }
          g.drawImage(tileImages[mapType][type], j * 4, i * 4, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
    catch (Exception e) {
      // A failure, such as a null tile image, stops drawing, and the partly drawn image is still
      // returned.
      if (BattleState.debugEnabled) {
        System.out.print(" mapType = " + mapType + "   type = " + type);
      }
      e.printStackTrace();
    }

    return image;
  }

  public static void loadImages() throws IOException {
    tileImages = new Image[2][9];
    for (int i = 0; i < 2; i++) {
      for (int j = 0; j < 9; j++) {
        // Keys follow the pattern smallMap_<type>_<index>, and a key missing from the cache leaves
        // that slot null.
        tileImages[i][j] = ImageCache.getImage("smallMap_" + i + "_" + j + "");
      }
    }

  }

  public static MapData parse(byte map[]) {

    if (map == null) {
      return null;
    }

    MapData mapData = new MapData();

    // The first two bytes are skipped. The next nine bytes are appended as decimal numbers to form
    // the name, so byte 65 adds "65".
    int i = 0;
    // 跳过前两个字节
    i++;
    i++;

    StringBuffer strBuf = new StringBuffer();

    for (int n = 0; n < 9; n++) {
      strBuf.append(map[i++]);
    }

    mapData.name = strBuf.toString();
    // Width and height take one signed byte each.
    mapData.width = map[i++];
    mapData.height = map[i++];
    mapData.cells = new byte[mapData.height][mapData.width];

    // Cells follow row by row, so cells[n][j] is row n, column j.
    for (int n = 0; n < mapData.height; n++) {
      for (int j = 0; j < mapData.width; j++) {
        mapData.cells[n][j] = map[i++];
      }
    }

    return mapData;
  }

  private static void clearImages() {
    if (tileImages != null) {
      for (int i = 0; i < 2; i++) {
        for (int j = 0; j < 9; j++) {
          tileImages[i][j] = null;
        }
      }
      tileImages = null;
    }

  }
}

/*
 * A static image cache keyed by name, filled by unpacking resource packs. loadPack reads an entry
 * count, then for each entry a UTF key, a byte length and that many bytes, and stores the decoded
 * Image under the key. getImage looks an image up, and clearCache empties the cache. For packs
 * whose name contains "battle", entries whose keys contain "map_" are decoded only for the
 * selected side's map or for city, factory and Center tiles. The bytes of every other entry are
 * read and dropped.
 */
package jalrator;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache {

  public static boolean loaded = false;
  public static Hashtable images = new Hashtable();

  /**
   * This instance is used only to reach getClass() for resource loading, and each new ImageCache
   * replaces it.
   */
  private static ImageCache instance;

  static {
    instance = new ImageCache();
  }

  public ImageCache() {
    ImageCache.instance = this;
  }

  /**
   * Returns null, with a console note, when the key was never loaded or the cache has been
   * cleared.
   */
  public static Image getImage(String mSkinAreaCode) {

    if (images.containsKey(mSkinAreaCode)) {

      return (Image) images.get(mSkinAreaCode);
    }
    else {
      System.out.println(mSkinAreaCode + " not found"); //调试语句
      return null;
    }

  }

  public static void loadPack(String folder, String packageName) {

    InputStream itm = instance.getClass().getResourceAsStream(folder +
        packageName);
    int progress = 0;

    if (itm == null) {
      System.out.println(packageName + "not found"); //调试语句
      return;
    }

    DataInputStream dis = new DataInputStream(itm);
    int count;
    boolean isMapFile = false;
    if(packageName.indexOf("battle")!=-1)
      isMapFile = true;
    
    try {

      Image tilesMaket[] = new Image[dis.readInt()];
      System.out.println("Unpack " + tilesMaket.length);

      for (int i = 0; i < tilesMaket.length; i++) {
        String symbol = dis.readUTF();
        count = dis.readInt();
        // A failure while decoding one entry is printed and shown through
        // RedWarCanvas.setErrorText, and the loop goes on to the next entry.
        try {
          byte data[] = new byte[count];
          if (!isMapFile) {
            dis.readFully(data);
            // 图片内容放到容器中
            tilesMaket[i] = Image.createImage(data, 0, data.length);
            // 图片键值方便查找
            images.put(symbol, tilesMaket[i]);
          }
          else {
            //地图类图片
            if(symbol.indexOf("map_")==-1){
              dis.readFully(data);
              // 图片内容放到容器中
              tilesMaket[i] = Image.createImage(data, 0, data.length);
              // 图片键值方便查找
              images.put(symbol, tilesMaket[i]);
            }
            else if ((symbol.indexOf("map_0") != -1 && BattleState.selectedSide == 0) ||
                     (symbol.indexOf("map_1") != -1 && BattleState.selectedSide == 1) ||
                     symbol.indexOf("map_city") != -1 || 
                     symbol.indexOf("map_factory") != -1 ||
                     symbol.indexOf("map_Center") != -1
            ) {
              dis.readFully(data);

              // 图片内容放到容器中
              tilesMaket[i] = Image.createImage(data, 0, data.length);
              // 图片键值方便查找
              images.put(symbol, tilesMaket[i]);
            }
            else {
              // Reading past the unused bytes keeps the stream aligned on the next entry's key.
              dis.readFully(data);
            }
          }
        }
        catch (Exception ex) {
          ex.printStackTrace();
          RedWarCanvas.setErrorText(ex.toString());
        }
        //进度
        if (tilesMaket.length >= 10 &&
            i / (tilesMaket.length / 10) < 10 &&
            progress != i / (tilesMaket.length / 10)) {
          // Progress is reported in tenths. With 25 entries the step is 25/10 = 2, so entry 7
          // gives progress 3, and the < 10 check stops entries 20 to 24 from reporting 10 to 12.
          // Packs with fewer than 10 entries report no progress.
          progress = i / (tilesMaket.length / 10);
          RedWarCanvas.renderFrame(progress);
        }
      }
      dis.close();

    }
    catch (IOException e) {
      e.printStackTrace();
    }

  }

  public static void clearCache() {
    images.clear();
  }

}

package jalrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

import com.si.mng.communication.mobile.MobilePacket;

import support.Emulator;

/** The shipped maps, image packs and balance table, read through the game's own loaders. */
public class GameDataTest {

	/** Does nothing: it only brings up MicroEmulator's device, which decodes the images. */
	public static class Host extends MIDlet {
		protected void startApp() {
		}

		protected void pauseApp() {
		}

		protected void destroyApp(boolean unconditional) {
		}
	}

	@BeforeClass
	public static void loadMapsAndBalance() throws Exception {
		Emulator.start("jalrator.GameDataTest$Host", "jad/redwar.jad");
		// the replay viewer's start: loadLocalMaps, then the (empty) record list; it also gives
		// the canvas the graphics that ImageCache.loadPack's progress frames draw on
		new RedWarCanvas(new RedWarMIDlet()).initSinglePlayer();
		InputStream in = GameDataTest.class.getResourceAsStream("/map/arms.bin");
		byte[] arms = new byte[192];
		new DataInputStream(in).readFully(arms);
		assertEquals("the balance table is 192 bytes", -1, in.read());
		BattleState.loadGameData(arms);
	}

	@Test
	public void eachTileSetHasAPlayableMap() {
		for (int side = 0; side < 2; side++) {
			assertEquals(1, MapData.objects[side].length);
			assertEquals("two light infantry and a carrier", "200000001", MapData.objects[side][0].name);
			BattleState.selectedSide = side;
			BattleState.selectedIndex = 0;
			BattleState.initMapState();
			assertEquals("white HQ", "1,1", BattleState.ownHqX + "," + BattleState.ownHqY);
			assertEquals("black HQ", "6,6", BattleState.enemyHqX + "," + BattleState.enemyHqY);
			assertEquals("a neutral city", MapData.levelTable[side][6], BattleState.mapTiles[3][0]);
			assertEquals("a neutral factory", MapData.levelTable[side][7], BattleState.mapTiles[3][1]);
			for (int y = 0; y < BattleState.mapRows; y++) {
				for (int x = 0; x < BattleState.mapColumns; x++) {
					assertTrue("passable", MapData.lookupTile(x, y, 1) > 0);
				}
			}
		}
	}

	@Test
	public void balanceLetsUnitsMoveFightAndResupply() {
		assertEquals("ammo per coin", 50, MapData.ammoPerCoin);
		for (int type = 0; type < 9; type++) {
			assertTrue("a move fits the 4 fuel of the first turn", Unit.statsTable[type][4] <= 4);
			assertTrue("the turn income pays a move", MapData.turnIncome >= Unit.statsTable[type][4]);
			assertTrue("ammo to resupply", Unit.statsTable[type][8] > 0);
			assertEquals(10, Unit.counterTable[type][type]);
		}
		assertTrue("infantry can fire", Unit.statsTable[0][5] > 0 && Unit.statsTable[0][8] >= Unit.statsTable[0][7]);
	}

	@Test
	public void packsHoldEveryImageTheScreensAskFor() throws Exception {
		ImageCache.clearCache();
		ImageCache.loadPack("/image/", "prepare.pack");
		assertEquals(166, ImageCache.images.size());
		MapData.loadImages();
		assertNotNull(MapData.renderMap(0, MapData.objects[0][0].cells));
		BattleState.selectedSide = 1;
		ImageCache.clearCache();
		ImageCache.loadPack("/image/", "battle.pack");
		assertEquals("317 images, less tile set 0's 47 map tiles", 317 - 47, ImageCache.images.size());
		assertEquals(25, ImageCache.getImage("map_1_36").getWidth());
		Unit.unitFrames = null;
		Unit.loadImages(); // mirrors every unit, tread, fire, dust and trip image
		assertEquals(25, Unit.unitFrames[8][1][2].getWidth());
		ImageCache.clearCache();
	}

	/** A pack read as a jar's or a handset's stream hands it over: a few bytes a read, and a skip that skips less. */
	@Test
	public void aPackReadInPiecesLoadsEveryImage() throws Exception {
		final ClassLoader app = GameDataTest.class.getClassLoader();
		ClassLoader pieces = new ClassLoader(app) { // ImageCache, whose resource streams read in pieces
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.equals("jalrator.ImageCache")) {
					return super.loadClass(name, resolve);
				}
				try {
					byte[] code = Files.readAllBytes(Paths.get(app.getResource("jalrator/ImageCache.class").toURI()));
					return defineClass(name, code, 0, code.length);
				} catch (Exception e) {
					throw new ClassNotFoundException(name, e);
				}
			}

			public InputStream getResourceAsStream(String name) {
				return new FilterInputStream(app.getResourceAsStream(name)) {
					public int read(byte[] b, int off, int len) throws IOException {
						return super.read(b, off, Math.min(len, 16));
					}

					public long skip(long n) throws IOException {
						return super.skip(Math.min(n, 16));
					}
				};
			}
		};
		BattleState.selectedSide = 1;
		Class<?> cache = pieces.loadClass("jalrator.ImageCache");
		Method load = cache.getMethod("loadPack", String.class, String.class);
		Hashtable<?, ?> images = (Hashtable<?, ?>) cache.getField("images").get(null);
		load.invoke(null, "/image/", "prepare.pack");
		assertEquals(166, images.size());
		images.clear();
		load.invoke(null, "/image/", "battle.pack");
		assertEquals("317 images, less tile set 0's 47 map tiles", 317 - 47, images.size());
		assertEquals(25, ((Image) images.get("map_1_36")).getWidth());
	}

	/** The minimap of a map with owned cities and factories (levels 10 to 13) draws them and the cells after them. */
	@Test
	public void theMinimapDrawsOwnedCitiesAndFactories() throws Exception {
		for (int j = 0; j < 9; j++) { // a colour for each minimap tile: the shipped ones are blank
			Image tile = Image.createImage(4, 4);
			Graphics g = tile.getGraphics();
			g.setColor(j * 0x111111);
			g.fillRect(0, 0, 4, 4);
			ImageCache.images.put("smallMap_0_" + j, tile);
		}
		MapData.loadImages();
		Image map = MapData.renderMap(0, new byte[][] { { 60, 61, 62, 63, 6 } }); // white city ... black factory, plain
		int[] row = new int[20];
		map.getRGB(row, 0, 20, 0, 0, 20, 1);
		for (int x = 0; x < 16; x++) {
			assertEquals("the city and factory image", 0xFF666666, row[x]);
		}
		assertEquals("level 1", 0xFF111111, row[16]);
		ImageCache.clearCache();
	}

	/**
	 * A jar with eleven maps of tile set 0, the last one 32 x 32 tiles (1037 bytes): the replay viewer's start and
	 * the prepare screen (told by the server to use the jar's maps) load every one of them.
	 */
	@Test
	public void loadsElevenMapsOfATileSetAndALargeMap() throws Exception {
		File dir = new File(new File(GameDataTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "map");
		dir.mkdir();
		byte[] map = new byte[77];
		new DataInputStream(GameDataTest.class.getResourceAsStream("/map/0_1.bin")).readFully(map);
		MapData[][] shipped = MapData.objects.clone();
		try {
			for (int n = 2; n <= 11; n++) {
				FileOutputStream out = new FileOutputStream(new File(dir, "0_" + n + ".bin"));
				if (n == 11) {
					map = Arrays.copyOf(map, 13 + 32 * 32);
					map[11] = map[12] = 32;
					Arrays.fill(map, 13, map.length, (byte) 6);
				}
				out.write(map);
				out.close();
			}
			new RedWarCanvas(new RedWarMIDlet()).initSinglePlayer();
			assertEquals(11, MapData.objects[0].length);
			assertEquals(32, MapData.objects[0][10].width);

			MapData.objects[0] = null;
			PrepareScreen prepare = new PrepareScreen();
			prepare.init();
			MobilePacket update = new MobilePacket(0);
			update.putString("消息类型", "更新列表");
			update.putString("系统版本号", "" + MapData.mapVersion);
			update.putString("地图列表", "");
			Method handle = PrepareScreen.class.getDeclaredMethod("handleMessage", MobilePacket.class);
			handle.setAccessible(true);
			handle.invoke(prepare, update);
			assertEquals(11, MapData.objects[0].length);
			assertEquals(32, MapData.objects[0][10].height);
		} finally {
			for (int n = 2; n <= 11; n++) {
				new File(dir, "0_" + n + ".bin").delete();
			}
			dir.delete();
			MapData.objects[0] = shipped[0];
			MapData.objects[1] = shipped[1];
		}
	}
}

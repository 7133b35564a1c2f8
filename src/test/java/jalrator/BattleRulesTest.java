package jalrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import support.Emulator;
import support.Ui;

/**
 * The rules under the battle jobs, on a board of map 0_1 (8 x 8) built the way BattleScreen.run builds it,
 * with its AnimationQueue and MapCursorView, played frame by frame without a network: damage and counter-attack,
 * move cost and fuel, occupying, and the turn switch with its income and repairs. Balance (arms.bin): infantry
 * attack 50, defence 10, range 1, move points 3, move cost (fuel) 2, ammo 9 spending 1 a shot; self-propelled
 * guns (type 5) range 2-3; howitzers (type 7) hit a cell and its four neighbours.
 */
public class BattleRulesTest {

	private static BattleScreen screen;
	private static MapCursorView cursor;

	@BeforeClass
	public static void balance() throws Exception {
		Emulator.start("jalrator.GameDataTest$Host", "jad/redwar.jad");
		new RedWarCanvas(new RedWarMIDlet()).initSinglePlayer(); // the maps, and no network (standalone)
		byte[] arms = new byte[192];
		new DataInputStream(BattleRulesTest.class.getResourceAsStream("/map/arms.bin")).readFully(arms);
		BattleState.loadGameData(arms);
		BattleState.selectedSide = 0;
		ImageCache.loadPack("/image/", "battle.pack"); // the cursor view's images, kept for every board
	}

	/** A fresh board with the units at the born points ("白_轻步兵_0:3,3-..."); white's turn, seen by white. */
	private static void board(String white, String black, String born) throws Exception {
		BattleState.selectedSide = 0;
		BattleState.selectedIndex = 0;
		BattleState.initMapState();
		BattleState.whiteTeam = new GameRecord("w", white, 0);
		BattleState.blackTeam = new GameRecord("b", black, 0);
		BattleState.paused = false;
		BattleState.myTurn = true;
		BattleState.viewSide = 0;
		RedWarCanvas.savedMessages = new Vector<Object>(); // standalone, with no recorded messages to replay
		screen = new BattleScreen();
		Ui.set(screen, "smokeList", new Vector<Object>());
		Ui.set(screen, "battleRunning", Boolean.TRUE);
		screen.waitOnTurnEnd = true;
		screen.control = new AnimationQueue(screen);
		screen.control.start();
		BattleState.setupBoard(screen, born);
		cursor = new MapCursorView(screen);
		Ui.set(screen, "cursor", cursor);
		screen.control.setPlayer(cursor);
		Unit.updateVisibility();
	}

	/** The queued entries from the first one not yet played, each as "type key value". */
	private static String queued() throws Exception {
		Vector<?> all = (Vector<?>) Ui.field(screen.control, "animations");
		StringBuilder b = new StringBuilder();
		for (int k = (Integer) Ui.field(screen.control, "playIndex"); k < all.size(); k++) {
			Hashtable<?, ?> e = (Hashtable<?, ?>) all.elementAt(k);
			Object type = e.get("动画类型");
			b.append(b.length() > 0 ? " / " : "").append(type);
			if ("单体受伤".equals(type) || "群体受伤".equals(type)) {
				b.append(' ').append(e.get("受伤的单位")).append(' ').append(e.get("损失的血量"));
			} else if ("攻击".equals(type)) {
				b.append(' ').append(e.get("发动攻击的单位"));
			}
		}
		return b.toString();
	}

	/** Runs game frames (BattleScreen.update) until everything queued has played and the curtain is open. */
	private static void play() throws Exception {
		for (int frame = 0; frame < 2000; frame++) {
			screen.update();
			boolean done = !screen.control.playing && queued().isEmpty() && !(Boolean) Ui.field(screen, "curtainActive");
			if (done) {
				return;
			}
		}
		throw new AssertionError("still playing: " + queued());
	}

	private static Unit unit(String key) {
		return (Unit) BattleState.unitsByName.get(key);
	}

	@Test
	public void damageAndCounterAttack() throws Exception {
		// (50 - (10 + terrain 1)) x counter 10/10 x 100 troops/100 = 39; the counter blow is scaled by the
		// defender's troops left: 39 x 61/100 = 23. Each shot spends one ammo.
		board("100000000", "100000000", "白_轻步兵_0:3,3-黑_轻步兵_0:3,4-");
		Unit.resolveAttack("白_轻步兵_0", 3, 4);
		assertEquals("攻击 白_轻步兵_0 / 单体受伤 黑_轻步兵_0 39 / 攻击 黑_轻步兵_0 / 单体受伤 白_轻步兵_0 23 / 待命", queued());
		play();
		assertEquals(61, unit("黑_轻步兵_0").troops);
		assertEquals(77, unit("白_轻步兵_0").troops);
		assertEquals(8, unit("白_轻步兵_0").ammo);
		assertEquals(8, unit("黑_轻步兵_0").ammo);

		// no counter-attack from a unit the hit destroys; it leaves the board
		board("100000000", "100000000", "白_轻步兵_0:3,3-黑_轻步兵_0:3,4-");
		unit("黑_轻步兵_0").troops = 39;
		Unit.resolveAttack("白_轻步兵_0", 3, 4);
		assertEquals("攻击 白_轻步兵_0 / 单体受伤 黑_轻步兵_0 39 / 待命", queued());
		play();
		assertTrue(unit("黑_轻步兵_0").dead);
		assertNull(BattleState.boardUnitIds[4][3]);

		// none from a unit out of ammo, nor from artillery (types 5-7)
		board("100000000", "100001000", "白_轻步兵_0:3,3-黑_轻步兵_0:3,4-黑_自走炮_0:2,3-");
		unit("黑_轻步兵_0").ammo = 0;
		Unit.resolveAttack("白_轻步兵_0", 3, 4);
		Unit.resolveAttack("白_轻步兵_0", 2, 3);
		assertEquals("攻击 白_轻步兵_0 / 单体受伤 黑_轻步兵_0 39 / 待命 / 攻击 白_轻步兵_0 / 单体受伤 黑_自走炮_0 44 / 待命",
				queued());

		// none from a unit the attacker outranges: guns fire at distance 2, infantry reaches 1
		board("000001000", "100000000", "白_自走炮_0:3,2-黑_轻步兵_0:3,4-");
		Unit.resolveAttack("白_自走炮_0", 3, 4);
		assertEquals("攻击 白_自走炮_0 / 单体受伤 黑_轻步兵_0 39 / 待命", queued());

		// a howitzer hits the cell and its four neighbours, friend or foe, with its raw attack x troops/100
		board("000000010", "300000000", "白_榴弹炮_0:0,0-黑_轻步兵_0:4,4-黑_轻步兵_1:4,5-黑_轻步兵_2:5,5-");
		Unit.resolveAttack("白_榴弹炮_0", 4, 4);
		assertEquals("攻击 白_榴弹炮_0 / 群体受伤 黑_轻步兵_0:黑_轻步兵_1: 50:50: / 待命", queued());
	}

	@Test
	public void moveCostAndFuel() throws Exception {
		board("100000000", "100000000", "白_轻步兵_0:3,3-黑_轻步兵_0:5,3-");
		BattleState.mapTiles[2][3] = MapData.levelTable[0][3]; // hills: cost 2
		BattleState.mapTiles[4][3] = MapData.levelTable[0][5]; // level 5: infantry cannot enter
		MapCursorView.cursorX = 3;
		MapCursorView.cursorY = 3;
		cursor.updateSelection();
		cursor.handleKey(Key.Codes.fire);
		assertEquals("move, attack, standby", "[0, 2, 1]", Ui.field(cursor, "actionOptions").toString());
		cursor.handleKey(Key.Codes.fire);
		assertEquals(0, cursor.screenState);
		byte[][] left = (byte[][]) Ui.field(cursor, "moveCost");
		// 3 move points: plain costs 1, so 2 left next door and 1 two cells away; 3 cells away nothing is left
		assertEquals(2, left[3][2]);
		assertEquals(1, left[3][1]);
		assertEquals(0, left[3][0]);
		assertEquals("hills cost 2", 1, left[2][3]);
		assertEquals("impassable", 0, left[4][3]);
		assertEquals("a visible enemy blocks its cell", 0, left[3][5]);
		assertEquals(2, left[3][4]);

		// each unit that acts spends its move cost from the side's fuel; short of it, no commands
		cursor.handleKey(Key.Codes.back);
		screen.control.addStandby("白_轻步兵_0");
		play();
		assertEquals(4 - 2, BattleState.whiteFuel);
		assertTrue(unit("白_轻步兵_0").waiting);
		board("200000000", "100000000", "白_轻步兵_0:3,3-白_轻步兵_1:1,1-黑_轻步兵_0:5,3-");
		BattleState.whiteFuel = 1;
		cursor.handleKey(Key.Codes.fire);
		assertEquals("no command list", 10, cursor.screenState);
	}

	@Test
	public void occupyAndTheTurnSwitch() throws Exception {
		// infantry occupies a neutral factory (level 7): it turns black and adds to black's factory count
		board("100000000", "200000000", "白_轻步兵_0:0,0-黑_轻步兵_0:4,4-黑_轻步兵_1:6,6-");
		BattleState.mapTiles[4][4] = MapData.levelTable[0][7];
		screen.control.addOccupy(1, 4, 4);
		play();
		assertEquals(MapData.levelTable[0][13], BattleState.mapTiles[4][4]);
		assertEquals(1, BattleState.blackFactories);
		assertEquals(0, BattleState.whiteFactories);

		// 回合切换 on my (white) turn: black's turn begins once the curtain opens; black's units are fresh, black
		// earns 100 + 10 a factory, and its unit on its HQ (6,6) gets 30 troops back, up to 100
		unit("黑_轻步兵_0").waiting = true;
		unit("黑_轻步兵_1").troops = 85;
		screen.control.addRoundSwitch("12");
		play();
		assertFalse(BattleState.myTurn);
		assertFalse("black's turn", BattleState.whiteTurn);
		assertEquals(4 + 100 + 10, BattleState.blackFuel);
		assertEquals(4, BattleState.whiteFuel);
		assertEquals(100, unit("黑_轻步兵_1").troops);
		assertFalse(unit("黑_轻步兵_0").waiting);
		assertEquals(0, screen.turnSeconds);
	}
}

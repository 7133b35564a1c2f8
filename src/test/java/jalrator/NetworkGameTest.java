package jalrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import support.Emulator;
import support.Ui;

/**
 * The networked game from the host's handset: the platform MIDlet (alpha) takes the first seat (71) and the guest
 * (beta) is a raw socket. P15 entry, G1 loading, the newbie guide through G2 map, G3 army and G4 ammo, G6 extras,
 * G5 ready and battle start with the born points on the board. One handset per JVM: the tests run in order on it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkGameTest {

	private static Table.Player beta;

	@BeforeClass
	public static void enter() throws Exception {
		beta = Table.open();
		Table.enterGame();
	}

	@Test
	public void t1Loading() throws Exception {
		// G1: balance data (200), the map list (更新) with both tile sets, my own record as host
		assertEquals(192, RedWarCanvas.armsData.length);
		assertEquals(MapData.ammoPerCoin, RedWarCanvas.armsData[0]);
		assertTrue(MapData.objects[0].length > 0 && MapData.objects[1].length > 0);
		assertEquals("maps fetched from the server", 2, Table.field("mapDownloadIndex"));
		assertEquals("alpha", BattleState.myPlayer.title);
		assertSame(BattleState.myPlayer, BattleState.otherTeam);
		assertTrue("sound on was answered", BattleState.soundOn);
	}

	@Test
	public void t2GuestArrivesAndHostChoosesMapWithTheGuide() throws Exception {
		// the guest sits down: each side gets the other's record
		assertEquals(71, beta.send(71));
		assertEquals("房客", beta.await("玩家信息", "beta").get("玩家角色"));
		assertEquals("房主", beta.await("玩家信息", "alpha").get("玩家角色"));
		Table.await("the guest's record", new Callable<Boolean>() {
			public Boolean call() {
				return BattleState.lastTeam != null && BattleState.opponent == BattleState.lastTeam;
			}
		});
		assertEquals("beta", BattleState.lastTeam.title);

		// G6 newbie guide: after loading; the right button leads the host to the map choice
		Table.awaitDialog("新手导向");
		Emulator.key(Key.Codes.rightSoft);
		Table.awaitScreen(1);
		Emulator.key(Key.Codes.back); // closes the guide's note

		// G2: the first map of tile set 1 (right, fire); the guest gets it with the default formation
		Emulator.key(Key.Codes.right);
		Emulator.key(Key.Codes.fire);
		Map<String, String> map = beta.await("地图选择");
		assertEquals("1", map.get("地图类型"));
		assertEquals("0", map.get("地图编号"));
		assertEquals(MapData.objects[1][0].name, map.get("阵型"));
		assertNotNull(BattleState.mapImage);
	}

	@Test
	public void t3ArmyWithoutUnitsIsRefused() throws Exception {
		// G3: the guide goes on to the army; an army without units is refused
		Table.awaitScreen(4);
		Emulator.key(Key.Codes.back);
		int[] counts = ((int[]) Table.field("ammoCounts")).clone();
		for (int row = 0; row < 9; row++) {
			Table.keys(Key.Codes.left, counts[row]);
			Emulator.key(Key.Codes.down);
		}
		Emulator.key(Key.Codes.confirm);
		Table.awaitDialog(BattleState.messages[38]);
		Emulator.key(Key.Codes.back);
		Table.keys(Key.Codes.up, 8);
		Emulator.key(Key.Codes.right); // one light infantry
		Emulator.key(Key.Codes.confirm);
		Table.awaitScreen(3);
		assertEquals("100000000", BattleState.myPlayer.formation);
	}

	@Test
	public void t4Ammo() throws Exception {
		// G4: then the ammo; 200 to the field, confirmed by the server
		Emulator.key(Key.Codes.back);
		long stock = BattleState.myPlayer.storedAmmo;
		Emulator.key(Key.Codes.right);
		Table.keys(Key.Codes.up, 2);
		Emulator.key(Key.Codes.confirm);
		Table.awaitPrepare("the server's answer", "configState", 2);
		assertTrue((Boolean) Table.field("configSuccess"));
		Map<String, String> record = beta.await("玩家信息", "alpha");
		assertEquals("200", record.get("上场弹药数"));
		assertEquals("100000000", record.get("阵型"));
		Table.await("my record with the new counts", new Callable<Boolean>() {
			public Boolean call() {
				return BattleState.myPlayer.ammoOnField == 200;
			}
		});
		assertEquals(stock - 200, BattleState.myPlayer.storedAmmo);
		Emulator.key(Key.Codes.back);
		Table.awaitScreen(0);
		Table.awaitDialog("准备战斗");
		Emulator.key(Key.Codes.back);
	}

	@Test
	public void t5ChatFriendInfoHelpSound() throws Exception {
		// G6: chat both ways (key 0 opens the chat form)
		Emulator.key(Key.Codes.NUM0);
		Form chat = Ui.awaitForm(ChatForm.class);
		((TextField) chat.get(1)).setString("hello");
		Emulator.command(chat, BattleState.messages[29]);
		assertEquals("alpha说:hello", beta.await("聊天").get("聊天内容"));
		beta.game("聊天", "聊天内容", "hi");
		final StringItem newest = (StringItem) chat.get(3);
		Table.await("the guest's line", new Callable<Boolean>() {
			public Boolean call() {
				return newest.getText().startsWith("beta说:hi");
			}
		});
		assertEquals(BattleState.messages[24] + "hello\n", ((StringItem) chat.get(4)).getText());
		Emulator.command(chat, BattleState.messages[28]);
		Table.awaitScreen(0);

		// G6: add the guest as a friend (menu 5, item 10), player info (11), help (6), sound off and on (4)
		Table.menu(5, 10);
		Table.awaitDialog("beta");
		Emulator.key(Key.Codes.confirm);
		Table.awaitDialog("添加好友成功");
		Emulator.key(Key.Codes.back);
		Emulator.key(Key.Codes.back); // closes the menu
		Table.menu(11);
		Table.awaitScreen(7);
		Emulator.key(Key.Codes.back);
		Table.awaitScreen(0);
		Table.menu(6);
		Table.awaitScreen(8);
		Emulator.key(Key.Codes.right);
		Table.awaitPrepare("the second help page", "pageIndex", 1);
		Emulator.key(Key.Codes.back);
		Table.awaitScreen(0);
		Table.menu(4); // the menu stays open on the sound item
		Table.await("sound off", new Callable<Boolean>() {
			public Boolean call() {
				return !BattleState.soundOn;
			}
		});
		Emulator.key(Key.Codes.fire);
		Table.await("sound on", new Callable<Boolean>() {
			public Boolean call() {
				return BattleState.soundOn;
			}
		});
		Emulator.key(Key.Codes.back);
	}

	@Test
	public void t6ReadyAndBattleStartWithBornPoints() throws Exception {
		// G5: both ready (the guest with a larger army); the battle starts on both sides
		Table.menu(0);
		assertEquals("100000000", beta.await("准备战斗", "alpha").get("排兵布阵"));
		beta.game("准备战斗", "玩家名字", "beta", "排兵布阵", "321000001");
		Map<String, String> start = beta.await("战斗开始");
		assertEquals("alpha", start.get("白色玩家"));
		assertEquals("beta", start.get("黑色玩家"));
		Table.await("the battle screen is loaded", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Ui.field(Emulator.current(), "battleScreen") != null && !RedWarCanvas.inputLocked;
			}
		});
		assertSame(BattleState.whiteTeam, BattleState.myPlayer);
		assertTrue("white moves first", BattleState.myTurn);
		assertEquals(0, BattleState.viewSide);
		assertEquals(start.get("出生点"), BattleState.bornPoint);

		// the born points: each unit on its own cell, on terrain every unit type can enter
		assertEquals(1, BattleState.whiteUnitIds.length);
		assertEquals(7, BattleState.blackUnitIds.length);
		Set<String> cells = new HashSet<String>();
		for (Object o : BattleState.unitsByName.values()) {
			Unit u = (Unit) o;
			assertTrue(u.key + " has a cell of its own", cells.add(u.getCellX() + "," + u.getCellY()));
			assertEquals(u.key, BattleState.boardUnitIds[u.getCellY()][u.getCellX()]);
			int level = MapData.findTileLevel(BattleState.selectedSide, BattleState.mapTiles[u.getCellY()][u.getCellX()]);
			assertFalse(u.key + " on terrain level " + level, level == 3 || level == 5 || level < 0);
		}
	}
}

package jalrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.si.mng.framework.MNGMIDlet;

import support.Emulator;
import support.Platform;

/**
 * The networked game from the guest's handset: the raw player (beta) holds the table and picks the maps; the
 * platform MIDlet (alpha) sits down second. G2 seen by the guest, the guest promoted when the host leaves (73),
 * G7 leaving back to the platform (P15) while the other sees 玩家退出, entering again, and G3 in the guide. One
 * handset per JVM: the tests run in order on it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GuestGameTest {

	private static Table.Player beta;

	@BeforeClass
	public static void enter() throws Exception {
		beta = Table.open();
		assertEquals(71, beta.send(71));
		beta.game("地图选择", "地图编号", "0", "地图类型", "0");
		Table.enterGame();
	}

	@Test
	public void t1GuestSeesTheMapChoices() throws Exception {
		// a guest arriving after the map choice: my record, the map with its default formation, the host's record
		assertSame(BattleState.myPlayer, BattleState.lastTeam);
		assertEquals("beta", BattleState.otherTeam.title);
		assertSame(BattleState.otherTeam, BattleState.opponent);
		assertEquals(0, BattleState.selectedSide);
		assertEquals(MapData.objects[0][0].name, BattleState.myPlayer.formation);
		assertEquals("房客", beta.await("玩家信息", "alpha").get("玩家角色"));
		Emulator.key(Key.Codes.leftSoft); // free configuration, not the newbie guide

		// G2: the host picks another map; the guest's screen follows
		beta.game("地图选择", "地图编号", "0", "地图类型", "1");
		Table.await("the new map on the guest's screen", new Callable<Boolean>() {
			public Boolean call() {
				return BattleState.selectedSide == 1 && BattleState.mapImage != null;
			}
		});
		assertEquals(MapData.objects[1][0].name, BattleState.otherTeam.formation);
	}

	@Test
	public void t2HostLeavesAndGuestIsPromoted() throws Exception {
		// the host leaves (73): the guest sees 玩家退出 and becomes the host, with no map chosen
		assertEquals(73, beta.send(73));
		Table.await("the guest is promoted", new Callable<Boolean>() {
			public Boolean call() {
				return BattleState.otherTeam == BattleState.myPlayer && BattleState.lastTeam == null;
			}
		});
		assertNull(BattleState.opponent);
		assertEquals(-1, BattleState.selectedSide);
	}

	@Test
	public void t3LeaveToThePlatform() throws Exception {
		// beta comes back as the guest; G7: alpha leaves (back, confirm) to the platform's main menu
		beta.inbox.clear();
		assertEquals(71, beta.send(71));
		assertEquals("房客", beta.await("玩家信息", "beta").get("玩家角色"));
		Table.await("the new guest", new Callable<Boolean>() {
			public Boolean call() {
				return BattleState.lastTeam != null && "beta".equals(BattleState.lastTeam.title);
			}
		});
		Table.awaitScreen(0);
		Emulator.key(Key.Codes.back);
		Table.awaitDialog(BattleState.messages[23]);
		Emulator.key(Key.Codes.confirm);
		Platform.awaitScreen(4);
		assertFalse(MNGMIDlet.joinGame);
		beta.await("玩家退出", "alpha");
		Map<String, String> own = beta.await("玩家信息", "beta");
		assertEquals("房主", own.get("玩家角色"));
	}

	@Test
	public void t4EnterAgain() throws Exception {
		// P15 again: the second game needs no loading from the server and no sound question
		Table.enterGame();
		assertSame(BattleState.myPlayer, BattleState.lastTeam);
		Table.await("the host's record", new Callable<Boolean>() {
			public Boolean call() {
				return BattleState.otherTeam != null && "beta".equals(BattleState.otherTeam.title);
			}
		});
	}

	@Test
	public void t5ArmyConfirmedThenRightAndLeftWhileTheScreenSlidesOut() throws Exception {
		// G3: the host picks a map; the guide leads the guest to the army, confirmed and at once right and left
		beta.game("地图选择", "地图编号", "0", "地图类型", "0");
		Table.awaitDialog("进入导向");
		Emulator.key(Key.Codes.rightSoft); // 下一步
		Table.awaitScreen(4);
		Emulator.key(Key.Codes.back); // closes the guide's note
		Emulator.key(Key.Codes.confirm);
		Emulator.key(Key.Codes.right);
		Emulator.key(Key.Codes.left);
		Table.awaitScreen(3); // the ammo, next in the guide
		assertEquals(MapData.objects[0][0].name, BattleState.myPlayer.formation);
	}
}

package jalrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.si.mng.framework.MNGMIDlet;

import support.Emulator;
import support.Ui;

/**
 * How a battle ends, from the guest's handset (alpha, black) against a raw host (beta, white): a draw asked and
 * agreed (G11), a draw refused, a dropped connection taken up again (G14) and a surrender (G11), and the opponent
 * leaving (G11). After each result the player goes back to the prepare screen with fresh records, and the next
 * battle starts there. One handset per JVM: the tests run in order on it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleEndTest {

	private static Table.Player beta;

	@BeforeClass
	public static void battle() throws Exception {
		beta = Table.open();
		BattleTest.start(beta, "100000000");
	}

	/** Closes the start summary and takes the turn from the opponent. */
	private static void myTurn() throws Exception {
		BattleTest.awaitDialog(9);
		Emulator.key(Key.Codes.fire);
		beta.game("回合切换", "本回合所花时间", "2");
		BattleTest.awaitTurn(true);
	}

	/** The result dialog of that state, closed; the panel if any; no saving; the prepare screen. */
	private static void backToPrepare(int state, String text) throws Exception {
		BattleTest.awaitDialog(state);
		assertTrue(BattleTest.dialog(), BattleTest.dialog().contains(text));
		Emulator.key(Key.Codes.back);
		if (state != 2) {
			Table.await("the result panel", new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return !BattleTest.screen().dialogShown;
				}
			});
			Emulator.key(Key.Codes.fire);
		}
		BattleTest.awaitDialog(15);
		Emulator.key(Key.Codes.back);
		Table.awaitScreen(0);
	}

	@Test
	public void t1DrawAgreed() throws Exception {
		// G11: my draw request (menu 8) reaches the opponent; its 同意 ends the battle in 和局 for both
		myTurn();
		BattleTest.menu(8);
		assertEquals("alpha", beta.await("求和请求").get("请求者名字"));
		beta.game("求和反馈", "求和反馈", "同意");
		Map<String, String> draw = beta.await("和局");
		assertEquals("alpha", draw.get("请求者名字"));
		assertEquals("beta", draw.get("回复者名字"));
		BattleTest.awaitDialog(6);
		assertTrue(BattleTest.dialog().contains("同意"));
		Emulator.key(Key.Codes.back);
		backToPrepare(2, BattleState.messages[58]);
		assertEquals("0", beta.await("玩家信息", "alpha").get("上场弹药数"));
	}

	@Test
	public void t2DrawRefusedConnectionTakenUpAgainAndSurrender() throws Exception {
		BattleTest.again(beta, "100000000");
		// G11: the opponent's draw request, refused by BACK: 求和反馈 拒绝
		BattleTest.awaitDialog(9);
		Emulator.key(Key.Codes.fire);
		beta.game("求和请求", "请求者名字", "beta");
		BattleTest.awaitDialog(5);
		assertEquals(BattleState.messages[55], BattleTest.dialog().substring(0, BattleState.messages[55].length()));
		Emulator.key(Key.Codes.back);
		assertEquals("拒绝", beta.await("求和反馈").get("求和反馈"));

		// G14: the connection drops; the seat waits, the opponent's move meanwhile is kept for me
		MNGMIDlet.stopNet();
		Table.await("the reconnect question", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return (Boolean) Ui.field(BattleTest.screen(), "reconnecting") && BattleTest.screen().dialogShown;
			}
		});
		assertTrue(BattleTest.dialog().startsWith("网络断连"));
		beta.game("移动+待命", "要移动的单位", "白_轻步兵_1", "移动路径", "(2$1)(2$2)(2$3)");
		// a reconnect (1000) that matches no dropped seat is refused (202)
		Thread.sleep(300);
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), Table.port)) {
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			out.writeInt(12);
			out.writeInt(1000);
			out.writeLong(99L);
			out.flush();
			DataInputStream in = new DataInputStream(s.getInputStream());
			assertEquals(1000, in.readInt());
			assertEquals(202, in.readInt());
		}
		Emulator.key(Key.Codes.confirm); // reconnect: 1000 with my session, answered 201
		Table.await("connected again", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !(Boolean) Ui.field(BattleTest.screen(), "reconnecting");
			}
		});
		BattleTest.awaitUnitAt("白_轻步兵_1", 2, 3);

		// G11: surrender on my turn (menu 10, confirmed): 投降; I lose (失败), the opponent wins (胜利)
		beta.game("回合切换", "本回合所花时间", "2");
		BattleTest.awaitTurn(true);
		BattleTest.menu(10);
		BattleTest.awaitDialog(12);
		Emulator.key(Key.Codes.confirm);
		assertTrue(beta.await("胜利").get("原因").startsWith("对方投降，你获得了胜利"));
		backToPrepare(1, "你投降了");
	}

	@Test
	public void t3TheOpponentLeaves() throws Exception {
		// G11: the opponent leaves the table (73) during the battle: I win, and become the host
		BattleTest.again(beta, "100000000");
		BattleTest.awaitDialog(9);
		Emulator.key(Key.Codes.fire);
		assertEquals(73, beta.send(73));
		backToPrepare(0, "对方已离开");
		Table.await("I host the table", new Callable<Boolean>() {
			public Boolean call() {
				return BattleState.otherTeam == BattleState.myPlayer && BattleState.lastTeam == null;
			}
		});
		assertTrue("still in the game", MNGMIDlet.joinGame);
	}
}

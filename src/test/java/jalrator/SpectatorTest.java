package jalrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

import support.Emulator;
import support.Ui;

/**
 * G13: watching a table's battle (观战者). Two raw players (beta white, gamma black) are already fighting when the
 * platform MIDlet (alpha) enters the game (71) and is seated as a spectator: it gets the battle so far, then each
 * relayed action, switches the viewed side, and sees the result.
 */
public class SpectatorTest {

	@Test
	public void watchABattleSwitchSidesAndSeeItsEnd() throws Exception {
		final Table.Player beta = Table.open();
		Table.Player gamma = new Table.Player(Table.port, "gamma", "10003");
		assertEquals(71, beta.send(71));
		assertEquals(71, gamma.send(71));
		beta.game("地图选择", "地图编号", "0", "地图类型", "0");
		beta.game("准备战斗", "玩家名字", "beta", "排兵布阵", "200000000");
		gamma.game("准备战斗", "玩家名字", "gamma", "排兵布阵", "100000001");
		beta.await("战斗开始");
		gamma.await("战斗开始");
		beta.game("移动+待命", "要移动的单位", "白_轻步兵_1", "移动路径", "(2$1)(3$1)(4$1)");

		// 71 at a full table: a spectator; the battle so far comes after the map (收到地图信息)
		Emulator.key(Key.Codes.confirm);
		Table.await("the game's canvas", new Callable<Boolean>() {
			public Boolean call() {
				return Emulator.current() instanceof RedWarCanvas;
			}
		});
		Emulator.key(Key.Codes.leftSoft); // sound on
		Table.await("the battle screen", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Ui.field(Emulator.current(), "battleScreen") != null && !RedWarCanvas.inputLocked;
			}
		});
		assertTrue(BattleState.paused);
		BattleTest.awaitDialog(9);
		assertTrue(BattleTest.dialog().startsWith("双方对战1回合以上"));
		Emulator.key(Key.Codes.fire);
		BattleTest.awaitUnitAt("白_轻步兵_1", 4, 1);
		assertEquals("the white side is shown first", 0, BattleState.viewSide);

		// the turn passes; black's move is seen too; 求和请求 asks nothing of a spectator
		beta.game("回合切换", "本回合所花时间", "9");
		gamma.game("求和请求", "请求者名字", "gamma");
		gamma.game("移动+待命", "要移动的单位", "黑_运兵车_0", "移动路径", "(7$6)(7$5)(6$5)");
		BattleTest.awaitUnitAt("黑_运兵车_0", 6, 5);
		assertFalse(BattleState.whiteTurn);
		assertFalse(BattleTest.screen().dialogShown);

		// key 9 switches the viewed side: black's units and fog, and black is acting
		Emulator.key(Key.Codes.NUM9);
		Table.await("the black side", new Callable<Boolean>() {
			public Boolean call() {
				return BattleState.viewSide == 1;
			}
		});
		assertTrue(BattleState.myTurn);
		assertTrue(BattleTest.unit("黑_运兵车_0").visible);
		assertEquals(0, BattleTest.unit("黑_运兵车_0").frameIndex);

		// black surrenders: the spectator gets the winner's 胜利 as a summary of both sides
		gamma.game("投降");
		gamma.await("失败");
		BattleTest.awaitDialog(0);
		assertTrue(BattleTest.dialog(), BattleTest.dialog().startsWith("beta" + BattleState.messages[43].replace("$", "")));
		Emulator.key(Key.Codes.back);
		BattleTest.awaitDialog(15);
		Emulator.key(Key.Codes.back);
		Table.awaitScreen(0);
		assertTrue("still watching", BattleState.paused);
	}
}

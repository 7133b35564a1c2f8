package jalrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.si.mng.framework.MNGMIDlet;
import com.si.mng.room.ui.RoomView;

import support.Emulator;
import support.Platform;
import support.Ui;

/**
 * P16 in room mode (SeatNum 2): sitting down (77) leads into the game as for 71, leaving (78) back to the table
 * list, and watching (79) leads into it as a spectator. The other player is a raw socket at the same table. One
 * handset per JVM: the tests run in order on it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomGameTest {

	private static Table.Player beta;

	private static void awaitView(final int mode) throws Exception {
		Ui.await("room view " + mode, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				RoomView v = Platform.canvas() == null ? null : Platform.canvas().roomUi;
				return v != null && Platform.canvas().screen == 19 && Emulator.current() == Platform.canvas()
						&& (Integer) Ui.field(v, "viewMode") == mode
						&& Ui.field(v, mode == 0 ? "tableInfos" : mode == 1 ? "tableStates" : "seatInfo") != null;
			}
		});
		Thread.sleep(200);
	}

	@BeforeClass
	public static void rooms() throws Exception {
		beta = Table.open("SeatNum", "2");
	}

	@Test
	public void t1Sit() throws Exception {
		Emulator.key(Key.Codes.fire); // 游戏: the rooms
		awaitView(0);
		Emulator.key(Key.Codes.fire); // room 1
		awaitView(1);
		Emulator.key(Key.Codes.fire); // table 1
		awaitView(2);
		Emulator.key(Key.Codes.fire); // the empty seat 1: 77
		Table.awaitGame();
		assertSame(BattleState.myPlayer, BattleState.otherTeam);

		// the raw player takes the other seat of that table
		assertEquals(201, beta.wire.send(33, 1).get(0));
		assertEquals(201, beta.wire.send(41, "", 0).get(0));
		assertEquals(77, beta.send(77, 1));
		assertEquals("房客", beta.await("玩家信息", "beta").get("玩家角色"));
		Table.await("the guest's record", new Callable<Boolean>() {
			public Boolean call() {
				return BattleState.lastTeam != null && "beta".equals(BattleState.lastTeam.title);
			}
		});
	}

	@Test
	public void t2LeaveTheSeat() throws Exception {
		// leaving the seat (78): back to the table list; the other sees 玩家退出 and holds the table
		Emulator.key(Key.Codes.leftSoft); // free configuration
		Emulator.key(Key.Codes.back);
		Emulator.key(Key.Codes.confirm);
		awaitView(1);
		assertFalse(MNGMIDlet.joinGame);
		beta.await("玩家退出", "alpha");
		assertEquals("房主", beta.await("玩家信息", "beta").get("玩家角色"));
	}

	@Test
	public void t3WatchAndLeave() throws Exception {
		// watching (79) from the seat view's menu: the game as a spectator, and out again
		Emulator.key(Key.Codes.fire);
		awaitView(2);
		Emulator.key(Key.Codes.confirm);
		Table.keys(Key.Codes.down, 2);
		Emulator.key(Key.Codes.fire);
		Table.awaitGame();
		assertTrue(BattleState.paused);
		Table.await("the host's record", new Callable<Boolean>() {
			public Boolean call() {
				return BattleState.otherTeam != null && "beta".equals(BattleState.otherTeam.title);
			}
		});
		Emulator.key(Key.Codes.back);
		Emulator.key(Key.Codes.confirm);
		awaitView(1);
	}
}

package com.si.mng.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.si.mng.framework.MNGMIDlet;
import com.si.mng.framework.ui.AccountForm;
import com.si.mng.room.struc.RoomInfo;
import com.si.mng.room.struc.SeatTable;
import com.si.mng.room.struc.TableState;
import com.si.mng.room.ui.RoomView;

import support.Emulator;
import support.Platform;
import support.StandIn;
import support.Ui;
import support.WireClient;

/**
 * P16 in room mode (SeatNum 2) for "alpha", in this order: the room list; tracking the friend "bravo" to his table 2 in
 * room 1, then leaving that table; "charlie"'s table 1, locked with "123": a wrong then the right password; watching
 * hands over to the game; the game leaving returns to the tables; back to the rooms and in again; auto-pair; find
 * without a number; find, lock and enter an empty table; sitting down hands over to the game. bravo and charlie are raw
 * sockets, seated. The game's own screens in room mode are jalrator.RoomGameTest's.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomTest {

	private static WireClient bravo, charlie;

	/** A raw user of game 1, logged in, seated at the table of room 1 (0-based number) with the password. */
	private static WireClient seated(int port, String nick, String uin, String password, int table) throws Exception {
		WireClient c = new WireClient(port);
		assertEquals(1, c.register(nick, "pass2", uin).get(0));
		c.send(500, 1L, "1.0", uin, "sid");
		assertEquals(5, c.login(uin));
		assertEquals(201, c.ask(33, 1).get(0));
		assertEquals(201, c.ask(41, password, table).get(0));
		assertEquals(201, c.ask(77, 0).get(0));
		return c;
	}

	@BeforeClass
	public static void logIn() throws Exception {
		int port = StandIn.start("1.0", 2);
		bravo = seated(port, "bravo", "20002", "", 1);
		charlie = seated(port, "charlie", "20003", "123", 0);
		try (WireClient setup = new WireClient(port)) { // alpha, with bravo as a friend
			assertEquals(1, setup.register("alpha", "pass1", "10001").get(0));
			assertEquals(5, setup.login("10001"));
			assertEquals(201, setup.send(127, "bravo").get(0));
			setup.send(13);
		}
		Platform.startToLoginMenu(StandIn.jad(port, "SeatNum", "2"));
		Platform.login();
	}

	@AfterClass
	public static void closeOthers() throws Exception {
		bravo.close();
		charlie.close();
	}

	private static RoomView view() {
		return Platform.canvas().roomUi;
	}

	/** Waits for the room screen (19) in the view mode: 0 rooms, 1 tables, 2 seats. */
	private static void awaitView(final int mode) throws Exception {
		Platform.awaitScreen(19);
		Ui.await("room view " + mode, () -> (Integer) Ui.field(view(), "viewMode") == mode);
	}

	/** The popup of the table list: the entry (0 enter, 1 auto-pair, 2 find, 3 lock) chosen. */
	private static void tableMenu(int entry) throws Exception {
		Emulator.key(Key.Codes.confirm);
		Platform.choose(entry);
	}

	/** The table at the cursor, fired; its password form filled in. */
	private static void enterLockedTable(String password) throws Exception {
		Emulator.key(Key.Codes.fire);
		Form form = Ui.awaitForm(AccountForm.class);
		assertEquals("桌子密码", form.getTitle());
		Ui.type(form, 0, password);
		Emulator.command(form, "确认");
	}

	private static void awaitGameStart() throws Exception {
		Ui.await("the platform starts the game logic", () -> MNGMIDlet.joinGame);
		assertNull("the platform canvas is released for the game", MNGMIDlet.pCanvas);
	}

	@Test
	public void a_roomList() throws Exception {
		Emulator.key(Key.Codes.fire);
		awaitView(0);
		RoomInfo[] rooms = (RoomInfo[]) Ui.field(view(), "tableInfos");
		assertEquals(2, rooms.length);
		assertEquals("房间1", rooms[0].roomName);
		assertEquals("room number, sent back to enter", 1, rooms[0].roomId);
		Emulator.key(Key.Codes.back);
		Platform.awaitScreen(4);
	}

	@Test
	public void b_trackAFriendToHisTableThenLeaveIt() throws Exception {
		Emulator.key(Key.Codes.right);
		Emulator.key(Key.Codes.fire);
		Platform.awaitScreen(6);
		assertEquals("bravo is in room 1", 1, Platform.canvas().friends[0].roomId);
		assertEquals("at table 2 (0-based 1)", 1, Platform.canvas().friends[0].tableId);
		Emulator.key(Key.Codes.fire);
		Platform.choose(3); // 追踪好友
		awaitView(2);
		SeatTable seats = (SeatTable) Ui.field(view(), "seatInfo");
		assertEquals("bravo", seats.seats[0].playerName);

		Emulator.key(Key.Codes.back);
		awaitView(1);
	}

	@Test
	public void c_lockedTableRefusesAWrongPassword() throws Exception {
		TableState[] tables = (TableState[]) Ui.field(view(), "tableStates");
		assertEquals(10, tables.length);
		assertTrue("charlie's table is locked", tables[0].locked);
		assertEquals("with a player", 1, tables[0].state);
		assertEquals("empty", 2, tables[2].state);

		enterLockedTable("999");
		Platform.awaitScreen(14);
		assertEquals(" 输入密码错误。", Platform.message());
		Emulator.key(Key.Codes.fire);
		awaitView(1);
	}

	@Test
	public void d_rightPasswordShowsTheSeatsAndWatchingStartsTheGame() throws Exception {
		enterLockedTable("123");
		awaitView(2);
		SeatTable seats = (SeatTable) Ui.field(view(), "seatInfo");
		assertEquals("charlie", seats.seats[0].playerName);
		assertEquals("seated", 3, seats.seats[0].status);
		assertEquals("free", 1, seats.seats[1].status);

		Emulator.key(Key.Codes.confirm);
		Platform.choose(2); // 观战游戏
		awaitGameStart();
	}

	@Test
	public void e_leavingTheGameReturnsToTheTables() throws Exception {
		MNGMIDlet.getCommunicator().sendExitSeat(); // as the game does (78)
		Ui.await("a new platform canvas", () -> MNGMIDlet.pCanvas != null);
		Ui.set(MNGMIDlet.pCanvas, "frameTime", Platform.TICK);
		awaitView(1);
		assertFalse(MNGMIDlet.joinGame);
	}

	@Test
	public void f_backToTheRoomsInAgainAndAutoPair() throws Exception {
		Emulator.key(Key.Codes.back);
		awaitView(0);
		Emulator.key(Key.Codes.fire);
		awaitView(1);

		tableMenu(1); // 自动配对: the first open table with a free seat, bravo's (charlie's is locked)
		awaitView(2);
		assertEquals("bravo", ((SeatTable) Ui.field(view(), "seatInfo")).seats[0].playerName);
		Emulator.key(Key.Codes.back);
		awaitView(1);
	}

	@Test
	public void fb_findWithoutATableNumberReturnsToTheTables() throws Exception {
		tableMenu(2);
		Emulator.command(Ui.awaitForm(AccountForm.class), "确认"); // no number typed
		awaitView(1);
	}

	@Test
	public void g_findLockAndEnterAnEmptyTableThenSitDown() throws Exception {
		tableMenu(2);
		Form find = Ui.awaitForm(AccountForm.class);
		Ui.type(find, 0, "6");
		Emulator.command(find, "确认");
		Platform.awaitScreen(19);
		assertEquals("table 6 selected", 5, view().getSelectedIndex());

		tableMenu(3);
		Form lock = Ui.awaitForm(AccountForm.class);
		Ui.type(lock, 0, "456");
		Ui.choose(lock, 1, 0);
		Emulator.command(lock, "确认");
		Platform.awaitScreen(19);
		assertTrue(MNGMIDlet.lockTable);
		assertEquals("456", MNGMIDlet.tablePassword);

		Emulator.key(Key.Codes.fire);
		awaitView(2);
		assertEquals("table 6 now carries the password", 201, bravo.ask(40).get(5 * 4 + 2));

		Emulator.key(Key.Codes.right);
		Emulator.key(Key.Codes.fire); // seat 2, free
		awaitGameStart();
	}
}

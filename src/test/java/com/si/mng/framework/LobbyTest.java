package com.si.mng.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.si.mng.framework.ui.AccountForm;
import com.si.mng.framework.ui.PlatformCanvas;

import support.Emulator;
import support.Platform;
import support.StandIn;
import support.Ui;
import support.WireClient;

/**
 * The main menu's jobs for a logged-in "alpha" (uin 10001), in this order: P9 news, P13 shop, P12 my info (a wrong old
 * password first), P11 a message read on the main menu and then the logout dialog, an incoming message read and
 * answered with "add as friend", P10 the friend's info, a message to him, a message refused once he is offline, and
 * deleting him. The friend, "bravo", is a raw socket.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LobbyTest {

	private static int port;
	private static WireClient bravo;

	@BeforeClass
	public static void logIn() throws Exception {
		port = StandIn.start("1.0", 2);
		bravo = new WireClient(port);
		assertEquals(1, bravo.register("bravo", "pass2", "20002").get(0));
		// bravo must stay logged in, so that d finds him online as a friend and e can see him go
		// offline when the socket closes.
		assertEquals(5, bravo.login("20002"));
		// The setup client is closed before the handset logs in; AccountTest shows that a login is
		// refused while the passport is online elsewhere.
		try (WireClient setup = new WireClient(port)) {
			assertEquals(1, setup.register("alpha", "pass1", "10001").get(0));
		}
		Platform.startToLoginMenu(StandIn.jad(port));
		Platform.login();
	}

	@AfterClass
	public static void closeBravo() throws Exception {
		bravo.close();
	}

	private static PlatformCanvas canvas() {
		return Platform.canvas();
	}

	/**
	 * Joins the canvas's private items lines into one string, so assertions can search the text
	 * wherever it wraps.
	 */
	private static String page() throws Exception {
		return String.join("", (String[]) Ui.field(canvas(), "items"));
	}

	/** Main menu: the item that many steps right (wrapping), fired. */
	private static void menu(int item) throws Exception {
		// Each press moves one item right and wraps past the end.
		for (int k = 0; k < item; k++) {
			Emulator.key(Key.Codes.right);
		}
		Emulator.key(Key.Codes.fire);
	}

	@Test
	public void a_newsListAndDetail() throws Exception {
		menu(4);
		Platform.awaitScreen(5);
		assertEquals("服务器开放新手指南对战规则", page());
		// Down then fire opens the popup on the second news item, and popup entry 0 shows that
		// item's detail on screen 9.
		Emulator.key(Key.Codes.down);
		Emulator.key(Key.Codes.fire);
		Platform.choose(0);
		Platform.awaitScreen(9);
		assertTrue(page(), page().contains("标题:新手指南") && page().contains("2008-06-02") && page().contains("房主选择地图"));
		Emulator.key(Key.Codes.back);
		Platform.awaitScreen(5);
		Emulator.key(Key.Codes.back);
		Platform.awaitScreen(4);
	}

	@Test
	public void b_shopIsNotOpen() throws Exception {
		menu(3);
		Platform.awaitScreen(14);
		assertEquals("暂时未开通平台商城。", Platform.message());
		Emulator.key(Key.Codes.fire);
		Platform.awaitScreen(4);
	}

	/** My info (main menu item 2), popup entry 0 (password) or 1 (profile): the form. */
	private static Form myInfoForm(boolean fromMainMenu, int entry) throws Exception {
		// Callers pass false when already on screen 7, as after the wrong-password message, where
		// fire opens the popup directly.
		if (fromMainMenu) {
			menu(2);
			Platform.awaitScreen(7);
		}
		Emulator.key(Key.Codes.fire);
		Platform.choose(entry);
		return Ui.awaitForm(AccountForm.class);
	}

	private static void changePassword(boolean fromMainMenu, String old) throws Exception {
		Form form = myInfoForm(fromMainMenu, 0);
		Ui.type(form, 0, old);
		Ui.type(form, 1, "pass9");
		Ui.type(form, 2, "pass9");
		Emulator.command(form, "确认");
	}

	@Test
	public void c_myInfoChangePasswordAndProfile() throws Exception {
		// A wrong old password returns to screen 7, not to the main menu, which is why the next
		// change starts from there.
		changePassword(true, "wrong1");
		Platform.awaitScreen(14);
		assertEquals("旧密码输入错误。", Platform.message());
		Emulator.key(Key.Codes.fire);
		Platform.awaitScreen(7);
		assertTrue(page(), page().contains("游戏ID:10002") && page().contains("昵称：alpha"));

		changePassword(false, "pass1");
		Platform.awaitScreen(15);
		assertEquals("修改成功。", Platform.message());
		assertEquals("pass9", MNGMIDlet.getMyPassport().password);
		try (WireClient other = new WireClient(port)) {
			// A separate raw client checks the new password with the server; per the assertion
			// message, 12 is the expected first field while alpha is online.
			assertEquals("the new password is right (alpha is online)", 12, other.send(10, 10002L, "pass9", 1L, "10001").get(0));
		}
		Emulator.key(Key.Codes.fire);
		Platform.awaitScreen(4);

		Emulator.command(myInfoForm(true, 1), "确认");
		Platform.awaitScreen(15);
		assertEquals("修改成功。", Platform.message());
		Emulator.key(Key.Codes.fire);
		Platform.awaitScreen(4);
	}

	@Test
	public void cb_aMessageReadOnTheMainMenuLeavesTheLogoutDialogItsText() throws Exception {
		bravo.send(125, "alpha", "are you there");
		// The canvas's messages vector reaching two entries marks the mail's arrival; d shows that
		// the first entry is the sender's nickname.
		Ui.await("mail waiting", () -> canvas().messages.size() == 2);
		Emulator.key(Key.Codes.NUM0);
		Platform.awaitScreen(16);
		Emulator.key(Key.Codes.rightSoft); // back to the main menu
		Platform.awaitScreen(4);
		Emulator.key(Key.Codes.back);
		// After a message has been read, the logout dialog must show its own text, not the lines
		// left over from the message.
		Ui.await("the logout dialog", () -> (Boolean) Ui.field(canvas(), "dialogShown"));
		assertEquals("注销账户！", String.join("", (String[]) Ui.field(canvas(), "dialogLines")));
		Emulator.key(Key.Codes.back); // cancelled: still logged in
		Ui.await("dialog closed", () -> !(Boolean) Ui.field(canvas(), "dialogShown"));
	}

	@Test
	public void d_incomingMessageReadAndAnsweredAddingTheSender() throws Exception {
		bravo.send(125, "alpha", "hello alpha");
		Ui.await("mail waiting", () -> canvas().messages.size() == 2);
		assertEquals("bravo", canvas().messages.elementAt(0));
		Emulator.key(Key.Codes.NUM0);
		Platform.awaitScreen(16);
		assertTrue(((String[]) Ui.field(canvas(), "dialogLines"))[0].startsWith("bravo说：hello"));
		Emulator.key(Key.Codes.leftSoft);
		Form reply = Ui.awaitForm(AccountForm.class);
		assertEquals("回复消息：", reply.getTitle());
		Ui.type(reply, 0, "hi bravo");
		Ui.choose(reply, 1, 1); // send and add as friend
		Emulator.command(reply, "确认");
		// bravo's socket receives the reply as a 125 whose fields 1 and 2 are the sender's
		// nickname and the text.
		WireClient.Reply got = bravo.await(125);
		assertEquals("alpha", got.get(1));
		assertEquals("hi bravo", got.get(2));

		// Choosing send-and-add gives the success message and then screen 6, where bravo is listed
		// as online.
		Platform.awaitScreen(15);
		assertEquals(" 好友加入成功。", Platform.message());
		Emulator.key(Key.Codes.fire);
		Platform.awaitScreen(6);
		assertEquals("bravo", canvas().friends[0].nickname);
		assertEquals("Yes", canvas().friends[0].onlineState);
	}

	@Test
	public void e_friendInfoMessageAndDelete() throws Exception {
		// On the friend list, fire opens a popup. Entry 0 shows the friend's info on screen 10,
		// entry 1 opens a message form and entry 2 deletes the friend.
		Emulator.key(Key.Codes.fire);
		Platform.choose(0);
		Platform.awaitScreen(10);
		assertTrue(page(), page().contains("ID:10001") && page().contains("昵称：bravo") && page().contains("在线"));
		Emulator.key(Key.Codes.back);
		Platform.awaitScreen(6);

		Emulator.key(Key.Codes.fire);
		Platform.choose(1);
		Form message = Ui.awaitForm(AccountForm.class);
		Ui.type(message, 0, "see you");
		Emulator.command(message, "确认");
		WireClient.Reply got = bravo.await(125);
		assertEquals("see you", got.get(2));

		Platform.awaitScreen(6);
		bravo.close(); // offline: the list's own refresh (every 51 ticks) shows it, and messages are refused
		Ui.await("bravo offline", () -> "No".equals(canvas().friends[0].onlineState));
		Platform.choose(1); // the popup is still open
		Ui.await("the offline notice", () -> (Boolean) Ui.field(canvas(), "dialogShown"));
		assertEquals("该好友不在线，暂时无法发送消息给该好友！", String.join("", (String[]) Ui.field(canvas(), "dialogLines")));
		Emulator.key(Key.Codes.fire);
		Ui.await("notice closed", () -> !(Boolean) Ui.field(canvas(), "dialogShown"));

		Platform.choose(2);
		Platform.awaitScreen(15);
		assertEquals(" 已将该好友删除。", Platform.message());
		Emulator.key(Key.Codes.fire);
		Platform.awaitScreen(6);
		// Deleting the only friend leaves the friends array null, and the page shows the
		// empty-list text.
		assertNull("no friends left", canvas().friends);
		assertEquals("没有好友", page());
	}
}

package com.si.mng.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.si.mng.framework.ui.AccountForm;

import support.Emulator;
import support.Platform;
import support.StandIn;
import support.Ui;
import support.WireClient;

/**
 * The passport jobs from the login menu, in this order: P5 log in without a passport, P4 register (a taken nickname
 * first), P14 log out, P5 log in while the passport is online elsewhere, P4 register a second time for the same uin,
 * P6 recover the account, P5 log in. The other user ("bravo", uin 20002) is a raw socket.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest {

	private static int port;
	private static WireClient bravo;

	@BeforeClass
	public static void startServerAndPlatform() throws Exception {
		port = StandIn.start("1.0", 2);
		bravo = new WireClient(port);
		// bravo has to exist before b, so that typing its nickname on the handset gets the
		// taken-nickname reply; the first reply field must be 1.
		assertEquals(1, bravo.register("bravo", "pass2", "20002").get(0));
		Platform.startToLoginMenu(StandIn.jad(port));
	}

	@AfterClass
	public static void closeBravo() throws Exception {
		bravo.close();
	}

	/** Login menu, item 0: the registration form filled in and confirmed. */
	private static void register(String nick) throws Exception {
		// Fire opens login menu item 0. The fields are nickname, password, phone and a choice; b
		// shows that choice index 1 comes back as gender 1.
		Emulator.key(Key.Codes.fire);
		Form form = Ui.awaitForm(AccountForm.class);
		Ui.type(form, 0, nick);
		Ui.type(form, 1, "pass1");
		Ui.type(form, 2, "13900000001");
		Ui.choose(form, 3, 1);
		Emulator.command(form, "确认");
	}

	@Test
	public void a_loginWithoutPassportAsksToRegister() throws Exception {
		Emulator.key(Key.Codes.down);
		Emulator.key(Key.Codes.fire);
		Platform.awaitScreen(14);
		assertEquals("您使用的通行证不存在，请注册一个通行证。", Platform.message());
		Emulator.key(Key.Codes.fire);
		Platform.awaitScreen(1);
	}

	@Test
	public void b_registerShowsTheInfoAfterATakenNicknameGotASuggestion() throws Exception {
		register("9lives"); // a nickname must start with a letter: refused before anything is sent
		Platform.awaitScreen(14);
		assertEquals("请输入4-20位，并以中、英文字符开头的昵称", Platform.message());
		// Closing the message returns to the same form, so only the nickname is retyped. The
		// password and phone typed earlier are kept, as the info screen later shows.
		Emulator.key(Key.Codes.fire);
		Form first = Ui.awaitForm(AccountForm.class);
		Ui.type(first, 0, "bravo");
		Emulator.command(first, "确认");
		Platform.awaitScreen(14);
		assertEquals("昵称已被注册，您可以使用相近的昵称:bravo1", Platform.message());
		Emulator.key(Key.Codes.fire);
		Form form = Ui.awaitForm(AccountForm.class);
		Ui.type(form, 0, "alpha");
		Emulator.command(form, "确认");

		// The info screen is also an AccountForm, so only an instance other than the one just
		// confirmed counts as its arrival.
		Ui.await("registration info", () -> Emulator.current() != form && Emulator.current() instanceof AccountForm);
		Form info = (Form) Emulator.current();
		assertEquals("你的注册信息:", info.getTitle());
		String text = Ui.text(info);
		assertTrue(text, text.contains("ID号码:10002") && text.contains("昵称:alpha") && text.contains("密码:pass1")
				&& text.contains("手机号码:13900000001"));
		Emulator.command(info, "确认");
		Platform.awaitScreen(4);
		assertEquals("alpha", MNGMIDlet.getMyPassport().nickname);
		assertEquals(1, MNGMIDlet.getMyPassport().gender);
	}

	@Test
	public void c_logoutReturnsToTheLoginMenuAndGoesOffline() throws Exception {
		Emulator.key(Key.Codes.back);
		Emulator.key(Key.Codes.confirm);
		Platform.awaitScreen(1);
		try (WireClient other = new WireClient(port)) {
			// The passport may be released after the screen has already changed, so a raw login
			// for uin 10001 is retried for up to 2000 ms until it returns 5.
			assertTrue("alpha's passport is free again", Emulator.waitFor(2000, () -> other.login("10001") == 5));
			other.send(13);
		}
	}

	@Test
	public void d_loginWhileThePassportIsOnlineElsewhereIsRefused() throws Exception {
		// The raw client holds the passport while the handset tries to log in, and it closes only
		// after the refusal has been read.
		try (WireClient other = new WireClient(port)) {
			assertEquals(5, other.login("10001"));
			Emulator.key(Key.Codes.down);
			Emulator.key(Key.Codes.fire);
			Platform.awaitScreen(14);
			assertEquals("通行证已经登录，过2分钟再试。", Platform.message());
			other.send(13);
		}
		Emulator.key(Key.Codes.fire);
		Platform.awaitScreen(1);
	}

	@Test
	public void e_secondRegistrationForTheSameUinIsRefused() throws Exception {
		// A fresh nickname that starts with a letter, so the refusal comes from the uin, which
		// already holds the account made in b.
		register("charlie");
		Platform.awaitScreen(14);
		assertEquals("该QQ号已经注册了一个游戏账号，不能重复注册，请选择另一QQ号注册！", Platform.message());
		Emulator.key(Key.Codes.fire);
		Platform.awaitScreen(1);
	}

	@Test
	public void f_recoverShowsNicknamePasswordAndPhone() throws Exception {
		Emulator.key(Key.Codes.down);
		Emulator.key(Key.Codes.down);
		Emulator.key(Key.Codes.fire);
		Form form = Ui.awaitForm(AccountForm.class);
		assertEquals("找回密码", form.getTitle());
		String text = Ui.text(form);
		assertTrue(text, text.contains("alpha") && text.contains("pass1") && text.contains("13900000001"));
		Emulator.command(form, "返回");
		Platform.awaitScreen(1);
	}

	@Test
	public void g_loginOpensTheMainMenu() throws Exception {
		Platform.login();
		// Matches the ID number the info screen showed in b.
		assertEquals(10002, MNGMIDlet.getMyPassport().accountId);
		assertEquals("alpha", MNGMIDlet.getMyPassport().nickname);
	}
}

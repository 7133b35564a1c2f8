package com.si.mng.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.si.mng.frontend.UserInfo;

import support.Emulator;
import support.Platform;
import support.StandIn;
import support.Ui;

/** P2 server areas, P3 choosing an area and the version check, P8 help, about and exit; in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlatformEntryTest {

	private static int port;

	@BeforeClass
	public static void startServerAndPlatform() throws Exception {
		port = StandIn.start("1.0", 2);
		Platform.start(StandIn.jad(port));
	}

	@Test
	public void p2_areaListComesFromTheServer() throws Exception {
		Platform.toServerList();
		UserInfo[] areas = (UserInfo[]) Ui.field(Platform.canvas(), "servers");
		assertEquals(1, areas.length);
		assertEquals("127.0.0.1", areas[0].remark);
		assertEquals(port, areas[0].rank);
		assertEquals("区域 1", areas[0].nickname);
	}

	@Test
	public void p3_chosenAreaPassesTheVersionCheckToSplashAndLoginMenu() throws Exception {
		Emulator.key(Key.Codes.fire);
		Platform.awaitScreen(0);
		assertEquals(port, MNGMIDlet.selectArea_Port);
		assertTrue("both recharge ways on, as the server said", MNGMIDlet.open_SMS_Charging && MNGMIDlet.open_QQCoin_Charging);
		Platform.awaitScreen(1); // after the splash and the cover
	}

	@Test
	public void p8_helpAboutAndExit() throws Exception {
		for (int k = 0; k < 4; k++) {
			Emulator.key(Key.Codes.down);
		}
		Emulator.key(Key.Codes.fire);
		Platform.awaitScreen(17);
		Emulator.key(Key.Codes.down);
		Emulator.key(Key.Codes.fire);
		Platform.awaitScreen(18);
		String[] lines = (String[]) Ui.field(Platform.canvas(), "items");
		assertTrue("main screen help", String.join("", lines).contains("用户登录"));
		Emulator.key(Key.Codes.back);
		Platform.awaitScreen(17);
		Emulator.key(Key.Codes.back);
		Platform.awaitScreen(1);

		for (int k = 0; k < 5; k++) {
			Emulator.key(Key.Codes.down);
		}
		Emulator.key(Key.Codes.fire);
		Platform.awaitScreen(2);
		assertTrue(String.join("", (String[]) Ui.field(Platform.canvas(), "items")).contains("客服电话"));
		Emulator.key(Key.Codes.back);
		Platform.awaitScreen(1);

		final MNGMIDlet platform = (MNGMIDlet) org.microemu.MIDletBridge.getCurrentMIDlet();
		Emulator.key(Key.Codes.up); // from item 0 up wraps to item 6, exit
		Emulator.key(Key.Codes.fire);
		Ui.await("the platform has ended: MicroEmulator's launcher is back", new Callable<Boolean>() {
			public Boolean call() {
				return org.microemu.MIDletBridge.getCurrentMIDlet() != platform;
			}
		});
	}
}

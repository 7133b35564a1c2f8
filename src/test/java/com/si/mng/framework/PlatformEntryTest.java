package com.si.mng.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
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

/**
 * P2 server areas, P3 choosing an area and the version check, keys on the login menu, P8 help, about and exit; in this
 * order.
 */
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
		assertEquals("127.0.0.1", areas[0].address);
		assertEquals(port, areas[0].port);
		assertEquals("区域 1", areas[0].name);
	}

	@Test
	public void p3_chosenAreaPassesTheVersionCheckToSplashAndLoginMenu() throws Exception {
		Emulator.key(Key.Codes.fire);
		Platform.awaitScreen(0);
		assertEquals(port, MNGMIDlet.selectArea_Port);
		assertTrue("both recharge ways on, as the server said", MNGMIDlet.open_SMS_Charging && MNGMIDlet.open_QQCoin_Charging);
		Platform.awaitScreen(1); // after the splash and the cover
	}

	/**
	 * Login menu, down then up, while the event thread stalls between the two halves of each key's pair (a slow queue
	 * stands in for it being preempted there): the game thread, reading the queue meanwhile, handles both keys.
	 */
	@Test
	public void p3b_keysArrivingWhileTheGameThreadReadsTheQueueAreHandled() throws Exception {
		final Vector<Object> slow = new Vector<Object>() {
			private int added;

			public void addElement(Object o) {
				if (added++ % 2 == 1) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				}
				super.addElement(o);
			}
		};
		Ui.set(Platform.canvas(), "keyQueue", slow);
		Emulator.key(Key.Codes.down);
		Ui.await("the highlight on item 1", () -> (Integer) Ui.field(Platform.canvas(), "loginIndex") == 1);
		Emulator.key(Key.Codes.up);
		Ui.await("the highlight back on item 0", () -> (Integer) Ui.field(Platform.canvas(), "loginIndex") == 0);
		Ui.await("all keys handled", () -> slow.isEmpty());
		Ui.set(Platform.canvas(), "keyQueue", new Vector<Object>());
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

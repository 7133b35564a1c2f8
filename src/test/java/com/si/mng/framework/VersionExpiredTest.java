package com.si.mng.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.si.mng.framework.ui.PlatformCanvas;

import support.Emulator;
import support.Platform;
import support.StandIn;

/** P3, a client version the server does not accept: the "expired" message, then the update request ends the MIDlet. */
public class VersionExpiredTest {

	@Test
	public void olderClientIsToldToUpdate() throws Exception {
		int port = StandIn.start("1.0", 2);
		Platform.start(StandIn.jad(port, "ver", "0.9"));
		Platform.toServerList();
		Emulator.key(Key.Codes.fire);
		Platform.awaitScreen(14);
		assertEquals(PlatformCanvas.VERSION_EXPIRED, Platform.message());

		// Captured before the key, so that the wait can tell when the emulator's current MIDlet
		// has changed, within 5000 ms.
		final MNGMIDlet platform = (MNGMIDlet) MIDletBridge.getCurrentMIDlet();
		Emulator.key(Key.Codes.fire);
		assertTrue("update requested, the MIDlet ends", Emulator.waitFor(5000, new Callable<Boolean>() {
			public Boolean call() {
				return MIDletBridge.getCurrentMIDlet() != platform;
			}
		}));
		assertTrue(Platform.canvas().updateRequested);
	}
}

package com.si.mng.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

import support.Emulator;
import BrineVan.BrineVanLib;
import BrineVan.QQAccount;

/** P1: the sign-in stand-in signs in with the uin property and hands over to the platform's first screen. */
public class PlatformStartTest {

	@Test
	public void signInHandsOverToNetworkNotice() throws Exception {
		Emulator.start("com.si.mng.framework.MNGMIDlet", "jad/redwar.jad");
		assertTrue("the platform canvas is shown", Emulator.waitFor(5000, new Callable<Boolean>() {
			public Boolean call() {
				return Emulator.current() == MNGMIDlet.pCanvas;
			}
		}));
		assertEquals("network notice screen", 20, MNGMIDlet.pCanvas.screen);
		assertTrue(BrineVanLib.bSuspend && BrineVanLib.bCanRecover);
		assertEquals("10001", QQAccount.getUserId());
		assertEquals("10001", MNGMIDlet.uin);
	}
}

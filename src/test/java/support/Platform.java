package support;

import java.util.concurrent.Callable;

import com.si.mng.framework.MNGMIDlet;
import com.si.mng.framework.ui.PlatformCanvas;

/** Drives the platform MIDlet (com.si.mng.framework.MNGMIDlet) by keys through its first screens. */
public final class Platform {

	private Platform() {
	}

	/**
	 * The canvas's tick in tests, 25 ms instead of the handset's 100 ms: fades, splash and refresh periods all run four
	 * times faster, in the same number of ticks.
	 */
	public static final long TICK = 25;

	/** Starts the platform with the descriptor and waits for its network notice screen (20). */
	public static void start(String jad) throws Exception {
		Emulator.start("com.si.mng.framework.MNGMIDlet", jad);
		Ui.await("the platform canvas", new Callable<Boolean>() {
			public Boolean call() {
				return MNGMIDlet.pCanvas != null;
			}
		});
		Ui.set(MNGMIDlet.pCanvas, "frameTime", TICK);
		awaitScreen(20);
	}

	public static PlatformCanvas canvas() {
		return MNGMIDlet.pCanvas;
	}

	/** Waits until the platform canvas is shown on the given screen, its fade-in begun (the screen is built). */
	public static void awaitScreen(final int screen) throws Exception {
		Ui.await("platform screen " + screen, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				PlatformCanvas c = MNGMIDlet.pCanvas;
				return c != null && c.screen == screen && Emulator.current() == c
						&& !(Boolean) Ui.field(c, "transitionPending");
			}
		});
	}

	/** The error (14) or notice (15) text on screen. */
	public static String message() throws Exception {
		return (String) Ui.field(canvas(), "errorText");
	}

	/** Network notice, confirm: the area list (21) from the server. */
	public static void toServerList() throws Exception {
		Emulator.key(Key.Codes.confirm);
		awaitScreen(21);
	}

	/** Area list, fire: connect and check the version; the splash (0) and cover, then the login menu (1). */
	public static void toLoginMenu() throws Exception {
		Emulator.key(Key.Codes.fire);
		awaitScreen(0);
		awaitScreen(1);
	}

	/** From the start to the login menu. */
	public static void startToLoginMenu(String jad) throws Exception {
		start(jad);
		toServerList();
		toLoginMenu();
	}

	/**
	 * With the canvas's popup open: down until the highlight is on the entry, as a user does (the highlight may start
	 * where an earlier popup left it), then fire.
	 */
	public static void choose(int entry) throws Exception {
		for (int k = 0; k < 8 && canvas().popupCursor != entry; k++) {
			final int from = canvas().popupCursor;
			Emulator.key(Key.Codes.down);
			Ui.await("the popup highlight moves", new Callable<Boolean>() {
				public Boolean call() {
					return canvas().popupCursor != from;
				}
			});
		}
		Emulator.key(Key.Codes.fire);
	}

	/** Login menu, item 1 (log in by the signed-in uin): the main menu (4). */
	public static void login() throws Exception {
		Emulator.key(Key.Codes.down);
		Emulator.key(Key.Codes.fire);
		awaitScreen(4);
	}
}

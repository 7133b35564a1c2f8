package support;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Starts a MIDlet in MicroEmulator's headless host, as run.sh does with HEADLESS=1, and drives its keys. */
public final class Emulator {

	/** The in-memory record stores; like a handset's, they outlive a MIDlet run (see start). */
	private static RecordStoreManager store;

	private Emulator() {
	}

	/** Drops the record stores: the next start begins with none. */
	public static void clearStore() {
		store = null;
	}

	/**
	 * Starts the MIDlet with the suite descriptor's properties; its classes are the test's own (system class loader).
	 * It sees the record stores a MIDlet started earlier in this JVM left behind, unless clearStore was called.
	 */
	public static MIDlet start(String midletClass, String jad) throws Exception {
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent displayComponent = new NoUiDisplayComponent();
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return displayComponent;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		Common emulator = new Common(context);
		List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
				midletClass, "--propertiesjad", jad));
		emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
				true, false), J2SEDevice.class);
		if (store == null) {
			store = emulator.getRecordStoreManager();
		} else {
			emulator.setRecordStoreManager(store);
		}
		emulator.initMIDlet(true);
		return MIDletBridge.getCurrentMIDlet();
	}

	/** The MIDlet's current screen; null while no MIDlet runs. */
	public static Displayable current() {
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		return access == null || access.getDisplayAccess() == null ? null : access.getDisplayAccess().getCurrent();
	}

	/** Starts the MIDlet on another thread, for a MIDlet whose startApp does not return at once. */
	public static Thread startInBackground(final String midletClass, final String jad) {
		Thread starter = new Thread() {
			public void run() {
				try {
					Emulator.start(midletClass, jad);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		starter.start();
		return starter;
	}

	/** Chooses the screen's command with this label, as the handset's soft key menu does. */
	public static void command(Displayable screen, String label) throws Exception {
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object c : (Vector<?>) commands.invoke(screen)) {
			if (((Command) c).getLabel().equals(label)) {
				MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) c, screen);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + screen);
	}

	/** Presses and releases a key, as the handset does. */
	public static void key(int code) throws InterruptedException {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		Thread.sleep(60);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		Thread.sleep(60);
	}

	/** Waits up to the given time for the condition; true once it holds. */
	public static boolean waitFor(long millis, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (Boolean.TRUE.equals(condition.call())) {
				return true;
			}
			Thread.sleep(50);
		}
		return Boolean.TRUE.equals(condition.call());
	}
}

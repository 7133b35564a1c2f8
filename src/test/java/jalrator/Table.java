package jalrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import support.Emulator;
import support.Platform;
import support.StandIn;
import support.Ui;
import support.WireClient;

/**
 * A game table for tests: the stand-in server in this JVM, the platform MIDlet taken by keys from its start into
 * the game (71), the game's prepare screen driven by keys, and a second player on a raw socket (notes/protocol.md
 * §1, §4).
 */
final class Table {

	private Table() {
	}

	/** The other player: a raw socket that keeps every game message (61) it receives. */
	static final class Player {
		final WireClient wire;
		final List<Map<String, String>> inbox = new ArrayList<Map<String, String>>();

		Player(int port, String nick, String uin) throws Exception {
			wire = new WireClient(port);
			assertEquals(1, wire.register(nick, "123456", uin).get(0));
			assertEquals(5, wire.login(uin));
		}

		/** Sends one frame and keeps the reply if it is a game message; returns the reply's type. */
		int send(int type, Object... fields) throws IOException {
			WireClient.Reply r = wire.send(type, fields);
			if (r.type == 61) {
				Map<String, String> m = new LinkedHashMap<String, String>();
				String[] p = ((String) r.get(0)).substring(1).split("\\|", -1);
				for (int k = 0; k + 1 < p.length; k += 2) {
					m.put(p[k], p[k + 1]);
				}
				inbox.add(m);
			}
			return r.type;
		}

		/** A game message ("消息类型", type, then key/value pairs). */
		void game(String type, String... kv) throws IOException {
			StringBuilder b = new StringBuilder("|消息类型|").append(type);
			for (String s : kv) {
				b.append('|').append(s);
			}
			send(61, b.toString());
		}

		/** Heartbeats until a game message of that type (and, if given, with that player name) has come. */
		Map<String, String> await(String type, String... name) throws Exception {
			long end = System.currentTimeMillis() + 5000;
			while (System.currentTimeMillis() < end) {
				for (Map<String, String> m : inbox) {
					if (type.equals(m.get("消息类型")) && (name.length == 0 || name[0].equals(m.get("玩家名字")))) {
						inbox.remove(m);
						return m;
					}
				}
				send(0);
				Thread.sleep(30);
			}
			throw new AssertionError("no " + type + " for the raw player; it has " + inbox);
		}
	}

	static int port;

	/** Starts the stand-in and registers both players' passports (uins 10001 and 10002). */
	static Player open(String... jadProps) throws Exception {
		port = StandIn.start("1.0", 2);
		new Player(port, "alpha", "10001").wire.close();
		Platform.startToLoginMenu(StandIn.jad(port, jadProps));
		Platform.login();
		return new Player(port, "beta", "10002");
	}

	/** Main menu item 0 "游戏" (71): the game's canvas with the sound question, answered "on" (left soft key). */
	static void enterGame() throws Exception {
		Emulator.key(Key.Codes.confirm);
		awaitGame();
	}

	/** The platform has handed over to the game: its prepare screen once loaded. */
	static void awaitGame() throws Exception {
		Ui.await("the game's canvas", new Callable<Boolean>() {
			public Boolean call() {
				return Emulator.current() instanceof RedWarCanvas;
			}
		});
		if (!BattleState.loaded) {
			Emulator.key(Key.Codes.leftSoft);
		}
		awaitPrepare("loading ends", "initialized", true);
	}

	static PrepareScreen prepare() throws Exception {
		return (PrepareScreen) Ui.field(Emulator.current(), "prepareScreen");
	}

	static Object field(String name) throws Exception {
		return Ui.field(prepare(), name);
	}

	/** Waits until the prepare screen's field has the value. */
	static void awaitPrepare(String what, final String name, final Object value) throws Exception {
		Ui.await(what, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Emulator.current() instanceof RedWarCanvas && prepare() != null && value.equals(field(name));
			}
		});
	}

	/** Waits for the prepare screen's screen n, entered. */
	static void awaitScreen(final int n) throws Exception {
		Ui.await("prepare screen " + n, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Emulator.current() instanceof RedWarCanvas && prepare() != null
						&& (Integer) field("screenState") == n && (Integer) field("pendingAction") == -1
						&& (Boolean) field("panelVisible");
			}
		});
	}

	static boolean dialog() throws Exception {
		return (Boolean) field("dialogOpen");
	}

	/** The dialog's text, its lines joined. */
	static String dialogText() throws Exception {
		StringBuilder b = new StringBuilder();
		for (String s : (String[]) field("dialogLines")) {
			b.append(s);
		}
		return b.toString();
	}

	/** Waits until a dialog is open whose text contains the given text. */
	static void awaitDialog(final String text) throws Exception {
		Ui.await("a dialog with " + text, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return dialog() && dialogText().contains(text);
			}
		});
	}

	/** Opens the main menu and picks the items (a submenu item after its menu item), each rotated to the middle. */
	static void menu(int... items) throws Exception {
		Ui.await("the menu is closed", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !(Boolean) field("menuOpen") && (Integer) field("menuWidth") == 50 && !dialog();
			}
		});
		Emulator.key(Key.Codes.confirm);
		for (final int item : items) {
			Ui.await("the menu is open", new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return (Boolean) field("menuOpen") && (Integer) field("menuWidth") == 145
							&& (Integer) field("menuHeight") == 107 && (Integer) field("menuSlideState") == 2;
				}
			});
			for (int k = 0; k < 8 && ((int[]) field("visibleMenu"))[2] != item; k++) {
				Emulator.key(Key.Codes.down);
				awaitPrepare("the menu turns", "menuSlideState", 2);
			}
			assertEquals(item, ((int[]) field("visibleMenu"))[2]);
			Emulator.key(Key.Codes.fire);
		}
	}

	static void keys(int code, int times) throws InterruptedException {
		for (int k = 0; k < times; k++) {
			Emulator.key(code);
		}
	}

	static void await(String what, Callable<Boolean> condition) throws Exception {
		assertTrue(what, Emulator.waitFor(5000, condition));
	}
}

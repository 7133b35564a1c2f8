package jalrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

import com.si.mng.communication.mobile.MobilePacket;
import com.si.mng.framework.GameLogic;

import support.Emulator;

/**
 * G12 and R2-R5: a battle saved after its result (BattleScreen: the save question, the name form, the overwrite
 * question, saveRecord) into the record store "RedWar2.51", and the replay viewer jalrator.RedWarMIDlet listing,
 * playing and deleting it.
 */
public class SavedBattleTest {

	static final String JAD = "jad/redwar.jad";

	/** One light infantry each, on the shipped map 0_1 (white HQ 1,1; black HQ 6,6). */
	static final String BORN = "白_轻步兵_0:2,1-黑_轻步兵_0:5,6-";

	@Before
	public void newStore() throws Exception {
		Emulator.clearStore();
		Emulator.start("jalrator.GameDataTest$Host", JAD);
	}

	/**
	 * Ends a replay's frame loop that a test left running, so it cannot reach into the next test, and forgets the
	 * sound answer, so each test's first replay asks the sound question as a viewer just started does.
	 */
	@After
	public void stopViewer() throws Exception {
		RedWarCanvas canvas = (RedWarCanvas) field(null, "instance", RedWarCanvas.class);
		if (canvas != null && RedWarCanvas.gameThread != null) {
			canvas.stopRunning();
			RedWarCanvas.gameThread.join(2000);
		}
		BattleState.loaded = false;
	}

	/** G12: a new name gets a record and an index entry; a name already saved is overwritten after the question. */
	@Test
	public void savesABattleUnderANewNameAndOverwritesAnExistingOne() throws Exception {
		save("第一局", battle());
		RecordStore store = RecordStore.openRecordStore("RedWar2.51", false);
		assertEquals("the index, then the battle", 2, store.getNumRecords());
		StringIndexMap index = RedWarCanvas.parseRecordList(store.getRecord(1));
		assertEquals("第一局", index.keys[0]);
		assertEquals(2, index.values[0]);
		Vector messages = read(store.getRecord(2));
		assertEquals("the chat is left out", battle().length - 1, messages.size());
		assertEquals("移动+待命", ((MobilePacket) messages.elementAt(0)).getString("消息类型"));
		assertEquals("白_轻步兵_0", ((MobilePacket) messages.elementAt(0)).getString("要移动的单位"));

		BattleScreen screen = save("第一局", battle()[0], battle()[5]);
		assertTrue("the overwrite question", dialogText(screen).startsWith("第一局" + BattleState.messages[66]));
		screen.keyPressed(Key.Codes.confirm); // 覆盖
		assertTrue("the battle ends", ((Boolean) field(screen, "pendingExit")).booleanValue());
		store = RecordStore.openRecordStore("RedWar2.51", false);
		assertEquals("no new record", 2, store.getNumRecords());
		assertEquals("第一局#2$", new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readUTF());
		assertEquals("the second battle is in its place", 2, read(store.getRecord(2)).size());
	}

	/** R2: the viewer's list "游 戏 录 像" holds the saved battles as name-record, with 载入, 删除 and 退出. */
	@Test
	public void listsTheSavedBattles() throws Exception {
		save("第一局", battle());
		save("第二局", battle());
		List list = startViewer();
		assertEquals("游 戏 录 像", list.getTitle());
		assertEquals(2, list.size());
		assertEquals("第一局-2", list.getString(0));
		assertEquals("第二局-3", list.getString(1));
	}

	/** R3: 载入 replays the battle; pause and resume (right soft), step (*), switch side (9), then back to the list. */
	@Test
	public void playsASavedBattleToItsEndAndGoesBackToTheList() throws Exception {
		save("第一局", battle());
		List list = startViewer();
		Emulator.command(list, "载入");
		final RedWarCanvas canvas = shown(RedWarCanvas.class);
		assertTrue("the sound question is drawn on the screen shown", Emulator.waitFor(3000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return pixel(canvas, 1, 1) == 0xFF000000; // its black backdrop
			}
		}));
		Emulator.key(Key.Codes.rightSoft); // the sound question: 关
		final Vector messages = RedWarCanvas.savedMessages;
		assertTrue("the first message plays at once", Emulator.waitFor(5000, new Callable<Boolean>() {
			public Boolean call() {
				return messages.size() == 4;
			}
		}));
		final BattleScreen screen = (BattleScreen) field(canvas, "battleScreen", RedWarCanvas.class);
		assertTrue("the start summary (开始说明) first", Emulator.waitFor(3000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return screen.dialogShown && ((Integer) field(screen, "gameState")).intValue() == 9;
			}
		}));
		Emulator.key(Key.Codes.fire); // closes it
		idle(screen);
		Emulator.key(Key.Codes.rightSoft);
		assertTrue("paused", ((Boolean) field(screen, "replayPaused")).booleanValue());
		Emulator.key(Key.Codes.STAR);
		Thread.sleep(200);
		assertEquals("no step while paused", 4, messages.size());
		Emulator.key(Key.Codes.rightSoft);
		assertFalse("resumed", ((Boolean) field(screen, "replayPaused")).booleanValue());
		step(screen, 3); // 回合切换
		idle(screen);
		Emulator.key(Key.Codes.NUM9);
		assertEquals("black's view", 1, BattleState.viewSide);
		step(screen, 2); // black moves
		step(screen, 1); // 投降: nothing to show
		step(screen, 0); // 失败
		assertTrue("the result", Emulator.waitFor(3000, new Callable<Boolean>() {
			public Boolean call() {
				return screen.dialogShown;
			}
		}));
		assertTrue("the result names the winner", dialogText(screen).startsWith("黑方胜利!"));
		Emulator.key(Key.Codes.back);
		showing(list);
		assertEquals("the list still holds the battle", 1, list.size());
		Emulator.command(list, "载入");
		shown(RedWarCanvas.class);
		assertTrue("played again, without the sound question", Emulator.waitFor(5000, new Callable<Boolean>() {
			public Boolean call() {
				return RedWarCanvas.savedMessages.size() == 4;
			}
		}));
	}

	/** R4: 删除 takes the battle out of the list and the store; the next start reads the list that is left. */
	@Test
	public void deletesASavedBattle() throws Exception {
		save("第一局", battle());
		save("第二局", battle());
		save("第三局", battle()[0], battle()[5]);
		List list = startViewer();
		list.setSelectedIndex(1, true);
		Emulator.command(list, "删除");
		assertEquals(2, list.size());
		assertEquals("第三局-4", list.getString(1));
		RecordStore store = RecordStore.openRecordStore("RedWar2.51", false);
		try {
			store.getRecord(3);
			throw new AssertionError("record 3 is still there");
		} catch (InvalidRecordIDException e) {
		}

		list = startViewer();
		assertEquals(2, list.size());
		assertEquals("第一局-2", list.getString(0));
		assertEquals("第三局-4", list.getString(1));
		list.setSelectedIndex(1, true);
		Emulator.command(list, "载入");
		shown(RedWarCanvas.class);
		assertEquals("第三局's two messages", 2, RedWarCanvas.savedMessages.size());
	}

	/** R5: 退出 closes the store and ends the viewer. */
	@Test
	public void exitEndsTheViewer() throws Exception {
		save("第一局", battle());
		List list = startViewer();
		Emulator.command(list, "退出");
		final List viewer = list;
		assertTrue("the viewer has ended: MicroEmulator's launcher", Emulator.waitFor(3000, new Callable<Boolean>() {
			public Boolean call() {
				Displayable now = Emulator.current();
				return now != viewer && (now == null || "Launcher".equals(now.getTitle()));
			}
		}));
		try {
			RedWarCanvas.recordStore.getNumRecords();
			throw new AssertionError("the store is still open");
		} catch (RecordStoreNotOpenException e) {
		}
	}

	/** A record the viewer cannot read: the alert "记录已损坏", no battle, and the list rows stay as they were. */
	@Test
	public void aBrokenRecordAlertsAndKeepsTheList() throws Exception {
		save("第一局", battle());
		save("第二局", battle());
		RecordStore store = RecordStore.openRecordStore("RedWar2.51", false);
		ByteArrayOutputStream damaged = new ByteArrayOutputStream();
		damaged.write(store.getRecord(2));
		new DataOutputStream(damaged).writeUTF("{失败}"); // a message without key=value
		store.setRecord(2, damaged.toByteArray(), 0, damaged.size());
		List list = startViewer();
		Emulator.command(list, "载入");
		assertEquals("记录已损坏", shown(Alert.class).getString());
		assertEquals("no battle", 2, (int) (Integer) field(null, "screenState", RedWarCanvas.class));
		assertEquals(2, list.size());
		assertEquals("第二局-3", list.getString(1));
	}

	/** A store without room for the battle: the notice "存储空间已满", and nothing is written. */
	@Test
	public void aFullStoreShowsTheNoticeAndKeepsTheStore() throws Exception {
		((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager() {
			public int getSizeAvailable(RecordStoreImpl store) {
				try {
					return 1000 - store.getSize();
				} catch (RecordStoreNotOpenException e) {
					return 0;
				}
			}
		});
		save("第一局", battle());
		BattleScreen screen = save("第二局", battle());
		assertTrue(dialogText(screen).startsWith(BattleState.messages[65]));
		assertEquals(20, field(screen, "gameState"));
		RecordStore store = RecordStore.openRecordStore("RedWar2.51", false);
		assertEquals(2, store.getNumRecords());
		assertEquals(1, RedWarCanvas.parseRecordList(store.getRecord(1)).keys.length);
	}

	/** A store the battle's record fills, leaving no room for its name in the index: the notice, not a save. */
	@Test
	public void aStoreWithNoRoomForTheIndexShowsTheNotice() throws Exception {
		save("第一局", battle());
		final int room = RecordStore.openRecordStore("RedWar2.51", false).getRecord(2).length + 10;
		((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager() {
			public int getSizeAvailable(RecordStoreImpl store) {
				try {
					return room - store.getSize();
				} catch (RecordStoreNotOpenException e) {
					return 0;
				}
			}
		});
		BattleScreen screen = save("第一局", battle());
		assertTrue(dialogText(screen).startsWith(BattleState.messages[65]));
		assertEquals(20, field(screen, "gameState"));
	}

	/** R3: a battle saved with a longer balance table plays after one saved with the 192-byte table. */
	@Test
	public void playsBattlesSavedWithBalanceTablesOfOtherLengths() throws Exception {
		save("第一局", battle()[0], battle()[5]);
		save("第二局", battle()[0], battle()[5]);
		RecordStore store = RecordStore.openRecordStore("RedWar2.51", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(3)));
		ByteArrayOutputStream longer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(longer);
		out.writeInt(in.readInt());
		out.writeInt(in.readInt());
		out.writeUTF(in.readUTF());
		byte[] table = new byte[in.readInt() + 8]; // a table with 8 more bytes at its end
		in.readFully(table, 0, table.length - 8);
		out.writeInt(table.length);
		out.write(table);
		byte[] messages = new byte[in.available()];
		in.readFully(messages);
		out.write(messages);
		store.setRecord(3, longer.toByteArray(), 0, longer.size());
		RedWarCanvas.armsData = null; // as the viewer starts

		List list = startViewer();
		Emulator.command(list, "载入");
		RedWarCanvas canvas = shown(RedWarCanvas.class);
		Emulator.key(Key.Codes.rightSoft); // the sound question: 关
		assertTrue("the first message plays", Emulator.waitFor(5000, new Callable<Boolean>() {
			public Boolean call() {
				return RedWarCanvas.savedMessages.size() == 1;
			}
		}));
		final BattleScreen screen = (BattleScreen) field(canvas, "battleScreen", RedWarCanvas.class);
		assertTrue("the start summary", Emulator.waitFor(3000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return screen.dialogShown && ((Integer) field(screen, "gameState")).intValue() == 9;
			}
		}));
		Emulator.key(Key.Codes.fire); // closes it; the 失败 plays by itself
		assertTrue("the result", Emulator.waitFor(6000, new Callable<Boolean>() {
			public Boolean call() {
				return screen.dialogShown && RedWarCanvas.savedMessages.isEmpty();
			}
		}));
		Emulator.key(Key.Codes.back);
		showing(list);
		assertEquals(192, RedWarCanvas.armsData.length);

		list.setSelectedIndex(1, true);
		Emulator.command(list, "载入");
		shown(RedWarCanvas.class);
		assertEquals("the second battle's table", 200, RedWarCanvas.armsData.length);
		assertTrue("the second battle plays", Emulator.waitFor(5000, new Callable<Boolean>() {
			public Boolean call() {
				return RedWarCanvas.savedMessages.size() == 1;
			}
		}));
	}

	// ------------------------------------------------------------------------------------------

	/** The packets BattleScreen recorded in a short battle that white gave up. */
	static MobilePacket[] battle() {
		return new MobilePacket[] {
				packet("消息类型", "移动+待命", "要移动的单位", "白_轻步兵_0", "移动路径", "(2$1)(3$1)"),
				packet("消息类型", "回合切换", "本回合所花时间", "5"),
				packet("消息类型", "聊天", "聊天内容", "黑方说:你好"),
				packet("消息类型", "移动+待命", "要移动的单位", "黑_轻步兵_0", "移动路径", "(5$6)(4$6)"),
				packet("消息类型", "投降"),
				packet("消息类型", "失败", "原因", "投降", "所失弹药数", "300", "失败者名称", "白方", "得分", "0") };
	}

	static MobilePacket packet(String... keysAndValues) {
		MobilePacket p = new MobilePacket(61);
		for (int i = 0; i < keysAndValues.length; i += 2) {
			p.putString(keysAndValues[i], keysAndValues[i + 1]);
		}
		return p;
	}

	/** Stands in for the platform: shows what the game hands over. */
	static class Logic extends GameLogic {
		public void init() {
		}

		public void startGameLogic() {
		}

		public void pauseGameLogic() {
		}

		public void exitGameLogic() {
		}

		public void switchToDisplayable(Displayable d) {
			Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(d);
		}
	}

	/**
	 * After a battle's result, as a player saves it: the save question answered 保存, the name typed into the
	 * form and its command 保存. A name already saved leaves the overwrite question on the battle screen.
	 */
	static BattleScreen save(String name, MobilePacket... packets) throws Exception {
		BattleState.selectedSide = 0;
		BattleState.selectedIndex = 0;
		BattleState.bornPoint = BORN;
		BattleState.whiteTeam = new GameRecord("白方", "100000000", 300);
		BattleState.blackTeam = new GameRecord("黑方", "100000000", 200);
		RedWarCanvas canvas = new RedWarCanvas(new Logic());
		RedWarCanvas.canvasWidth = canvas.getWidth(); // as initPrepareScreen sizes the screen
		RedWarCanvas.canvasHeight = canvas.getHeight();
		RedWarCanvas.armsData = new byte[192];
		new DataInputStream(SavedBattleTest.class.getResourceAsStream("/map/arms.bin")).readFully(RedWarCanvas.armsData);
		BattleScreen screen = new BattleScreen();
		for (int i = 0; i < packets.length; i++) {
			screen.pendingMessages.addElement(packets[i]);
		}
		screen.control = new AnimationQueue(screen);
		screen.control.start();
		screen.control.addSaveReplay();
		screen.control.playNext(); // the next frame's update: the save question
		screen.keyPressed(Key.Codes.confirm);
		Form form = showing((Form) field(screen, "saveForm"));
		((TextField) form.get(0)).setString(name);
		Emulator.command(form, BattleState.messages[34]);
		screen.control.playNext(); // the overwrite question, if one was queued
		return screen;
	}

	static List startViewer() throws Exception {
		Emulator.start("jalrator.RedWarMIDlet", JAD);
		return showing(((RedWarCanvas) field(null, "instance", RedWarCanvas.class)).recordList);
	}

	/** The messages of a saved battle, read by the viewer's parseBattleRecord. */
	static Vector read(byte[] record) throws Exception {
		RedWarCanvas viewer = new RedWarCanvas(new RedWarMIDlet());
		Method parse = RedWarCanvas.class.getDeclaredMethod("parseBattleRecord", byte[].class);
		parse.setAccessible(true);
		return (Vector) parse.invoke(viewer, record);
	}

	static String dialogText(BattleScreen screen) throws Exception {
		String[] lines = (String[]) field(screen, "dialogLines");
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			text.append(lines[i]);
		}
		return text.toString();
	}

	/** A pixel of what the canvas shows: GameCanvas paints its offscreen buffer. */
	static int pixel(RedWarCanvas canvas, int x, int y) throws Exception {
		Image shown = (Image) field(canvas, "offscreenBuffer", GameCanvas.class);
		int[] rgb = new int[1];
		shown.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	/** Waits until no animation plays, then plays the next saved message with * and waits for it. */
	static void step(BattleScreen screen, final int left) throws Exception {
		idle(screen);
		Emulator.key(Key.Codes.STAR);
		assertTrue("message " + left + " played", Emulator.waitFor(3000, new Callable<Boolean>() {
			public Boolean call() {
				return RedWarCanvas.savedMessages.size() == left;
			}
		}));
	}

	static void idle(final BattleScreen screen) throws Exception {
		assertTrue("the animation ends", Emulator.waitFor(5000, new Callable<Boolean>() {
			public Boolean call() {
				return !screen.control.playing;
			}
		}));
	}

	/** Waits for the display to show this screen. */
	static <T extends Displayable> T showing(final T screen) throws Exception {
		assertTrue("shows " + screen, Emulator.waitFor(3000, new Callable<Boolean>() {
			public Boolean call() {
				return Emulator.current() == screen;
			}
		}));
		return screen;
	}

	/** Waits for the display to show a screen of this kind. */
	static <T> T shown(final Class<T> type) throws Exception {
		assertTrue("shows a " + type.getSimpleName(), Emulator.waitFor(3000, new Callable<Boolean>() {
			public Boolean call() {
				return type.isInstance(Emulator.current());
			}
		}));
		return type.cast(Emulator.current());
	}

	static Object field(Object o, String name) throws Exception {
		return field(o, name, BattleScreen.class);
	}

	static Object field(Object o, String name, Class<?> type) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}

package jalrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import support.Emulator;
import support.Ui;

/**
 * The battle from the guest's handset: the platform MIDlet (alpha) plays black with two light infantry and a
 * transport; the host (beta, white, two light infantry) is a raw socket whose actions the stand-in relays. The
 * tests run in order on one battle: the start summary and the opponent's turn, my unit actions (G8) as the opponent
 * receives them, the opponent's actions on my screen, turn ends by key and by the clock with income and repairs
 * (G9), the battle menu (G10), and a carried infantry taking a factory, then the enemy HQ, which wins. The shipped
 * map 0_1: 8 x 8 plain, white HQ (1,1), black HQ (6,6), a neutral city (0,3) and a neutral factory (1,3).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

	static Table.Player beta;

	/** The canvas frame in tests, 20 ms instead of the handset's 50: animations and timed dialogs run faster. */
	static final long FRAME = 20;

	@BeforeClass
	public static void battle() throws Exception {
		beta = Table.open();
		start(beta, "200000001");
	}

	/** beta hosts map 0_1 and is ready; alpha sits down as the guest with this army and is ready too. */
	static void start(Table.Player host, String army) throws Exception {
		assertEquals(71, host.send(71));
		Table.enterGame();
		again(host, army);
	}

	/** On the prepare screen: beta picks map 0_1 and is ready, then alpha with this army. */
	static void again(Table.Player host, String army) throws Exception {
		Table.awaitDialog("新手导向");
		Table.await("keys are taken", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !RedWarCanvas.inputLocked && (Integer) Table.field("guideStep") == 1;
			}
		});
		Emulator.key(Key.Codes.leftSoft); // free configuration, not the newbie guide
		Table.awaitPrepare("the guide is off", "guideStep", 0);
		host.game("地图选择", "地图编号", "0", "地图类型", "0");
		host.game("准备战斗", "玩家名字", "beta", "排兵布阵", "200000000");
		Table.await("the map", new Callable<Boolean>() {
			public Boolean call() {
				return BattleState.selectedIndex == 0 && BattleState.mapImage != null && BattleState.actionCount == 1;
			}
		});
		BattleState.myPlayer.formation = army; // as the army screen leaves it (G3)
		Table.menu(0);
		host.await("战斗开始");
		RedWarCanvas.frameTimeMs = FRAME; // the battle's frames run faster; its clock still counts seconds
		Table.await("the battle screen", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Emulator.current() instanceof RedWarCanvas && Ui.field(Emulator.current(), "battleScreen") != null
						&& !RedWarCanvas.inputLocked;
			}
		});
	}

	static BattleScreen screen() throws Exception {
		return (BattleScreen) Ui.field(Emulator.current(), "battleScreen");
	}

	static MapCursorView cursor() throws Exception {
		return (MapCursorView) Ui.field(screen(), "cursor");
	}

	static int gameState() throws Exception {
		return (Integer) Ui.field(screen(), "gameState");
	}

	static Unit unit(String key) {
		return (Unit) BattleState.unitsByName.get(key);
	}

	static String dialog() throws Exception {
		StringBuilder b = new StringBuilder();
		for (String s : (String[]) Ui.field(screen(), "dialogLines")) {
			b.append(s);
		}
		return b.toString();
	}

	/** Waits for a dialog of that state. */
	static void awaitDialog(final int state) throws Exception {
		Table.await("dialog state " + state, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return screen().dialogShown && gameState() == state && Ui.field(screen(), "dialogLines") != null;
			}
		});
		Thread.sleep(50); // the game thread sets the flag a moment before it wraps the text
	}

	/** Nothing plays and nothing waits in the animation queue. */
	static boolean settled() throws Exception {
		AnimationQueue q = screen().control;
		return !q.playing && (Integer) Ui.field(q, "playIndex") >= ((Vector<?>) Ui.field(q, "animations")).size();
	}

	/** Waits until the queue has settled and the cursor is in that mode. */
	static void awaitMode(final int mode) throws Exception {
		if (!Emulator.waitFor(5000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return settled() && cursor().screenState == mode;
			}
		})) {
			throw new AssertionError("cursor mode " + mode + ": " + describe());
		}
	}

	static String describe() throws Exception {
		AnimationQueue q = screen().control;
		return "mode " + cursor().screenState + ", playing " + q.playing + ", queue " + Ui.field(q, "playIndex") + "/"
				+ Ui.field(q, "animations") + ", state " + gameState() + ", dialog " + screen().dialogShown + ", myTurn "
				+ BattleState.myTurn;
	}

	/** On my own turn with the free cursor: moves it to the cell by arrow keys. */
	static void cursorTo(int x, int y) throws Exception {
		awaitMode(10);
		while (MapCursorView.cursorX != x) {
			Emulator.key(MapCursorView.cursorX < x ? Key.Codes.right : Key.Codes.left);
		}
		while (MapCursorView.cursorY != y) {
			Emulator.key(MapCursorView.cursorY < y ? Key.Codes.down : Key.Codes.up);
		}
	}

	/** In the action popup (mode 11): down to the command with that id, then fire. */
	static void command(int id) throws Exception {
		awaitMode(11);
		Vector<?> options = (Vector<?>) Ui.field(cursor(), "actionOptions");
		int at = options.indexOf(Integer.valueOf(id));
		assertTrue("command " + id + " offered in " + options, at >= 0);
		while ((Integer) Ui.field(cursor(), "actionSelected") < at) {
			Emulator.key(Key.Codes.down);
		}
		Emulator.key(Key.Codes.fire);
	}

	/** Opens the battle menu (confirm key on the free cursor) and picks the item with that id. */
	static void menu(int id) throws Exception {
		awaitMode(10);
		Emulator.key(Key.Codes.confirm);
		Table.await("the battle menu is in", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return cursor().screenState == 12 && (Integer) Ui.field(cursor(), "menuOffsetX") == 0;
			}
		});
		int[] page = ((int[][]) Ui.field(cursor(), "menuOptions"))[(Integer) Ui.field(cursor(), "menuPage")];
		while (page[(Integer) Ui.field(cursor(), "actionSelected")] != id) {
			Emulator.key(Key.Codes.down);
		}
		Emulator.key(Key.Codes.fire);
	}

	/** Waits until the unit stands on the cell, done (waiting) or not. */
	static void awaitUnitAt(final String key, final int x, final int y) throws Exception {
		if (!Emulator.waitFor(5000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Unit u = unit(key);
				return u.getCellX() == x && u.getCellY() == y && key.equals(BattleState.boardUnitIds[y][x]) && settled();
			}
		})) {
			throw new AssertionError(key + " at " + x + "," + y + ": " + unit(key).getCellX() + "," + unit(key).getCellY()
					+ ", " + describe());
		}
	}

	/** Waits until it is my turn (the curtain open) or the opponent's. */
	static void awaitTurn(final boolean mine) throws Exception {
		Table.await(mine ? "my turn" : "the opponent's turn", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return BattleState.myTurn == mine && !(Boolean) Ui.field(screen(), "curtainActive") && settled();
			}
		});
	}

	@Test
	public void t1StartSummaryAndTheOpponentsTurn() throws Exception {
		// the start-of-battle summary (开始说明): white (the opponent) moves first; any key closes it
		awaitDialog(9);
		assertTrue(dialog(), dialog().contains(BattleState.messages[49]));
		assertEquals(1, BattleState.viewSide);
		assertFalse(BattleState.myTurn);
		Emulator.key(Key.Codes.fire);
		Table.await("the summary closes", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !screen().dialogShown && !screen().control.playing;
			}
		});

		// G8 seen: the opponent's 移动+待命 walks its unit next to my HQ, where it waits
		beta.game("移动+待命", "要移动的单位", "白_轻步兵_1", "移动路径",
				"(2$1)(3$1)(4$1)(4$2)(4$3)(4$4)(4$5)(4$6)(4$7)(5$7)(6$7)");
		awaitUnitAt("白_轻步兵_1", 6, 7);
		assertTrue(unit("白_轻步兵_1").waiting);
		assertNull(BattleState.boardUnitIds[1][2]);
		assertTrue("in my sight", unit("白_轻步兵_1").visible);
		// and its 待命 of the other unit, where it stands
		beta.game("待命", "待命目标", "白_轻步兵_0");
		Table.await("the opponent's standby played", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return unit("白_轻步兵_0").waiting && settled();
			}
		});

		// G9: its 回合切换 passes the turn to me, with the turn income (factories x 10 + 100) on my fuel
		int fuel = BattleState.blackFuel;
		beta.game("回合切换", "本回合所花时间", "7");
		awaitTurn(true);
		assertEquals(fuel + 100, BattleState.blackFuel);
		assertEquals(0, screen().turnSeconds);
		awaitMode(10);
		assertEquals("my turn starts on my HQ", 6, MapCursorView.cursorX);
		assertEquals(6, MapCursorView.cursorY);
	}

	@Test
	public void t2MoveOntoMyHqAndAttackWithCounterAttack() throws Exception {
		// G8: my infantry steps onto my HQ and attacks the unit below it, which strikes back
		cursorTo(5, 6);
		Emulator.key(Key.Codes.fire);
		command(0);
		awaitMode(0);
		Emulator.key(Key.Codes.right);
		Emulator.key(Key.Codes.fire);
		awaitMode(11);
		assertEquals(6, unit("黑_轻步兵_0").getCellX());
		assertEquals("no occupy on my own HQ", "[2, 1]", Ui.field(cursor(), "actionOptions").toString());
		command(2);
		awaitMode(2);
		Emulator.key(Key.Codes.down);
		Emulator.key(Key.Codes.fire);
		Map<String, String> m = beta.await("移动+攻击+反击");
		assertEquals("黑_轻步兵_0", m.get("要移动的单位"));
		assertEquals("(5$6)(6$6)", m.get("移动路径"));
		assertEquals("白_轻步兵_1", m.get("攻击目标"));
		// damage = (attack 50 - (defence 10 + terrain 1)) x counter 10/10 x troops 100/100 = 39; the counter
		// blow is scaled by the defender's 61 troops left, against my unit on the HQ (terrain 4): 36 x 61/100 = 21
		assertEquals("39", m.get("伤害值"));
		assertEquals("21", m.get("反击造成的伤害值"));
		awaitMode(10);
		assertEquals(61, unit("白_轻步兵_1").troops);
		assertEquals(79, unit("黑_轻步兵_0").troops);
		assertEquals("each shot spends ammo", 8, unit("黑_轻步兵_0").ammo);
		assertEquals(8, unit("白_轻步兵_1").ammo);
		assertTrue(unit("黑_轻步兵_0").waiting);
	}

	@Test
	public void t3AmmoDuringBattleAndSupply() throws Exception {
		// G10: * buys ammo for the field (配置弹药), as the help says; the server's 配置弹药反馈 and my new
		// record follow
		awaitMode(10);
		Emulator.key(Key.Codes.STAR);
		awaitDialog(7);
		assertTrue(dialog(), dialog().contains("50") && dialog().contains("10"));
		Emulator.key(Key.Codes.confirm);
		awaitDialog(18);
		assertTrue(dialog(), dialog().contains("成功调配50个弹药"));
		assertFalse(screen().configSent);
		Table.await("my record with 50 on the field", new Callable<Boolean>() {
			public Boolean call() {
				return BattleState.blackTeam.ammoOnField == 50;
			}
		});
		Emulator.key(Key.Codes.back);

		// G8: the transport refills my infantry's spent ammo from it (补给)
		cursorTo(6, 5);
		Emulator.key(Key.Codes.fire);
		assertEquals("[0, 4, 1]", Ui.field(cursor(), "actionOptions").toString());
		command(4);
		awaitMode(4);
		Emulator.key(Key.Codes.down);
		Emulator.key(Key.Codes.fire);
		Map<String, String> m = beta.await("补给");
		assertEquals("黑_运兵车_0", m.get("待命目标"));
		assertEquals("黑_轻步兵_0", m.get("补给目标"));
		assertEquals("1", m.get("补给数量"));
		awaitMode(10);
		assertEquals(9, unit("黑_轻步兵_0").ammo);
		assertEquals(49, BattleState.blackTeam.ammoOnField);
		assertTrue(unit("黑_运兵车_0").waiting);
	}

	@Test
	public void t4UndoAMoveThenMoveInspectAndEndTheTurn() throws Exception {
		// G8: a move taken back (BACK in the command list) puts the unit where it was, and sends nothing
		cursorTo(7, 6);
		Emulator.key(Key.Codes.fire);
		command(0);
		awaitMode(0);
		Emulator.key(Key.Codes.up);
		Emulator.key(Key.Codes.up);
		Emulator.key(Key.Codes.fire);
		awaitMode(11);
		assertEquals(4, unit("黑_轻步兵_1").getCellY());
		Emulator.key(Key.Codes.back);
		awaitUnitAt("黑_轻步兵_1", 7, 6);
		assertFalse(unit("黑_轻步兵_1").hasMoved);
		assertNull(BattleState.boardUnitIds[4][7]);

		// then moved for real and stood by: 移动+待命 with the path from its cell
		cursorTo(7, 6);
		Emulator.key(Key.Codes.fire);
		command(0);
		Emulator.key(Key.Codes.up);
		Emulator.key(Key.Codes.fire);
		command(1);
		Map<String, String> m = beta.await("移动+待命");
		assertEquals("黑_轻步兵_1", m.get("要移动的单位"));
		assertEquals("(7$6)(7$5)", m.get("移动路径"));
		awaitUnitAt("黑_轻步兵_1", 7, 5);
		// fuel: 4 + 100, less each acting unit's move cost 2
		assertEquals(104 - 3 * 2, BattleState.blackFuel);

		// G8: the enemy's ranges: move (7), attack (8), sight (9), each left by fire
		int[] modes = {7, 8, 9};
		for (int k = 0; k < modes.length; k++) {
			cursorTo(6, 7);
			Emulator.key(Key.Codes.fire);
			assertEquals("[7, 8, 9]", Ui.field(cursor(), "actionOptions").toString());
			command(modes[k]);
			awaitMode(modes[k]);
			if (modes[k] == 7) { // 2 steps of plain; my unit at 6,6 blocks
				byte[][] move = (byte[][]) Ui.field(cursor(), "moveCost");
				assertTrue(move[7][4] > 0 && move[6][6] == 0 && move[7][3] == 0);
			} else {
				boolean[][] range = (boolean[][]) Ui.field(cursor(), modes[k] == 8 ? "reachable" : "viewRange");
				assertTrue(modes[k] == 8 ? range[6][6] && !range[5][6] : range[4][6] && !range[3][6]);
			}
			Emulator.key(Key.Codes.fire);
		}
		awaitMode(10);

		// G9: BACK asks to end the turn; confirmed, 回合切换 goes to the opponent
		Emulator.key(Key.Codes.back);
		awaitDialog(17);
		assertEquals(BattleState.messages[90], dialog());
		Emulator.key(Key.Codes.confirm);
		assertTrue(beta.await("回合切换").containsKey("本回合所花时间"));
		awaitTurn(false);
	}

	@Test
	public void t5TheOpponentsActionsAndMyTurnStartRepairs() throws Exception {
		// G8 seen: the opponent's attack with counter-attack, and its move onto the neutral city, which it takes,
		// play on my screen
		Unit mine = unit("黑_轻步兵_0");
		assertEquals(79, mine.troops);
		beta.game("攻击+反击", "发动攻击的单位", "白_轻步兵_1", "攻击目标", "黑_运兵车_0", "伤害值", "30",
				"反击造成的伤害值", "0");
		beta.game("移动+占领", "要移动的单位", "白_轻步兵_0", "移动路径", "(0$1)(0$2)(0$3)", "占领目标X坐标", "0",
				"占领目标Y坐标", "3");
		Table.await("the opponent's actions played", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return unit("黑_运兵车_0").troops == 70 && unit("白_轻步兵_0").waiting && settled();
			}
		});
		assertEquals(7, unit("白_轻步兵_1").ammo);
		assertEquals("a white city now", MapData.levelTable[0][10], BattleState.mapTiles[3][0]);
		// G9: the turn comes back; my unit on my HQ is repaired by 30 (MapData.hqRepair), to at most 100
		beta.game("回合切换", "本回合所花时间", "3");
		awaitTurn(true);
		Table.await("the repair", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return unit("黑_轻步兵_0").troops == 100;
			}
		});
		assertEquals(70, unit("黑_运兵车_0").troops);
		assertFalse("units are fresh again", unit("黑_轻步兵_0").waiting);
		for (Map<String, String> got : beta.inbox) {
			assertFalse("never echoed to the sender: " + got, String.valueOf(got).contains("白_"));
		}
	}

	@Test
	public void t6BattleMenu() throws Exception {
		final BattleScreen screen = screen();
		// G10 unit list (menu 0): my live units; fire puts the cursor on the chosen one
		menu(0);
		Table.await("the unit list", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return (Boolean) Ui.field(screen, "menuActive");
			}
		});
		assertEquals(3, ((String[]) Ui.field(screen, "menuItems")).length);
		Emulator.key(Key.Codes.down);
		String chosen = ((String[]) Ui.field(screen, "menuItems"))[1];
		Emulator.key(Key.Codes.fire);
		awaitMode(10);
		assertFalse((Boolean) Ui.field(screen, "menuActive"));
		assertEquals(unit(chosen).getCellX(), MapCursorView.cursorX);
		assertEquals(unit(chosen).getCellY(), MapCursorView.cursorY);

		// minimap: key 3 slides it in and out
		Emulator.key(Key.Codes.NUM3);
		Table.await("the minimap is out", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return (Integer) Ui.field(screen, "minimapX") == 1;
			}
		});
		Emulator.key(Key.Codes.NUM3);
		Table.await("the minimap is in", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return (Integer) Ui.field(screen, "minimapX") < 0 && !(Boolean) Ui.field(screen, "minimapOpening");
			}
		});

		// follow mode (2) off and on again; sound (9) off and on; the menu stays open while switching on
		assertTrue(screen.waitOnTurnEnd);
		menu(2);
		awaitMode(10);
		assertFalse(screen.waitOnTurnEnd);
		menu(2);
		Table.await("follow mode on", new Callable<Boolean>() {
			public Boolean call() {
				return screen.waitOnTurnEnd;
			}
		});
		Emulator.key(Key.Codes.back);
		final boolean sound = BattleState.soundOn;
		menu(9);
		Table.await("sound switched", new Callable<Boolean>() {
			public Boolean call() {
				return BattleState.soundOn != sound;
			}
		});
		assertEquals(!sound, BattleState.soundOn);
		Emulator.key(Key.Codes.fire);
		Table.await("sound back", new Callable<Boolean>() {
			public Boolean call() {
				return BattleState.soundOn;
			}
		});
		Emulator.key(Key.Codes.back);

		// full chat (menu 7): the chat form; a line sent reaches the opponent as 聊天
		menu(7);
		javax.microedition.lcdui.Form chat = Ui.awaitForm(ChatForm.class);
		Ui.type(chat, 1, "gg");
		Emulator.command(chat, BattleState.messages[29]);
		assertEquals("alpha说:gg", beta.await("聊天").get("聊天内容"));
		Emulator.command(chat, BattleState.messages[28]);
		Table.await("back on the battle", new Callable<Boolean>() {
			public Boolean call() {
				return Emulator.current() instanceof RedWarCanvas;
			}
		});
		Emulator.key(Key.Codes.back); // the menu is still open

		// quick chat: key # lists the phrases, 2 sends the second (快速聊天); the opponent's one is shown
		awaitMode(10);
		Emulator.key(Key.Codes.POUND);
		awaitDialog(4);
		Emulator.key(Key.Codes.NUM2);
		assertEquals(RedWarCanvas.quickChats[1], beta.await("快速聊天").get("聊天内容"));
		beta.game("快速聊天", "聊天内容", RedWarCanvas.quickChats[6]);
		awaitDialog(13);
		assertEquals("beta:" + RedWarCanvas.quickChats[6], dialog().substring(0, dialog().indexOf(RedWarCanvas.quickChats[6]) + RedWarCanvas.quickChats[6].length()));
		Emulator.key(Key.Codes.back);

		// add the opponent as a friend: key 7, confirmed; the platform's 127 answers
		awaitMode(10);
		Emulator.key(Key.Codes.NUM7);
		awaitDialog(10);
		assertTrue(dialog().contains("beta"));
		Emulator.key(Key.Codes.confirm);
		awaitDialog(19);
		assertEquals("添加好友成功", dialog());
		Emulator.key(Key.Codes.back);
		awaitMode(10);
	}

	@Test
	public void t7TheClockEndsTheTurnAndTakesBackAPendingMove() throws Exception {
		// G9: a move without a command yet when the 40 s run out is taken back before 回合切换
		cursorTo(7, 5);
		Emulator.key(Key.Codes.fire);
		command(0);
		Emulator.key(Key.Codes.up);
		Emulator.key(Key.Codes.fire);
		awaitMode(11);
		assertEquals(4, unit("黑_轻步兵_1").getCellY());
		screen().turnSeconds = 39; // the clock's own counter: one more second and the turn is over
		Map<String, String> m = beta.await("回合切换");
		assertEquals("40", m.get("本回合所花时间"));
		awaitTurn(false);
		awaitUnitAt("黑_轻步兵_1", 7, 5);
		assertNull(BattleState.boardUnitIds[4][7]);
		for (Map<String, String> got : beta.inbox) {
			assertFalse("the taken-back move was not sent: " + got, "移动+待命".equals(got.get("消息类型")));
		}
	}

	/** My turn's end by key, then the opponent's 回合切换 straight away. */
	static void passTurn() throws Exception {
		awaitMode(10);
		Emulator.key(Key.Codes.back);
		awaitDialog(17);
		Emulator.key(Key.Codes.confirm);
		beta.await("回合切换");
		awaitTurn(false);
		beta.game("回合切换", "本回合所花时间", "1");
		awaitTurn(true);
	}

	@Test
	public void t8LoadCarryUnloadAndTakeTheEnemyHq() throws Exception {
		beta.game("回合切换", "本回合所花时间", "1");
		awaitTurn(true);
		// G8 load: infantry onto the empty transport; 移动+装载 goes at once
		cursorTo(7, 5);
		Emulator.key(Key.Codes.fire);
		command(0);
		Emulator.key(Key.Codes.left);
		Emulator.key(Key.Codes.fire);
		awaitMode(11);
		assertEquals("only load", "[6]", Ui.field(cursor(), "actionOptions").toString());
		command(6);
		Map<String, String> m = beta.await("移动+装载");
		assertEquals("黑_轻步兵_1", m.get("要移动的单位"));
		assertEquals("(7$5)(6$5)", m.get("移动路径"));
		assertEquals("黑_运兵车_0", m.get("运兵车"));
		awaitMode(10);
		assertEquals("黑_运兵车_0", BattleState.boardUnitIds[5][6]);
		assertEquals(unit("黑_轻步兵_1"), unit("黑_运兵车_0").stackedUnit);

		// the carrier drives 3 cells a turn (move points 4, plain costs 1) towards the white HQ at 1,1
		int[][] legs = {{Key.Codes.left, Key.Codes.left, Key.Codes.left}, {Key.Codes.up, Key.Codes.up, Key.Codes.up}};
		int x = 6, y = 5;
		for (int[] leg : legs) {
			cursorTo(x, y);
			Emulator.key(Key.Codes.fire);
			command(0);
			for (int k : leg) {
				Emulator.key(k);
			}
			Emulator.key(Key.Codes.fire);
			command(1);
			m = beta.await("移动+待命");
			x = leg[0] == Key.Codes.left ? x - 3 : x;
			y = leg[0] == Key.Codes.up ? y - 3 : y;
			assertTrue(m.get("移动路径").endsWith("(" + x + "$" + y + ")"));
			awaitUnitAt("黑_运兵车_0", x, y);
			passTurn();
		}

		// G8 unload: one more cell, then the infantry out onto the neutral factory (移动+卸载)
		cursorTo(3, 2);
		Emulator.key(Key.Codes.fire);
		command(0);
		Emulator.key(Key.Codes.left);
		Emulator.key(Key.Codes.fire);
		command(3);
		awaitMode(3);
		Emulator.key(Key.Codes.left);
		Emulator.key(Key.Codes.down);
		Emulator.key(Key.Codes.fire);
		m = beta.await("移动+卸载");
		assertEquals("(3$2)(2$2)", m.get("移动路径"));
		assertEquals("1", m.get("卸载的目标位置X"));
		assertEquals("3", m.get("卸载的目标位置Y"));
		awaitUnitAt("黑_轻步兵_1", 1, 3);
		assertNull(unit("黑_运兵车_0").stackedUnit);

		// G8 occupy: the factory turns black (占领), and G9: my next turn's income is 100 + 10 for it
		cursorTo(1, 3);
		Emulator.key(Key.Codes.fire);
		command(5);
		m = beta.await("占领");
		assertEquals("黑_轻步兵_1", m.get("待命目标"));
		assertEquals("1", m.get("占领目标X坐标"));
		assertEquals("3", m.get("占领目标Y坐标"));
		awaitMode(10);
		assertEquals(MapData.levelTable[0][13], BattleState.mapTiles[3][1]);
		int fuel = BattleState.blackFuel;
		passTurn();
		assertEquals(fuel + 110, BattleState.blackFuel);

		// G8 occupy: offered on the enemy HQ; 移动+占领 there wins (胜利), the opponent loses (失败)
		cursorTo(1, 3);
		Emulator.key(Key.Codes.fire);
		command(0);
		Emulator.key(Key.Codes.up);
		Emulator.key(Key.Codes.up);
		Emulator.key(Key.Codes.fire);
		command(5);
		m = beta.await("移动+占领");
		assertEquals("黑_轻步兵_1", m.get("要移动的单位"));
		assertEquals("(1$3)(1$2)(1$1)", m.get("移动路径"));
		Map<String, String> lost = beta.await("失败");
		assertEquals("beta", lost.get("失败者名称"));
		assertEquals("指挥部被敌方占领", lost.get("原因"));
		awaitDialog(0);
		assertTrue(dialog(), dialog().startsWith("你占领了敌方指挥部，获得了胜利"));

		// then the result panel, no saving, and back to the prepare screen with the fresh records
		Emulator.key(Key.Codes.back);
		Table.await("the win panel", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !screen().dialogShown && gameState() == 0;
			}
		});
		Emulator.key(Key.Codes.fire);
		awaitDialog(15);
		Emulator.key(Key.Codes.back);
		Table.awaitScreen(0);
		Table.await("my record with the win", new Callable<Boolean>() {
			public Boolean call() {
				return BattleState.myPlayer != null && BattleState.myPlayer.wins == 1;
			}
		});
	}
}

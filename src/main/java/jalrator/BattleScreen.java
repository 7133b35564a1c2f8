/*
 * Runs the battle screen of a two-side, turn-based map game on a Java ME canvas. run() loads
 * images and the board once, then sets battleRunning; after that update() advances every timer and
 * animation each frame and paint() draws map, units and overlays. Incoming MobilePackets from comm
 * go through handleMessage, which turns each packet type into steps on the AnimationQueue held in
 * control. The show and ask methods open a dialog and set gameState, and keyPressed and the dialog
 * timeout in update() act on the open dialog according to that gameState. Received packets also
 * collect in pendingMessages, which saveRecord writes to a RecordStore as a replay; in standalone
 * mode saved packets are fed back through handleMessage instead.
 */
package jalrator;

import com.si.mng.communication.mobile.CommunicatorHolder;
import com.si.mng.communication.mobile.MobilePacket;
import com.si.mng.gamelogic.Communicator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Much of the battle state lives in static fields of BattleState, MapCursorView and RedWarCanvas,
 * and this class both reads and writes them. For example, it moves MapCursorView.cursorX and
 * cursorY to place the cursor, and it flips BattleState.myTurn and whiteTurn on every turn change,
 * so other screens see those changes directly.
 */
public final class BattleScreen implements CommandListener, Runnable {
	/**
	 * While configSent is true, animFrame cycles 0..3 and indexes ammoOffsetX/Y in
	 * drawAmmoAnimation. animTick counts updates up to animInterval before the frame advances.
	 */
	private int animFrame;
	private int animInterval;
	private int animTick;
	/**
	 * Shown as the middle statistic on the win and lose panels. Within this class only reset()
	 * writes it.
	 */
	public int phaseCounter;
	/**
	 * Per-digit positions of the won-ammo number on the win panel, from thousands (index 0) to
	 * ones (index 3). Each digit sits 7 px further right and 2 px higher than the one before.
	 */
	private final int[] numberOffsetX;
	private final int[] numberOffsetY;
	private String replierName;
	private Image smokeImage;
	private int recordSizeAvailable;
	private Command exitCommand;
	/**
	 * Three outline rectangles drawn around the result panel. Each is offset outward and is larger
	 * than the one before, giving a layered frame.
	 */
	private final int[] panelColors;
	private final int[] panelHeights;
	private final int[] panelOffsetX;
	private final int[] panelOffsetY;
	private final int[] panelWidths;
	/**
	 * The result panel background image is stamped four times, at these vertical offsets from
	 * panelY, to build its full height.
	 */
	private final int[] tileOffsetX;
	private final int[] tileOffsetY;
	private int panelX;
	private int panelY;
	/**
	 * Height in pixels of each black curtain bar, one growing down from the top and one growing up
	 * from the bottom. The curtain is fully closed when this equals half the canvas height.
	 */
	private int curtainY;
	/**
	 * Step added to or taken from curtainY each update. It is recomputed as half the remaining
	 * distance, so the bars slow as they approach their target.
	 */
	private int curtainSpeed;
	private boolean curtainClosing;
	/**
	 * For each column slot of mapBuffer, the map column currently drawn in that slot.
	 * viewColOffset names the slot that holds the leftmost visible column; visibleRows works the
	 * same way for rows.
	 */
	private int[] visibleCols;
	private int[] visibleRows;
	private final int[] bulletOffsetX;
	private final int[] bulletOffsetY;
	private Image[] ammoIcons;
	private final int[] ammoOffsetX;
	private final int[] ammoOffsetY;
	/**
	 * Set once an ammo request has been sent. It drives the animated ammo icon in paint() and
	 * blocks another request until a feedback packet clears it.
	 */
	public boolean configSent;
	private Image[] centerImages;
	private Image[] cityImages;
	public Communicator comm;
	private final int[] statBoxColors;
	private final int[] statBoxH;
	private final int[] statBoxX;
	private final int[] statBoxY;
	private final int[] statBoxW;
	private Image[] contentImages;
	private final int[] lineColors;
	private final int[] lineH;
	private final int[] lineX;
	private final int[] lineY;
	private final int[] lineW;
	private final int[] statRowX;
	private final int[] statRowY;
	public AnimationQueue control;
	private MapCursorView cursor;
	private int cursorX;
	private int cursorY;
	private Image dankongImage;
	private final int[] holeX;
	private final int[] holeY;
	/**
	 * -1 means no countdown is running. Otherwise it counts update ticks from 0 to 100 for a timed
	 * dialog, and at 100 update() applies the default answer for the current gameState.
	 */
	private int timeLimitCounter;
	/**
	 * Countdown value of the dialog that the disconnect prompt covered, or -1 when that dialog was
	 * not timed. closeDialog uses it to decide whether to restore the dialog with a countdown.
	 */
	private int savedTimeLimit;
	private Image dingImage;
	private final int[] winDingXOffX;
	private final int[] winDingXOffY;
	private final int[] winDingYOffX;
	private final int[] winDingYOffY;
	/**
	 * True after a peace request is sent until the reply arrives. While it is set, askSurrender
	 * shows a notice instead of the usual yes/no choice.
	 */
	public boolean peaceRequested;
	private boolean surrenderSent;
	private boolean gameEnded;
	/**
	 * Makes sure the forced-exit dialog calls RedWarGameLogic.directExitGame only once, however
	 * often the back key is pressed.
	 */
	private boolean exitRequested;
	/**
	 * Exit request that update() acts on at the start of the next frame, so leaving the battle
	 * happens outside the key or command callback that asked for it.
	 */
	private boolean pendingExit;
	private int smokeFrame;
	private int smokeInterval;
	private int smokeTick;
	private Image[] factoryImages;
	private final int[] smokeSpriteH;
	private Image factorySmokeImage;
	private final int[] smokeOffsetX;
	private final int[] smokeOffsetY;
	private final int[] smokeSpriteW;
	private Image fogImage;
	private Painter painter;
	public int mapHeightPx;
	/**
	 * Index into zhangImages and zhangOffsetX/Y for the medal on the win panel. The constructor
	 * sets it to 0, and no method of this class changes it.
	 */
	private int medalIndex;
	private int score;
	/**
	 * Selects how keyPressed and the dialog timeout treat the open dialog. showWin sets 0,
	 * showLose 1, showDrawResult 2, showQuickChatMenu 4, showPeaceRequest 5, showPeaceReply 6,
	 * askAmmoConfig 7, showForcedExit 8, showTurnInfo 9, askAddFriend 10, showError 11,
	 * askSurrender 12, showChatMessage 13, askSave 15, askOverwrite 16, askEndTurn 17,
	 * showAmmoFeedback 18, showFriendAdded 19, and a failed save 20. The value 3 is the neutral
	 * value set by reset and closeDialog.
	 */
	private int gameState;
	public int mapWidthPx;
	/**
	 * Pixel offset applied to everything drawn in map coordinates. It is zero or negative when the
	 * map is wider than the screen, and a positive centring margin when the map is narrower.
	 */
	public int viewX;
	public int viewY;
	private final int[] checkX;
	private final int[] checkY;
	private boolean friendAdded;
	private Image kengImage;
	public String lastUnitId;
	private String savedButtonA;
	private Form saveForm;
	private boolean battleRunning;
	private int lostAmmo;
	private Image loseAmmoImage;
	private Image loseBulletImage;
	private Image loseHeadImage;
	private Image loseTitleImage;
	private int mailFrame;
	private int mailInterval;
	private int mailTick;
	private Image mailImage;
	private Image maoHaoImage;
	private final int[] colonOffsetX;
	/**
	 * Off-screen image holding a block of pre-drawn map tiles. It is used as a ring buffer, so
	 * scrolling only repaints the columns or rows that came into view.
	 */
	private Image mapBuffer;
	private Painter mapBufferGraphics;
	private int mapBufferX;
	private int mapBufferY;
	private int tileSize;
	private Image[] mapTiles;
	private Font font;
	/**
	 * Slot index in mapBuffer where the leftmost visible column is stored. drawMapBuffer uses it
	 * to split the buffer into pieces that line up with the map.
	 */
	private int viewColOffset;
	private int viewRowOffset;
	/**
	 * Number of update ticks that the caption naming the viewed side stays on screen after
	 * switchView resets viewHintTicks to 0.
	 */
	private int viewHintDuration;
	private int viewHintTicks;
	/**
	 * True after a disconnect packet arrives. While it is set, update, paint and keyPressed only
	 * run the reconnect dialog flow.
	 */
	private boolean reconnecting;
	public Image[] largeNumberImages;
	public Image[] smallNumberImages;
	public Image[] mediumNumberImages;
	public boolean chatUnread;
	/**
	 * Update ticks to wait between replayed packets in standalone mode. playNextReplayMessage
	 * reloads replayCountdown from this value.
	 */
	private int replayStepDelay;
	private int replayCountdown;
	public boolean inBattleView;
	private Random random;
	/**
	 * Stage of the reconnect flow: 0 while the disconnect prompt is shown, 1 after the player
	 * confirmed a reconnect, and 2 after isConnected reported failure.
	 */
	private int connState;
	private int bufferLen;
	/**
	 * Set when the replay data did not fit in the record store. After that, any key pressed while
	 * a dialog is shown requests an exit.
	 */
	private boolean recordOverflow = false;
	/**
	 * Replay material kept for saveRecord. Outside standalone mode it starts with the white and
	 * black GameRecords, then gains every packet that recordMessage keeps and the surrender packet
	 * this side sends.
	 */
	public Vector pendingMessages;
	private String requesterName;
	/**
	 * Peace requests sent since this side's turn last began. changeTurn clears it when the turn
	 * comes back to this player.
	 */
	public int drawRequestCount;
	private String savedButtonB;
	private int tileAnimFrame;
	private int tileAnimInterval;
	private int tileAnimTick;
	/**
	 * Counts display steps while the curtain is fully closed. drawCurtain maps 0..5 to round image
	 * frames 0,1,2,2,1,0, and passing 5 starts the curtain opening.
	 */
	private int curtainPhase;
	private int curtainInterval;
	private int curtainTick;
	private Image[][] roundImages;
	private boolean curtainActive;
	private RecordStore recordStore;
	private Command saveCommand;
	private StringBuffer saveBuffer;
	private int mapRowsCount;
	private int mapColsCount;
	public int screenH;
	public int screenW;
	/**
	 * Highlighted row among the up to four visible rows of the unit menu. scrollOffset is added to
	 * it to get the index into menuItems.
	 */
	private int selectedRow;
	private int scrollOffset;
	private boolean quickChatSent;
	/**
	 * Index of the current shake displacement. Each step lasts two update ticks, and after step 4
	 * shaking stops and the offsets return to zero.
	 */
	private int shakeStep;
	private int shakeTick;
	private boolean shaking;
	private int shakeOffsetX;
	private int shakeOffsetY;
	private int snowInterval;
	private int snowTick;
	/**
	 * Per-flake velocity for the ten snowflakes, which only exist when selectedSide is 1. update()
	 * rerolls these velocities every snowInterval+1 ticks.
	 */
	private int[] snowVX;
	private int[] snowVY;
	private int[] snowX;
	private int[] snowY;
	/**
	 * True while the minimap slides in or stays open. When false, update() slides it out to the
	 * hidden x position, -(map image width + 10).
	 */
	private boolean minimapOpening;
	private int minimapSpeed;
	private Image smallUnitImage;
	private int minimapX;
	private int minimapY;
	private Vector smokeList;
	private boolean replayPaused;
	private Painter screenPainter;
	private String[] menuItems;
	/**
	 * Index of saved replays parsed from record 1. keys holds the names and values holds the
	 * record ids, and saveRecord writes to values[index] when a name is reused.
	 */
	private StringIndexMap savedRecord;
	private TextField nameField;
	private int elapsedSeconds;
	/**
	 * Seconds used in the current turn. update() stops adding to it at 40, and changeTurn adds it
	 * to elapsedSeconds before clearing it.
	 */
	public int turnSeconds;
	private int turnTick;
	private final int[] timeColX;
	private String savedText;
	/**
	 * Wrapped dialog text, one string per line. For a timed dialog the last entry is the countdown
	 * line that updateCountdownLine rewrites each tick.
	 */
	private String[] dialogLines;
	/**
	 * True when the disconnect prompt replaced a dialog that closeDialog must reopen once the
	 * reconnect flow finishes.
	 */
	private boolean dialogPending;
	private final int[] dialogBorderColors;
	private final int[] buttonBorderColors;
	private int dialogHeight;
	private String dialogButtonA;
	private int buttonAH;
	private int buttonAW;
	private int buttonAX;
	private int buttonAY;
	private String dialogButtonB;
	private int buttonBH;
	private int buttonBW;
	private int buttonBX;
	private int buttonBY;
	private int dialogWidth;
	private int dialogX;
	private int dialogY;
	public boolean dialogShown;
	private int menuCount;
	/**
	 * Chooses which cursor mode changeTurn sets when this player's turn ends: setModeOpenMenu when
	 * true, setModeIdle when false.
	 */
	public boolean waitOnTurnEnd;
	private int specialTileFrame;
	private int specialTileInterval;
	private int specialTileTick;
	/**
	 * Counter for the unit-cycling key. It is pre-incremented and taken modulo the number of unit
	 * ids, so repeated presses walk through all units of the viewed side.
	 */
	private int unitCycleIndex;
	private boolean menuActive;
	private String saveName;
	private final int[] arrowOffsetY;
	private final int[] menuBorderColors;
	private int menuX;
	private int menuY;
	private final int[] headerIconX;
	private final int[] headerIconY;
	private final int[] separatorX;
	private final int[] separatorY;
	private int wonAmmo;
	private Image ammoImage;
	private Image ammoNumberImage;
	private Image winBgImage;
	private Image winDingXImage;
	private Image winDingYImage;
	private Image winGouImage;
	private Image winLevelFrameImage;
	private Image winNumberFrameImage;
	private Image winTitleFrameImage;
	private Image winTitleImage;
	private Image zhangBgImage;
	private Image[] zhangImages;
	private final int[] zhangOffsetX;
	private final int[] zhangOffsetY;

	/**
	 * Sets the fixed layout tables for panels, menus and effects, and every per-battle flag to its
	 * starting value. Image loading and board setup are left to run().
	 */
	public BattleScreen() {
		saveForm = null;
		// Name field for the save form: an empty label and initial text, at most 20 characters,
		// with constraint 0, which is TextField.ANY.
		nameField = new TextField("", "", 20, 0);
		saveBuffer = new StringBuffer();
		savedRecord = null;
		pendingExit = false;
		// MIDP constants: face 64 is FACE_PROPORTIONAL, style 0 is STYLE_PLAIN and size 8 is
		// SIZE_SMALL. Every dialog layout measurement uses this font.
		font = Font.getFont(64, 0, 8);
		// -1 in both coordinates marks the map buffer as never filled, so the first drawMap call
		// fills every slot instead of scrolling.
		mapBufferX = -1;
		mapBufferY = -1;
		// Map cell size in pixels. Every conversion between cell and pixel coordinates in this
		// class multiplies or divides by it.
		tileSize = 25;
		// Each interval is the number of update ticks a frame is held minus one. With
		// tileAnimInterval 4, for example, the two-frame tile animation changes every fifth
		// update.
		tileAnimInterval = 4;
		specialTileInterval = 4;
		snowInterval = 3;
		curtainInterval = 2;
		smokeInterval = 3;
		mailInterval = 3;
		animInterval = 3;
		// Per-frame width, height and offset of the factory smoke sprite. drawTile clips to these
		// boxes, and frame 4 of smokeFrame has no entry, so no smoke is drawn on that frame.
		smokeSpriteW = new int[]{8, 8, 9, 9};
		smokeSpriteH = new int[]{8, 10, 10, 8};
		smokeOffsetX = new int[]{6, 8, 9, 8};
		smokeOffsetY = new int[]{-2, -4, -6, -5};
		ammoOffsetX = new int[]{5, 10, 15, 20};
		ammoOffsetY = new int[]{1, 1, 1, 1};
		tileOffsetX = new int[]{0, 0, 0, 0};
		tileOffsetY = new int[]{0, 33, 66, 80};
		panelColors = new int[]{5527891, 1054731, 3750965};
		panelOffsetX = new int[]{0, -2, -3};
		panelOffsetY = new int[]{0, -2, -3};
		panelWidths = new int[]{156, 160, 162};
		panelHeights = new int[]{113, 117, 119};
		checkX = new int[]{5, 63};
		checkY = new int[]{25, 25};
		holeX = new int[]{98, 122, 131};
		holeY = new int[]{2, 7, 91};
		winDingXOffX = new int[]{-3, 124};
		winDingXOffY = new int[]{-3, 111};
		winDingYOffX = new int[]{-3, 154};
		winDingYOffY = new int[]{-3, 81};
		zhangOffsetX = new int[]{9, 6, 5, 4};
		zhangOffsetY = new int[]{24, 24, 24, 24};
		statBoxColors = new int[]{1379073, 3219459};
		lineColors = new int[]{4930852, 4930852, 1519906, 1519906};
		statBoxX = new int[]{52, 54};
		statBoxY = new int[]{17, 19};
		statBoxW = new int[]{101, 97};
		statBoxH = new int[]{49, 45};
		lineX = new int[]{1, 99, 1, 100};
		lineY = new int[]{47, 2, 48, 3};
		lineW = new int[]{99, 1, 101, 1};
		lineH = new int[]{1, 45, 1, 45};
		timeColX = new int[]{4, 18, 32};
		colonOffsetX = new int[]{15, 29};
		statRowX = new int[]{56, 56, 56};
		statRowY = new int[]{21, 35, 49};
		numberOffsetX = new int[]{22, 29, 36, 43};
		numberOffsetY = new int[]{25, 23, 21, 19};
		int[] rowX = {34, 43, 52};
		int[] rowY = {1, 1, 1};
		bulletOffsetX = new int[]{14, 9, 14};
		bulletOffsetY = new int[]{88, 92, 101};
		menuBorderColors = new int[]{3832463, 9670538, 2105627, 2177859};
		separatorX = new int[]{42, 3};
		separatorY = new int[]{4, 25};
		arrowOffsetY = new int[]{-12, 27};
		headerIconX = new int[]{52, 82, 111, 142};
		headerIconY = new int[]{11, 8, 8, 9};
		dialogBorderColors = new int[]{4408636, 2105119, 8816772, 5856088};
		buttonBorderColors = new int[]{4408636, 2105119, 4803655, 5856088};
		battleRunning = false;
		curtainActive = false;
		curtainClosing = false;
		turnTick = 0;
		turnSeconds = 0;
		elapsedSeconds = 0;
		phaseCounter = 0;
		score = 0;
		medalIndex = 0;
		unitCycleIndex = 0;
		exitRequested = false;
		shaking = false;
		quickChatSent = false;
		// -1 means no timed dialog is counting down when the battle starts.
		timeLimitCounter = -1;
		viewHintDuration = 20;
		gameEnded = false;
		drawRequestCount = 0;
		replayPaused = false;
		replayStepDelay = 60;
		reconnecting = false;
		// Packets are sent and received through this shared communicator. dispose() sets it to
		// null, after which update() no longer polls for packets.
		comm = RedWarGameLogic.comm;
		pendingMessages = new Vector();
		// Outside standalone mode the two team records go first into pendingMessages, so
		// saveRecord can write the players before the packets.
		if (!RedWarCanvas.standalone) {
			if (BattleState.debugEnabled) {
				System.out.println("  \u52a0\u5165\u9ed1\u767d\u53cc\u65b9  ");
			}
			pendingMessages.addElement(BattleState.whiteTeam);
			pendingMessages.addElement(BattleState.blackTeam);
		}
		friendAdded = false;
	}

	/**
	 * Writes the battle as one record. Layout: int mapStyle, int mapNumber, UTF mapName, int
	 * length plus the gameData bytes, then UTF name, UTF userId and long ammo per player, then one
	 * UTF per kept packet. It returns false on an IOException or when the data is larger than the
	 * space the store reports, and in that case recordOverflow is set. Otherwise it closes the
	 * store and returns true; a record add or set that fails also returns false.
	 */
	private boolean saveRecord(String name) {
		if (BattleState.debugEnabled) {
			System.out.println(" add record \"" + name + "\"");
		}
		// If the store is not open, the count stays 0 and the code below behaves as if the store
		// were empty.
		int count = 0;
		try {
			count = recordStore.getNumRecords();
		} catch (RecordStoreNotOpenException e) {}
		// record 1 holds the index of saved names
		if (count == 0) {
			// In a new store the first record added gets id 1, so this empty record reserves id 1
			// for the index of saved names.
			byte[] empty = new byte[0];
			try {
				recordStore.addRecord(empty, 0, empty.length);
			} catch (RecordStoreNotOpenException e) {} catch (RecordStoreException e) {}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(BattleState.selectedSide);
			out.writeInt(BattleState.selectedIndex);
			out.writeUTF(BattleState.bornPoint);
			GameRecord first = null;
			GameRecord second = null;
			out.writeInt(RedWarCanvas.armsData.length);
			out.write(RedWarCanvas.armsData);
			// Each GameRecord writes its title, formation and ammoOnField in list order. The first
			// and second records found are remembered so they can be removed before packets are
			// read.
			for (int k = 0; k < pendingMessages.size(); k++) {
				if (pendingMessages.elementAt(k) instanceof GameRecord) {
					GameRecord player = (GameRecord) pendingMessages.elementAt(k);
					if (first == null) {
						first = player;
					} else {
						second = player;
					}
					if (BattleState.debugEnabled) {
						System.out.println(" player :" + player.title);
					}
					out.writeUTF(player.title);
					out.writeUTF(player.formation);
					out.writeLong(player.ammoOnField);
				}
			}
			// With the two player records removed, every remaining element is treated as a
			// MobilePacket and drained from the front.
			pendingMessages.removeElement(first);
			pendingMessages.removeElement(second);
			while (!pendingMessages.isEmpty()) {
				MobilePacket packet = (MobilePacket) pendingMessages.firstElement();
				pendingMessages.removeElementAt(0);
				String type;
				// Packets whose type field matches one of the four excluded type strings are
				// discarded. Every other packet is stored as its toString text.
				if (!(type = packet.getString("\u6d88\u606f\u7c7b\u578b")).equals("\u804a\u5929")
						&& !type.equals("\u5feb\u901f\u804a\u5929") && !type.equals("\u6c42\u548c\u8bf7\u6c42")
						&& !type.equals("\u6c42\u548c\u53cd\u9988")) {
					if (BattleState.debugEnabled) {
						System.out.println("add:" + packet.toString());
					}
					out.writeUTF(packet.toString());
				}
			}
			out.flush();
			bytes.flush();
			try {
				// The encoded replay must be smaller than the space the store reports. Otherwise
				// nothing is written and recordOverflow is set.
				if (bytes.size() < recordStore.getSizeAvailable()) {
					if (BattleState.debugEnabled) {
						System.out.println("baos:" + bytes.size());
					}
					byte[] data = bytes.toByteArray();
					bufferLen = data.length;
					recordSizeAvailable = recordStore.getSizeAvailable();
					if (BattleState.debugEnabled) {
						System.out.println(name + " \u957f\u5ea6 = " + bufferLen);
					}
					try {
						int index = -1;
						if (savedRecord != null) {
							index = savedRecord.indexOf(name);
						}
						// A name already in the index overwrites that name's record id. A new name
						// adds a record and then appends an index entry to record 1.
						if (index >= 0) {
							if (bufferLen > recordSizeAvailable) {
								recordOverflow = true;
								return false;
							}
							recordStore.setRecord(savedRecord.values[index], data, 0, data.length);
						} else {
							if (bufferLen > recordSizeAvailable) {
								recordOverflow = true;
								return false;
							}
							int recordId = recordStore.addRecord(data, 0, data.length);
							// MIDP returns null for a record with no data. The empty record 1
							// created above therefore yields null on the first save, and the index
							// starts empty.
							byte[] indexRecord = recordStore.getRecord(1);
							StringBuffer buffer = new StringBuffer();
							if (indexRecord == null) {
								if (BattleState.debugEnabled) {
									System.out.println(" \u5c1a\u65e0\u8bb0\u5f55 ");
								}
							} else {
								ByteArrayInputStream indexIn = new ByteArrayInputStream(indexRecord);
								buffer.append(new DataInputStream(indexIn).readUTF());
							}
							// index entries are "name#recordId$"
							buffer.append(name);
							buffer.append('#');
							buffer.append(recordId);
							buffer.append('$');
							ByteArrayOutputStream indexBytes = new ByteArrayOutputStream();
							DataOutputStream indexOut = new DataOutputStream(indexBytes);
							String indexText = buffer.toString();
							if (BattleState.debugEnabled) {
								System.out.println("\u6b32\u5b58\u4e3a\uff1a" + indexText);
							}
							indexOut.writeUTF(indexText);
							byte[] indexData = indexBytes.toByteArray();
							recordStore.setRecord(1, indexData, 0, indexData.length);
						}
					} catch (RecordStoreNotOpenException e) {
						e.printStackTrace();
						return false;
					} catch (RecordStoreException e) {
						e.printStackTrace();
						return false;
					}
				} else {
					recordOverflow = true;
					return false;
				}
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			}
			// Once the data is written the method reports success, even if closing the store then
			// throws.
			out.close();
			bytes.close();
			try {
				recordStore.closeRecordStore();
				return true;
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
				return true;
			} catch (RecordStoreException e) {
				e.printStackTrace();
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Adds a smoke effect on a tile whose type matches one of seven entries of the selected side's
	 * level table, and only if no unit stands there. update() ages each entry through its moveLeft
	 * field and drops it after 40 ticks.
	 */
	public final void addSmoke(int col, int row) {
		if ((BattleState.mapTiles[row][col] == MapData.levelTable[BattleState.selectedSide][6]
				|| BattleState.mapTiles[row][col] == MapData.levelTable[BattleState.selectedSide][11]
				|| BattleState.mapTiles[row][col] == MapData.levelTable[BattleState.selectedSide][10]
				|| BattleState.mapTiles[row][col] == MapData.levelTable[BattleState.selectedSide][7]
				|| BattleState.mapTiles[row][col] == MapData.levelTable[BattleState.selectedSide][12]
				|| BattleState.mapTiles[row][col] == MapData.levelTable[BattleState.selectedSide][13]
				|| BattleState.mapTiles[row][col] == MapData.levelTable[BattleState.selectedSide][4])
				&& BattleState.boardUnitIds[row][col] == null) {
			PathStep smoke = new PathStep(0, col, row);
			smokeList.addElement(smoke);
			if (BattleState.debugEnabled) {
				System.out.println("\u52a0\u70df");
			}
		}
	}

	private void sendAmmoConfig() {
		// Sends a type-only packet asking to bring ammo onto the field. A feedback packet handled
		// in handleMessage clears configSent again.
		MobilePacket packet = comm.newPacket();
		packet.putString("\u6d88\u606f\u7c7b\u578b", "\u914d\u7f6e\u5f39\u836f");
		packet.send();
		configSent = true;
	}

	/**
	 * Takes down the save form and closes the record store. Close errors are ignored, because the
	 * battle is being left either way.
	 */
	private void closeSaveForm() {
		if (saveForm != null) {
			saveForm.deleteAll();
			saveForm.removeCommand(saveCommand);
			saveForm.removeCommand(exitCommand);
			saveForm = null;
		}
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
				return;
			} catch (RecordStoreNotOpenException e) {
				return;
			} catch (RecordStoreException e) {
				return;
			}
		}
	}

	private void hideMinimap() {
		minimapOpening = false;
		// Starts the slide-out with a step of half the distance to the hidden x. For example, map
		// width 80 at minimapX 1 gives (80+10+1)/2 = 45.
		minimapSpeed = (BattleState.mapImage.getWidth() + 10 + minimapX) / 2;
	}

	public final void resetMinimap() {
		minimapOpening = false;
		// Puts the minimap at its hidden x with no slide in progress, 10 px above the bottom of
		// the map view.
		minimapX = -(BattleState.mapImage.getWidth() + 10);
		minimapY = screenH - BattleState.mapImage.getHeight() - 10;
	}

	public final void closeDialog() {
		// While reconnecting, closing only matters for restoring the dialog that the disconnect
		// prompt covered. The timed or plain version is chosen by savedTimeLimit, and its old
		// countdown value is restored so the timer does not restart.
		if (reconnecting) {
			if (!dialogPending) {
				dialogShown = false;
				dialogButtonA = null;
				dialogButtonB = null;
				return;
			}
			// restore the dialog that the disconnect prompt replaced
			System.out.println(savedText);
			if (savedTimeLimit < 0) {
				showDialog(savedText, savedButtonA, savedButtonB);
			} else {
				showTimedDialog(savedText, savedButtonA, savedButtonB);
				timeLimitCounter = savedTimeLimit;
				updateCountdownLine();
			}
			savedTimeLimit = -1;
			dialogPending = false;
			savedText = null;
			savedButtonA = null;
			savedButtonB = null;
		} else {
			if (BattleState.debugEnabled) {
				System.out.println("gameState:" + gameState);
			}
			// Closing a timed dialog ends the queued step that opened it, so control can move on
			// to its next step.
			if (timeLimitCounter >= 0) {
				timeLimitCounter = -1;
				control.onAnimationEnd();
			}
			// Win, lose and draw states survive the close so paint() can keep showing the result
			// panel. Every other dialog returns to the neutral state 3.
			if (gameState != 0 && gameState != 1 && gameState != 2) {
				gameState = 3;
			}
			dialogShown = false;
			dialogButtonA = null;
			dialogButtonB = null;
		}
	}

	private void closeMenu() {
		menuActive = false;
		menuItems = null;
	}

	/**
	 * Only the save form's two commands are handled here. Save tries to store the replay under the
	 * typed name without overwriting, and Exit returns to the canvas and leaves the battle on the
	 * next update.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (BattleState.debugEnabled) {
			System.out.println(" command response");
		}
		if (displayable == saveForm) {
			if (command == saveCommand) {
				saveWithName(false);
			}
			if (command == exitCommand) {
				RedWarCanvas.showCanvas();
				pendingExit = true;
			}
		}
	}

	private void createMapBuffer() {
		// Two spare columns and rows let partly visible tiles at both edges come from the buffer.
		// For example, a 176 px wide screen gives 176/25 + 2 = 9 columns, a 225 px wide buffer.
		mapColsCount = screenW / tileSize + 2;
		mapRowsCount = screenH / tileSize + 2;
		mapBuffer = Image.createImage(mapColsCount * tileSize, mapRowsCount * tileSize);
		mapBufferGraphics = new Painter(mapBuffer.getGraphics());
		visibleCols = new int[mapColsCount];
		visibleRows = new int[mapRowsCount];
	}

	public final void dispose() {
		releaseResources();
		snowX = null;
		snowY = null;
		snowVX = null;
		snowVY = null;
		if (smokeList != null) {
			smokeList.removeAllElements();
			smokeList = null;
		}
		lastUnitId = null;
		menuItems = null;
		comm = null;
	}

	private void drawImage(Image image, int x, int y, int anchor) {
		if (image != null) {
			painter.drawImage(image, x, y, anchor);
		}
	}

	private void exitBattle() {
		if (BattleState.debugEnabled) {
			System.out.println(" exit battle____________");
		}
		closeSaveForm();
		BattleState.reset();
		RedWarCanvas.requestPrepareScreen();
	}

	private static void exitToCanvas() {
		if (BattleState.debugEnabled) {
			System.out.println("exit to canvas.");
		}
		RedWarCanvas.requestListScreen();
	}

	public final void drawFog(Painter p, int col, int row) {
		if (mapBuffer != null) {
			byte[][] fog;
			// The viewed side's move map decides fog: a cell with 0 is covered by fogImage,
			// clipped to that cell.
			if ((fog = BattleState.viewSide == 0 ? BattleState.whiteMoveMap : BattleState.blackMoveMap) != null
					&& fog[row][col] == 0) {
				p.setClip(col * tileSize, row * tileSize, tileSize, tileSize);
				drawImage(fogImage, col * tileSize, row * tileSize, p.TOP | p.LEFT);
			}
		}
	}

	private void drawBufferedTile(int slotCol, int slotRow, int col, int row) {
		// Cells outside the map are skipped, which leaves whatever the slot held before.
		if (col < BattleState.mapColumns && row < BattleState.mapRows && col >= 0 && row >= 0) {
			painter = mapBufferGraphics;
			// Shifts drawing so that map pixel col*tileSize lands at slot pixel slotCol*tileSize.
			// For example, col 12 in slot 3 translates by (3-12)*25 = -225, so x 300 becomes 75.
			painter.translate((-col + slotCol) * tileSize, (-row + slotRow) * tileSize);
			painter.setClip(col * tileSize, row * tileSize, tileSize, tileSize);
			drawTile(col, row);
			drawFog(painter, col, row);
			painter.setClip(0, 0, mapColsCount, mapRowsCount);
			// The translation is undone and painter is switched back to the screen painter,
			// because drawTile and drawFog draw through the painter field.
			painter.translate(-painter.getOffsetX(), -painter.getOffsetY());
			painter = screenPainter;
		}
	}

	public final void reset() {
		// Prepares the per-battle view state: closes dialogs and menus, clears flags and timers,
		// sets the view size and the map size in pixels, and starts an empty smoke list.
		lastUnitId = null;
		dialogShown = false;
		quickChatSent = false;
		dialogButtonA = null;
		dialogButtonB = null;
		menuActive = false;
		peaceRequested = false;
		surrenderSent = false;
		minimapOpening = false;
		// In replay mode the minimap keeps its position. In a live game it starts just off the
		// left edge.
		if (!BattleState.paused) {
			minimapX = -BattleState.mapImage.getWidth() + 2;
		}
		gameState = 3;
		elapsedSeconds = 0;
		phaseCounter = 0;
		configSent = false;
		screenW = RedWarCanvas.viewWidth;
		// 25 px of the canvas height are left below the map view.
		screenH = RedWarCanvas.viewHeight - 25;
		mapWidthPx = BattleState.mapColumns * tileSize;
		mapHeightPx = BattleState.mapRows * tileSize;
		waitOnTurnEnd = true;
		chatUnread = false;
		inBattleView = true;
		smokeList = new Vector();
		turnSeconds = 0;
		turnTick = 0;
		drawRequestCount = 0;
	}

	private void fillMapBuffer(int startCol, int startRow) {
		// Sets both ring offsets to 0, so slot k holds column startCol+k and row startRow+k, then
		// repaints every slot and logs the mapping.
		viewColOffset = 0;
		viewRowOffset = 0;
		for (int k = 0; k < visibleCols.length && startCol + k < BattleState.mapColumns; k++) {
			visibleCols[k] = startCol + k;
		}
		for (int k = 0; k < visibleRows.length && startRow + k < BattleState.mapRows; k++) {
			visibleRows[k] = startRow + k;
		}
		for (int c = 0; c < visibleCols.length; c++) {
			for (int r = 0; r < visibleRows.length; r++) {
				drawBufferedTile(c, r, visibleCols[c], visibleRows[r]);
			}
		}
		printBuffer();
	}

	private void respawnSnowflake(int index) {
		// x falls in -99..99 and y in -29..29, so a respawned flake appears near the top-left and
		// then drifts in with its velocity.
		snowX[index] = random.nextInt() % 100;
		snowY[index] = -(random.nextInt() >> 1) % 30;
	}

	public final void keyPressed(int key) {
		RedWarCanvas.debugStage = "on BattleScreen keyPressed ";
		// During reconnect, confirm on the first prompt starts a reconnect and shows a waiting
		// message. Back in any of the three stages gives up the connection, and every other key is
		// ignored.
		if (reconnecting) {
			switch (connState) {
				case 0:
					if (key == Key.Codes.confirm) {
						RedWarGameLogic.doConnected();
						connState = 1;
						// The exit label is placed on whichever soft key the back key maps to, so
						// the label matches the key that triggers it.
						if (Key.Codes.back == Key.Codes.rightSoft) {
							showDialog("\u6b63\u5728\u91cd\u8fde\uff0c\u8bf7\u7a0d\u5019", null, "\u9000\u51fa\u6e38\u620f");
						} else {
							showDialog("\u6b63\u5728\u91cd\u8fde\uff0c\u8bf7\u7a0d\u5019", "\u9000\u51fa\u6e38\u620f", null);
						}
						return;
					}
					if (key == Key.Codes.back) {
						break;
					}
					return;
				case 1:
					if (key == Key.Codes.back) {
						break;
					}
					return;
				case 2:
					if (key == Key.Codes.back) {
						break;
					}
					return;
				default:
					return;
			}
			RedWarGameLogic.giveUpConnected();
			return;
		}
		// Keys go to one of three layers: the map and cursor when no dialog or menu is open, the
		// unit menu when it is open, and otherwise the open dialog according to gameState.
		if (!dialogShown) {
			if (!menuActive) {
				// While the win or lose panel is showing, fire, confirm, back or 5 queues saving
				// the replay.
				if (gameState == 0 || gameState == 1) {
					if (key != Key.Codes.fire && key != Key.Codes.confirm && key != Key.Codes.back && key != Key.Codes.NUM5) {
						return;
					}
					if (BattleState.debugEnabled) {
						System.out.println("***************************");
					}
					control.addSaveReplay();
					return;
				}
				// Map keys are ignored while the turn curtain runs.
				if (!curtainActive) {
					handled: {
						// Live play gets hotkeys for chat, quick chat, minimap, ammo, unit
						// cycling, adding a friend and ending the turn. Replay gets view
						// switching, stepping and pause.
						if (!BattleState.paused) {
							if (key == Key.Codes.NUM0) {
								if (BattleState.debugEnabled) {
									System.out.println("turn to chat");
								}
								RedWarCanvas.openChat();
							} else if (key == Key.Codes.POUND) {
								// Pattern shared by the quick chat, ammo and friend keys: on this
								// player's turn the key works only in cursor screenState 10, and
								// on the opponent's turn it always works. The labelled break stops
								// the second check from opening the dialog twice.
								if (!control.playing) {
									if (BattleState.myTurn) {
										if (cursor.screenState == 10) {
											showQuickChatMenu();
											break handled;
										}
									}
									if (!BattleState.myTurn) {
										showQuickChatMenu();
									}
								}
							} else if (key == Key.Codes.NUM3) {
								// The minimap key opens the minimap only from the fully hidden
								// position, and closes it only once it has slid fully into view.
								if (minimapOpening && minimapX > 0) {
									hideMinimap();
								} else if (minimapX == -(BattleState.mapImage.getWidth() + 10)) {
									showMinimap();
								}
							} else if (key == Key.Codes.STAR) {
								if (!configSent && !control.playing) {
									if (BattleState.myTurn) {
										if (cursor.screenState == 10) {
											askAmmoConfig();
											break handled;
										}
									}
									if (!BattleState.myTurn) {
										askAmmoConfig();
									}
								}
							} else if (key == Key.Codes.NUM1) {
								// Moves the cursor to the next unit of the viewed side. For
								// example, with 5 ids and unitCycleIndex 4 the lookup uses 5 % 5 =
								// 0. A dead unit leaves the cursor where it is, but the index
								// still advances.
								if (cursor.screenState == 10) {
									String[] ids = BattleState.viewSide == 0 ? BattleState.whiteUnitIds : BattleState.blackUnitIds;
									Unit unit;
									if (!(unit = (Unit) BattleState.unitsByName.get(ids[++unitCycleIndex % ids.length])).dead) {
										MapCursorView.cursorX = unit.getCellX();
										MapCursorView.cursorY = unit.getCellY();
										cursor.updateSelection();
									}
								}
							} else if (key == Key.Codes.NUM7) {
								if (!control.playing) {
									if (BattleState.myTurn) {
										if (cursor.screenState == 10) {
											askAddFriend();
											break handled;
										}
									}
									if (!BattleState.myTurn) {
										askAddFriend();
									}
								}
							} else if (key == Key.Codes.back && BattleState.myTurn) {
								if (cursor.screenState == 10) {
									askEndTurn();
								}
							}
						} else {
							// Replay controls: 9 switches the viewed side, * plays the next saved
							// packet at once, and the right soft key pauses or resumes automatic
							// stepping, but only when no animation is playing.
							if (key == Key.Codes.NUM9 && BattleState.paused && !control.playing) {
								switchView();
							}
							if (key == Key.Codes.STAR) {
								playNextReplayMessage();
							}
							if (key == Key.Codes.rightSoft) {
								if (!control.playing) {
									replayPaused = !replayPaused;
								} else {
									System.out.println("isPlaying");
								}
							}
						}
					}
					// After the hotkeys, the key is also passed on to the cursor, so cursor
					// movement works alongside them.
					if (cursor != null) {
						cursor.handleKey(key);
					}
				}
			} else if (key != Key.Codes.up && key != Key.Codes.NUM2) {
				if (key != Key.Codes.down && key != Key.Codes.NUM8) {
					if (key == Key.Codes.fire || key == Key.Codes.confirm || key == Key.Codes.NUM5) {
						Unit unit;
						// Selecting a dead unit leaves the menu open, and selecting a live one
						// moves the cursor to it.
						if (!(unit = (Unit) BattleState.unitsByName.get(menuItems[selectedRow + scrollOffset])).dead) {
							MapCursorView.cursorX = unit.getCellX();
							MapCursorView.cursorY = unit.getCellY();
							cursor.updateSelection();
							closeMenu();
						}
						return;
					}
					if (key == Key.Codes.back) {
						closeMenu();
					}
				} else {
					if (selectedRow >= 3 || selectedRow >= menuCount - 1) {
						if (selectedRow + scrollOffset < menuCount - 1) {
							scrollOffset++;
						}
						return;
					}
					selectedRow++;
				}
			} else {
				if (selectedRow <= 0) {
					if (scrollOffset > 0) {
						scrollOffset--;
					}
					return;
				}
				selectedRow--;
			}
			return;
		}
		// After a failed save, any key pressed while a dialog is open also leaves the battle on
		// the next update.
		if (recordOverflow) {
			pendingExit = true;
		}
		// In the quick chat dialog, keys 1 to 7 send phrases 0 to 6 and close the dialog. Any
		// other key closes it without sending, and once a phrase has been sent only back closes
		// it.
		if (gameState == 4) {
			if (!quickChatSent) {
				chosen: {
					int index;
					if (key == Key.Codes.NUM1) {
						index = 0;
					} else if (key == Key.Codes.NUM2) {
						index = 1;
					} else if (key == Key.Codes.NUM3) {
						index = 2;
					} else if (key == Key.Codes.NUM4) {
						index = 3;
					} else if (key == Key.Codes.NUM5) {
						index = 4;
					} else if (key == Key.Codes.NUM6) {
						index = 5;
					} else {
						if (key != Key.Codes.NUM7) {
							break chosen;
						}
						index = 6;
					}
					sendQuickChat(index);
					quickChatSent = true;
				}
			} else if (key != Key.Codes.back) {
				return;
			}
			closeDialog();
			return;
		}
		if (gameState == 13) {
			if (key == Key.Codes.back) {
				closeDialog();
			}
			return;
		}
		// Confirm accepts the peace request and back refuses it; both answers close the dialog.
		if (gameState == 5) {
			if (key == Key.Codes.confirm) {
				sendPeaceReply("\u540c\u610f");
			} else {
				if (key != Key.Codes.back) {
					return;
				}
				sendPeaceReply("\u62d2\u7edd");
			}
			closeDialog();
			return;
		}
		if (gameState == 7) {
			if (key == Key.Codes.confirm) {
				sendAmmoConfig();
			} else if (key != Key.Codes.back) {
				return;
			}
			closeDialog();
			return;
		}
		if (gameState == 6) {
			if (key == Key.Codes.back) {
				closeDialog();
			}
			return;
		}
		// In standalone replay, back leaves for the list screen. Online, it queues saving the
		// replay and closes the draw dialog.
		if (gameState == 2) {
			if (key == Key.Codes.back) {
				if (RedWarCanvas.standalone) {
					exitToCanvas();
					return;
				}
				control.addSaveReplay();
				closeDialog();
			}
			return;
		}
		if (gameState == 8) {
			if (key == Key.Codes.back && !exitRequested) {
				closeDialog();
				RedWarGameLogic.directExitGame();
				exitRequested = true;
			}
			return;
		}
		// Turn info (state 9) skips every check below and closes on any key.
		if (gameState != 9) {
			if (gameState == 0 || gameState == 1) {
				if (!BattleState.paused) {
					if (key == Key.Codes.back) {
						if (BattleState.debugEnabled) {
							System.out.println(".........................");
						}
						closeDialog();
					}
					return;
				}
				if (key == Key.Codes.back) {
					if (RedWarCanvas.standalone) {
						exitToCanvas();
						return;
					}
					control.addSaveReplay();
					closeDialog();
				}
				return;
			}
			// The first confirm sends a friend request for the opponent and shows a success
			// dialog. Once friendAdded is set, only back does anything.
			if (gameState == 10) {
				if (!friendAdded) {
					if (key != Key.Codes.confirm) {
						if (key == Key.Codes.back) {
							closeDialog();
						}
						return;
					}
					addFriend(BattleState.opponent.title);
					friendAdded = true;
					closeDialog();
					showFriendAdded();
				} else if (key == Key.Codes.back) {
					closeDialog();
				}
				return;
			}
			if (gameState == 12) {
				if (key == Key.Codes.confirm) {
					surrender();
				} else if (key != Key.Codes.back) {
					return;
				}
				closeDialog();
				return;
			}
			if (gameState == 15) {
				if (key == Key.Codes.confirm) {
					openSaveForm();
				}
				if (key == Key.Codes.back) {
					pendingExit = true;
				}
				return;
			}
			if (gameState == 16) {
				if (key == Key.Codes.confirm) {
					saveWithName(true);
				}
				if (key == Key.Codes.back) {
					exitBattle();
				}
				return;
			}
			if (gameState == 20) {
				if (key == Key.Codes.confirm || key == Key.Codes.back) {
					pendingExit = true;
				}
				return;
			}
			// Confirm queues the end of the turn with the seconds used so far as a string. The
			// dialog stays open until the queued round switch runs.
			if (gameState == 17) {
				if (key == Key.Codes.confirm) {
					control.addRoundSwitch(turnSeconds + "");
				}
				if (key == Key.Codes.back) {
					closeDialog();
				}
				return;
			}
			if (gameState == 18) {
				if (key == Key.Codes.back) {
					closeDialog();
				}
				return;
			}
			// Any remaining state, such as 3, 11 or 19, closes only on back.
			if (key != Key.Codes.back) {
				return;
			}
		}
		closeDialog();
	}

	private void loadResources() {
		// Loading runs while the status text tracks progress. Every image comes from one pack that
		// is opened first and released by ImageCache.clearCache once all getImage calls are done.
		System.gc();
		RedWarCanvas.setStatusText("\u5f00\u59cb\u8bfb\u53d6\u56fe\u7247\u6253\u5305\u6587\u4ef6");
		createMapBuffer();
		ImageCache.loadPack("/image/", "battle.pack");
		RedWarCanvas.setStatusText("\u6b63\u5728\u521d\u59cb\u5316\u90e8\u961f");
		Unit.loadImages();
		RedWarCanvas.setStatusText("\u521d\u59cb\u5316\u90e8\u961f\u5b8c\u6210");
		// Side 0 has 47 tile images and side 1 has 36. The image names are numbered from 1 while
		// the array is indexed from 0, which matches drawTile's mapTiles[type - 1].
		mapTiles = new Image[BattleState.selectedSide == 0 ? 47 : 36];
		for (int k = 1; k < mapTiles.length + 1; k++) {
			mapTiles[k - 1] = ImageCache.getImage("map_" + BattleState.selectedSide + "_" + k);
		}
		cityImages = new Image[3];
		for (int k = 0; k < cityImages.length; k++) {
			cityImages[k] = ImageCache.getImage("map_city_" + (k + 1));
		}
		factoryImages = new Image[3];
		for (int k = 0; k < factoryImages.length; k++) {
			factoryImages[k] = ImageCache.getImage("map_factory_" + (k + 1));
		}
		centerImages = new Image[2];
		for (int k = 0; k < centerImages.length; k++) {
			centerImages[k] = ImageCache.getImage("map_Center_" + (k + 1));
		}
		cursor = new MapCursorView(this);
		if (BattleState.selectedSide == 0) {
			fogImage = ImageCache.getImage("fog");
		} else if (BattleState.selectedSide == 1) {
			fogImage = ImageCache.getImage("hiden");
		}
		// Round banner images per side (0 or 1) and per frame (0..2), which drawCurtain picks by
		// myTurn and curtainPhase.
		roundImages = new Image[2][3];
		for (int side = 0; side < 2; side++) {
			for (int frame = 0; frame < 3; frame++) {
				roundImages[side][frame] = ImageCache.getImage("round_" + side + "_" + frame);
			}
		}
		smokeImage = ImageCache.getImage("attackSmoke");
		factorySmokeImage = ImageCache.getImage("factorySmoke");
		mailImage = ImageCache.getImage("mail");
		largeNumberImages = new Image[3];
		for (int k = 0; k < 3; k++) {
			largeNumberImages[k] = ImageCache.getImage("number_11_" + k);
		}
		mediumNumberImages = new Image[2];
		for (int k = 0; k < 2; k++) {
			mediumNumberImages[k] = ImageCache.getImage("number_8_" + k);
		}
		smallNumberImages = new Image[5];
		for (int k = 0; k < 5; k++) {
			smallNumberImages[k] = ImageCache.getImage("number_7_" + k);
		}
		ammoIcons = new Image[3];
		for (int k = 0; k < ammoIcons.length; k++) {
			ammoIcons[k] = ImageCache.getImage("buyAmmo_" + k);
		}
		loseBulletImage = ImageCache.getImage("lose_bullet");
		loseHeadImage = ImageCache.getImage("lose_head");
		loseTitleImage = ImageCache.getImage("lose_title");
		maoHaoImage = ImageCache.getImage("maoHao");
		ammoImage = ImageCache.getImage("win_ammo");
		ammoNumberImage = ImageCache.getImage("win_ammoNumber");
		winBgImage = ImageCache.getImage("win_bg");
		winDingXImage = ImageCache.getImage("win_dingX");
		winDingYImage = ImageCache.getImage("win_dingY");
		winGouImage = ImageCache.getImage("win_gou");
		winLevelFrameImage = ImageCache.getImage("win_levelFrame");
		winNumberFrameImage = ImageCache.getImage("win_numberFrame");
		winTitleImage = ImageCache.getImage("win_title");
		winTitleFrameImage = ImageCache.getImage("win_titleFrame");
		contentImages = new Image[3];
		for (int k = 0; k < contentImages.length; k++) {
			contentImages[k] = ImageCache.getImage("content_" + k);
		}
		zhangImages = new Image[4];
		for (int k = 0; k < zhangImages.length; k++) {
			zhangImages[k] = ImageCache.getImage("zhang_" + k);
		}
		zhangBgImage = ImageCache.getImage("zhangBg");
		dankongImage = ImageCache.getImage("dankong");
		loseAmmoImage = ImageCache.getImage("lose_ammo");
		smallUnitImage = ImageCache.getImage("smallUnit");
		dingImage = ImageCache.getImage("ding");
		kengImage = ImageCache.getImage("keng");
		RedWarCanvas.setStatusText("\u89e3\u538b\u56fe\u7247\u6210\u529f");
		ImageCache.clearCache();
		RedWarCanvas.setStatusText("\u5f00\u59cb\u521b\u5efacontrol");
		// control is built after ImageCache is cleared and after cursor exists, because setCursor
		// hands the cursor over.
		control = new AnimationQueue(this);
		control.start();
		control.setPlayer(cursor);
		RedWarCanvas.setStatusText("\u521b\u5efacontrol\u6210\u529f");
	}

	private static void addFriend(String name) {
		CommunicatorHolder.getMobileCommunicator().addFriend(name);
	}

	private void handleMessage(MobilePacket packet) {
		System.out.println((Hashtable) packet);
		// Type 0 carries game messages, dispatched on the string type field. Types 10, 1/2 and 11
		// carry system notices, chat and disconnect.
		if (packet.getType() == 0) {
			String type;
			RedWarCanvas.debugStage = type = packet.getString("\u6d88\u606f\u7c7b\u578b");
			// acknowledge packets that carry an id
			if (packet.getString("id") != null && comm != null) {
				MobilePacket ack = comm.newPacket();
				ack.putString("\u6d88\u606f\u7c7b\u578b", "\u786e\u8ba4");
				ack.putString("id", packet.getString("id"));
				ack.send();
			}
			RedWarCanvas.debugStage = "on BattleScreen message " + packet.getString("\u6d88\u606f\u7c7b\u578b");
			if (BattleState.debugEnabled) {
				System.out.println("\u6536\u5230" + type + "\u6d88\u606f");
			}
			// Every game-step branch first passes the packet to recordMessage, then queues
			// animation steps in order, usually moving, acting, then addStandby for the acting
			// unit.
			if (type.equals("\u5f85\u547d")) {
				recordMessage(packet);
				String unitId = packet.getString("\u5f85\u547d\u76ee\u6807");
				control.addStandby(unitId);
			} else if (type.equals("\u79fb\u52a8+\u5f85\u547d")) {
				recordMessage(packet);
				RedWarCanvas.debugStage = "456";
				String unitId = packet.getString("\u8981\u79fb\u52a8\u7684\u5355\u4f4d");
				String path = packet.getString("\u79fb\u52a8\u8def\u5f84");
				RedWarCanvas.debugStage = unitId + "_" + path;
				control.addMove(unitId, path);
				control.addStandby(unitId);
			} else if (type.equals("\u56de\u5408\u5207\u6362")) {
				recordMessage(packet);
				control.addRoundSwitch(turnSeconds + "");
			} else if (type.equals("\u653b\u51fb")) {
				recordMessage(packet);
				String attackerId = packet.getString("\u53d1\u52a8\u653b\u51fb\u7684\u5355\u4f4d");
				String targetId;
				// Three target forms: no target id means an attack on cells only, an id without
				// ':' names one unit to hurt, and an id with ':' goes to addGroupHurt together
				// with the damage string.
				if ((targetId = packet.getString("\u653b\u51fb\u76ee\u6807")) == null) {
					String x = packet.getString("\u653b\u51fb\u76ee\u6807X\u5750\u6807");
					String y = packet.getString("\u653b\u51fb\u76ee\u6807Y\u5750\u6807");
					control.addAttack(attackerId, Integer.parseInt(x), Integer.parseInt(y));
				} else if (targetId.indexOf(':') == -1) {
					String damage = packet.getString("\u4f24\u5bb3\u503c");
					Unit target = (Unit) BattleState.unitsByName.get(targetId);
					control.addAttack(attackerId, target.getCellX(), target.getCellY());
					control.addHurt(targetId, Integer.parseInt(damage));
				} else {
					String damage = packet.getString("\u4f24\u5bb3\u503c");
					String x = packet.getString("\u653b\u51fb\u76ee\u6807X\u5750\u6807");
					String y = packet.getString("\u653b\u51fb\u76ee\u6807Y\u5750\u6807");
					control.addAttack(attackerId, Integer.parseInt(x), Integer.parseInt(y));
					control.addGroupHurt(targetId, damage);
				}
				control.addStandby(attackerId);
			} else if (type.equals("\u653b\u51fb+\u53cd\u51fb")) {
				recordMessage(packet);
				String attackerId = packet.getString("\u53d1\u52a8\u653b\u51fb\u7684\u5355\u4f4d");
				String targetId = packet.getString("\u653b\u51fb\u76ee\u6807");
				String damage = packet.getString("\u4f24\u5bb3\u503c");
				String counterDamage = packet.getString("\u53cd\u51fb\u9020\u6210\u7684\u4f24\u5bb3\u503c");
				// Attack with counter-attack queues four steps: attacker hits target, target is
				// hurt, target strikes back at the attacker's cell, attacker is hurt by the
				// counter damage.
				Unit target = (Unit) BattleState.unitsByName.get(targetId);
				Unit attacker = (Unit) BattleState.unitsByName.get(attackerId);
				control.addAttack(attackerId, target.getCellX(), target.getCellY());
				control.addHurt(targetId, Integer.parseInt(damage));
				control.addAttack(targetId, attacker.getCellX(), attacker.getCellY());
				control.addHurt(attackerId, Integer.parseInt(counterDamage));
				control.addStandby(attackerId);
			} else if (type.equals("\u79fb\u52a8+\u653b\u51fb")) {
				recordMessage(packet);
				String unitId = packet.getString("\u8981\u79fb\u52a8\u7684\u5355\u4f4d");
				String path = packet.getString("\u79fb\u52a8\u8def\u5f84");
				control.addMove(unitId, path);
				String targetId;
				if ((targetId = packet.getString("\u653b\u51fb\u76ee\u6807")) == null) {
					String x = packet.getString("\u653b\u51fb\u76ee\u6807X\u5750\u6807");
					String y = packet.getString("\u653b\u51fb\u76ee\u6807Y\u5750\u6807");
					control.addAttack(unitId, Integer.parseInt(x), Integer.parseInt(y));
				} else if (targetId.indexOf(':') == -1) {
					String damage = packet.getString("\u4f24\u5bb3\u503c");
					Unit target = (Unit) BattleState.unitsByName.get(targetId);
					control.addAttack(unitId, target.getCellX(), target.getCellY());
					control.addHurt(targetId, Integer.parseInt(damage));
				} else {
					String damage = packet.getString("\u4f24\u5bb3\u503c");
					String x = packet.getString("\u653b\u51fb\u76ee\u6807X\u5750\u6807");
					String y = packet.getString("\u653b\u51fb\u76ee\u6807Y\u5750\u6807");
					control.addAttack(unitId, Integer.parseInt(x), Integer.parseInt(y));
					control.addGroupHurt(targetId, damage);
				}
				control.addStandby(unitId);
			} else if (type.equals("\u79fb\u52a8+\u653b\u51fb+\u53cd\u51fb")) {
				recordMessage(packet);
				String unitId = packet.getString("\u8981\u79fb\u52a8\u7684\u5355\u4f4d");
				String path = packet.getString("\u79fb\u52a8\u8def\u5f84");
				// the path is "(x$y)(x$y)..."; keep its last point as the counter-attack target
				PathStep point = null;
				int length = path.length();
				StringBuffer buffer = new StringBuffer();
				// Example: "(3$4)(3$5)" leaves point at cell (3,5). A '(' starts a point, the
				// digits before '$' give cellX, and the digits before ')' give cellY.
				for (int k = 0; k < length; k++) {
					if (path.charAt(k) == '(') {
						point = new PathStep(-1, -1, -1);
					} else if (path.charAt(k) == '$') {
						point.cellX = Integer.parseInt(buffer.toString());
						buffer.delete(0, buffer.length());
					} else if (path.charAt(k) == ')') {
						point.cellY = Integer.parseInt(buffer.toString());
						buffer.delete(0, buffer.length());
					} else {
						buffer.append(path.charAt(k));
					}
				}
				control.addMove(unitId, path);
				String targetId = packet.getString("\u653b\u51fb\u76ee\u6807");
				String damage = packet.getString("\u4f24\u5bb3\u503c");
				String counterDamage = packet.getString("\u53cd\u51fb\u9020\u6210\u7684\u4f24\u5bb3\u503c");
				Unit target = (Unit) BattleState.unitsByName.get(targetId);
				BattleState.unitsByName.get(unitId);
				control.addAttack(unitId, target.getCellX(), target.getCellY());
				control.addHurt(targetId, Integer.parseInt(damage));
				// The counter-attack aims at the path's last point instead of the mover's current
				// cell, since the move is only queued here and has not yet moved the unit.
				control.addAttack(targetId, point.cellX, point.cellY);
				control.addHurt(unitId, Integer.parseInt(counterDamage));
				control.addStandby(unitId);
			} else if (type.equals("\u5360\u9886")) {
				recordMessage(packet);
				String unitId = packet.getString("\u5f85\u547d\u76ee\u6807");
				int x = Integer.parseInt(packet.getString("\u5360\u9886\u76ee\u6807X\u5750\u6807"));
				int y = Integer.parseInt(packet.getString("\u5360\u9886\u76ee\u6807Y\u5750\u6807"));
				// The occupying side is the side whose turn it is.
				int side = BattleState.whiteTurn ? 0 : 1;
				control.addOccupy(side, x, y);
				control.addStandby(unitId);
			} else if (type.equals("\u79fb\u52a8+\u5360\u9886")) {
				recordMessage(packet);
				String unitId = packet.getString("\u8981\u79fb\u52a8\u7684\u5355\u4f4d");
				String path = packet.getString("\u79fb\u52a8\u8def\u5f84");
				control.addMove(unitId, path);
				int x = Integer.parseInt(packet.getString("\u5360\u9886\u76ee\u6807X\u5750\u6807"));
				int y = Integer.parseInt(packet.getString("\u5360\u9886\u76ee\u6807Y\u5750\u6807"));
				int side = BattleState.whiteTurn ? 0 : 1;
				control.addOccupy(side, x, y);
				control.addStandby(unitId);
			} else if (type.equals("\u79fb\u52a8+\u88c5\u8f7d")) {
				recordMessage(packet);
				String unitId = packet.getString("\u8981\u79fb\u52a8\u7684\u5355\u4f4d");
				String path = packet.getString("\u79fb\u52a8\u8def\u5f84");
				String transportId = packet.getString("\u8fd0\u5175\u8f66");
				control.addMove(unitId, path);
				control.addLoadMsg(unitId, transportId);
			} else if (type.equals("\u5378\u8f7d")) {
				recordMessage(packet);
				String transportId = packet.getString("\u8fd0\u5175\u8f66");
				String x = packet.getString("\u5378\u8f7d\u7684\u76ee\u6807\u4f4d\u7f6eX");
				String y = packet.getString("\u5378\u8f7d\u7684\u76ee\u6807\u4f4d\u7f6eY");
				control.addUnload(transportId, Integer.parseInt(x), Integer.parseInt(y));
				control.addStandby(transportId);
			} else if (type.equals("\u79fb\u52a8+\u5378\u8f7d")) {
				recordMessage(packet);
				String unitId = packet.getString("\u8981\u79fb\u52a8\u7684\u5355\u4f4d");
				String path = packet.getString("\u79fb\u52a8\u8def\u5f84");
				String x = packet.getString("\u5378\u8f7d\u7684\u76ee\u6807\u4f4d\u7f6eX");
				String y = packet.getString("\u5378\u8f7d\u7684\u76ee\u6807\u4f4d\u7f6eY");
				control.addMove(unitId, path);
				control.addUnload(unitId, Integer.parseInt(x), Integer.parseInt(y));
				control.addStandby(unitId);
			} else if (type.equals("\u8865\u7ed9")) {
				recordMessage(packet);
				String unitId = packet.getString("\u5f85\u547d\u76ee\u6807");
				String targetId = packet.getString("\u8865\u7ed9\u76ee\u6807");
				String amount = packet.getString("\u8865\u7ed9\u6570\u91cf");
				// Supplying uses ammo from the opponent's field stock, when an opponent record
				// exists.
				if (BattleState.opponent != null) {
					BattleState.opponent.ammoOnField -= Long.parseLong(amount);
				}
				control.addSupply(targetId, amount);
				control.addStandby(unitId);
			} else if (type.equals("\u79fb\u52a8+\u8865\u7ed9")) {
				recordMessage(packet);
				String unitId = packet.getString("\u8981\u79fb\u52a8\u7684\u5355\u4f4d");
				String path = packet.getString("\u79fb\u52a8\u8def\u5f84");
				String targetId = packet.getString("\u8865\u7ed9\u76ee\u6807");
				String amount = packet.getString("\u8865\u7ed9\u6570\u91cf");
				if (BattleState.opponent != null) {
					BattleState.opponent.ammoOnField -= Long.parseLong(amount);
				}
				control.addMove(unitId, path);
				control.addSupply(targetId, amount);
				control.addStandby(unitId);
			} else if (type.equals("\u5feb\u901f\u804a\u5929")) {
				// Quick chat is not recorded for replay. Outside the battle view it goes straight
				// to the chat log.
				if (!inBattleView) {
					RedWarCanvas.addChatMessage(packet.getString("\u804a\u5929\u5185\u5bb9"));
					return;
				}
				control.addShowChat(packet.getString("\u804a\u5929\u5185\u5bb9"));
			} else if (type.equals("\u903b\u8f91\u5f02\u5e38")) {
				recordMessage(packet);
				if (BattleState.debugEnabled) {
					System.out.println(packet.getString("\u5f02\u5e38\u63cf\u8ff0"));
				}
				control.addError(packet.getString("\u5f02\u5e38\u63cf\u8ff0"));
			} else if (type.equals("\u914d\u7f6e\u5f39\u836f\u53cd\u9988")) {
				String reason = packet.getString("\u539f\u56e0");
				packet.getString("\u53cd\u9988");
				// Feedback ends the pending ammo request, so the icon animation stops and a new
				// request is allowed.
				configSent = false;
				control.addAmmoFeedback(reason);
			} else if (type.equals("\u73a9\u5bb6\u4fe1\u606f")) {
				recordMessage(packet);
				String role = packet.getString("\u73a9\u5bb6\u89d2\u8272");
				GameRecord player = PrepareScreen.parsePlayer(packet);
				if (BattleState.debugEnabled) {
					System.out.println("\u6536\u5230" + role + player.title + "\u7684\u8d44\u6599");
				}
				// Player info replaces the white record when the title matches it, and otherwise
				// becomes the black record.
				if (!player.title.equals(BattleState.whiteTeam.title)) {
					BattleState.blackTeam = player;
					return;
				}
				BattleState.whiteTeam = player;
			} else if (type.equals("\u80dc\u5229")) {
				recordMessage(packet);
				gameEnded = true;
				String reason = packet.getString("\u539f\u56e0");
				String ammo = packet.getString("\u6240\u5f97\u5f39\u836f\u6570");
				String winnerName = packet.getString("\u80dc\u5229\u8005\u540d\u79f0");
				String points = packet.getString("\u5f97\u5206");
				if (BattleState.debugEnabled) {
					System.out.println("\u7f34\u83b7" + ammo + "\u5f39\u836f");
				}
				if (BattleState.debugEnabled) {
					System.out.println("\u5f97\u5206\uff1a" + points);
				}
				if (BattleState.debugEnabled) {
					System.out.println("\u51b3\u7b56\u65f6\u95f4\uff1a" + elapsedSeconds);
				}
				String text;
				// Live play shows the server's reason text. Replay builds a summary of both
				// players' titles and ammo stocks from messages 43 to 45.
				if (!BattleState.paused) {
					text = reason;
				} else {
					StringBuffer buffer;
					GameRecord last;
					if (BattleState.whiteTeam.title.equals(winnerName)) {
						buffer = new StringBuffer().append(BattleState.whiteTeam.title).append(BattleState.messages[43])
								.append(BattleState.whiteTeam.title).append(BattleState.messages[44])
								.append(BattleState.blackTeam.ammoOnField).append("$").append(BattleState.blackTeam.title)
								.append(BattleState.messages[45]);
						last = BattleState.blackTeam;
					} else {
						buffer = new StringBuffer().append(BattleState.blackTeam.title).append(BattleState.messages[43])
								.append(BattleState.blackTeam.title).append(BattleState.messages[44])
								.append(BattleState.whiteTeam.ammoOnField).append("$").append(BattleState.whiteTeam.title)
								.append(BattleState.messages[45]);
						last = BattleState.whiteTeam;
					}
					text = buffer.append(last.ammoOnField).toString();
				}
				control.addWin(text, ammo, points);
			} else if (type.equals("\u5931\u8d25")) {
				recordMessage(packet);
				gameEnded = true;
				String reason = packet.getString("\u539f\u56e0");
				String ammo = packet.getString("\u6240\u5931\u5f39\u836f\u6570");
				String points = packet.getString("\u5f97\u5206");
				String loserName = packet.getString("\u5931\u8d25\u8005\u540d\u79f0");
				if (BattleState.debugEnabled) {
					System.out.println("\u635f\u5931" + ammo + "\u5f39\u836f");
				}
				if (BattleState.debugEnabled) {
					System.out.println("\u5f97\u5206\uff1a" + points);
				}
				if (BattleState.debugEnabled) {
					System.out.println("\u51b3\u7b56\u65f6\u95f4\uff1a" + elapsedSeconds);
				}
				// In replay, a loss is shown directly as a plain dialog with gameState 0 instead
				// of being queued through addLose.
				if (BattleState.paused) {
					StringBuffer buffer;
					GameRecord last;
					if (!BattleState.whiteTeam.title.equals(loserName)) {
						buffer = new StringBuffer().append(BattleState.whiteTeam.title).append(BattleState.messages[43])
								.append(BattleState.whiteTeam.title).append(BattleState.messages[44])
								.append(BattleState.blackTeam.ammoOnField).append("$").append(BattleState.blackTeam.title)
								.append(BattleState.messages[45]);
						last = BattleState.blackTeam;
					} else {
						buffer = new StringBuffer().append(BattleState.blackTeam.title).append(BattleState.messages[43])
								.append(BattleState.blackTeam.title).append(BattleState.messages[44])
								.append(BattleState.whiteTeam.ammoOnField).append("$").append(BattleState.whiteTeam.title)
								.append(BattleState.messages[45]);
						last = BattleState.whiteTeam;
					}
					String text = buffer.append(last.ammoOnField).toString();
					if (Key.Codes.back == Key.Codes.leftSoft) {
						showDialog(text, BattleState.messages[28], null);
					} else {
						showDialog(text, null, BattleState.messages[28]);
					}
					gameState = 0;
					return;
				}
				control.addLose(reason, ammo, points);
			} else if (type.equals("\u548c\u5c40")) {
				recordMessage(packet);
				gameEnded = true;
				String ammo = packet.getString("\u6d88\u8017\u7684\u5f39\u836f\u6570");
				// The names are kept for showDrawResult to build its replay text.
				requesterName = packet.getString("\u8bf7\u6c42\u8005\u540d\u5b57");
				replierName = packet.getString("\u56de\u590d\u8005\u540d\u5b57");
				control.addDraw(ammo);
			} else if (type.equals("\u6c42\u548c\u8bf7\u6c42")) {
				if (!BattleState.paused) {
					control.addDrawRequest();
				}
			} else if (type.equals("\u6c42\u548c\u53cd\u9988")) {
				if (!BattleState.paused) {
					control.addDrawReply(packet.getString("\u6c42\u548c\u53cd\u9988"));
				}
			} else if (type.equals("\u804a\u5929")) {
				RedWarCanvas.addChatMessage(packet.getString("\u804a\u5929\u5185\u5bb9"));
			}
		} else {
			// Type 10 shows the text under key "700" as a notice, types 1 and 2 add "sender" plus
			// the content to the chat log, and type 11 starts the reconnect flow.
			if (packet.getType() == 10) {
				String text;
				if ((text = packet.getString("700")) != null) {
					control.addNotice(text);
				}
				return;
			}
			if (packet.getType() == 1 || packet.getType() == 2) {
				String sender = packet.getString("2");
				String content = packet.getString("120");
				RedWarCanvas.addChatMessage(sender + "\u8bf4:" + content);
				return;
			}
			if (packet.getType() == 11) {
				reconnecting = true;
				showDisconnected();
			}
		}
	}

	private void openSaveForm() {
		if (BattleState.debugEnabled) {
			System.out.println(" open record list~");
		}
		// The save form is shown before the store is opened. If opening fails, the form stays on
		// screen without the list of existing names.
		closeDialog();
		saveCommand = new Command(BattleState.messages[34], 4, 0);
		exitCommand = new Command(BattleState.messages[28], 7, 0);
		saveForm = new Form(BattleState.messages[68]);
		saveForm.append(nameField);
		saveForm.addCommand(saveCommand);
		saveForm.addCommand(exitCommand);
		saveForm.setCommandListener(this);
		RedWarCanvas.gameLogic.switchToDisplayable(saveForm);
		byte[] index;
		try {
			// Opens the store by name, creating it when it does not exist, and lists every saved
			// name from the index in record 1 under the name field.
			recordStore = RecordStore.openRecordStore("RedWar2.51", true);
			index = null;
		} catch (RecordStoreException e) {
			if (BattleState.debugEnabled) {
				System.out.println(" RecordStoreException");
			}
			return;
		}
		try {
			index = recordStore.getRecord(1);
		} catch (InvalidRecordIDException e) {} catch (RecordStoreNotOpenException e) {} catch (RecordStoreException e) {}
		if (index != null) {
			savedRecord = RedWarCanvas.parseRecordList(index);
			if (savedRecord != null && savedRecord.keys.length > 0) {
				saveBuffer.append("");
				for (int k = 0; k < savedRecord.keys.length; k++) {
					saveBuffer.append(savedRecord.keys[k]);
					saveBuffer.append('\n');
				}
				saveForm.append(new StringItem(null, saveBuffer.toString()));
			}
		}
	}

	private void showMinimap() {
		// Starts off-screen with a step of half the distance. For example, width 80 gives x -90
		// and step 45; update() then moves it through -45, -23, -12 and -6, and snaps it to x 1
		// once the step drops to 4 or less.
		minimapX = -(BattleState.mapImage.getWidth() + 10);
		minimapY = screenH - BattleState.mapImage.getHeight() - 10;
		minimapSpeed = -minimapX / 2;
		minimapOpening = true;
	}

	public final void showDialog(String text, String buttonA, String buttonB) {
		// remember the dialog that the disconnect prompt is about to cover
		if (reconnecting && connState == 0) {
			// When a dialog was showing, its text is rebuilt by joining its lines, without the
			// countdown line if it was timed, so closeDialog can reopen it.
			dialogPending = dialogShown;
			if (dialogShown) {
				StringBuffer buffer = new StringBuffer();
				int count = timeLimitCounter < 0 ? dialogLines.length : dialogLines.length - 1;
				for (int k = 0; k < count; k++) {
					buffer.append(dialogLines[k]);
				}
				savedText = buffer.toString();
				savedButtonA = dialogButtonA;
				savedButtonB = dialogButtonB;
				savedTimeLimit = timeLimitCounter;
				System.out.println("before:" + savedText);
			}
		}
		// A plain dialog cancels any countdown and closes the unit menu.
		timeLimitCounter = -1;
		if (menuActive) {
			closeMenu();
		}
		dialogShown = true;
		dialogButtonA = buttonA;
		if (buttonA != null) {
			// Each button is its label width plus 12 px wide and the font height plus 8 px tall.
			// Button A sits 2 px from the bottom-left corner and button B 2 px from the
			// bottom-right.
			buttonAW = font.stringWidth(dialogButtonA) + 12;
			buttonAH = font.getHeight() + 8;
			buttonAX = 2;
			buttonAY = RedWarCanvas.canvasHeight - 2 - buttonAH;
		}
		dialogButtonB = buttonB;
		if (buttonB != null) {
			buttonBW = font.stringWidth(dialogButtonB) + 12;
			buttonBH = font.getHeight() + 8;
			buttonBX = RedWarCanvas.canvasWidth - buttonBW - 2;
			buttonBY = RedWarCanvas.canvasHeight - 2 - buttonBH;
		}
		dialogWidth = RedWarCanvas.canvasWidth - 28;
		dialogLines = Tools.TextWrapper.wrapText(text, dialogWidth - 18, font);
		// For example, 3 lines of a 14 px font give 3*14 + 2*4 + 18 = 68 px: line heights, 4 px
		// gaps and a 9 px margin top and bottom.
		dialogHeight = dialogLines.length * font.getHeight() + (dialogLines.length - 1) * 4 + 18;
		dialogX = (RedWarCanvas.canvasWidth - dialogWidth) / 2;
		dialogY = (RedWarCanvas.canvasHeight - dialogHeight) / 2;
	}

	/**
	 * Same layout as showDialog, but it does not save the covered dialog, and it starts the
	 * countdown at 0 with an extra last line that updateCountdownLine fills.
	 */
	private void showTimedDialog(String text, String buttonA, String buttonB) {
		System.out.println("time limit");
		if (menuActive) {
			closeMenu();
		}
		timeLimitCounter = 0;
		dialogShown = true;
		dialogButtonA = buttonA;
		if (buttonA != null) {
			buttonAW = font.stringWidth(dialogButtonA) + 12;
			buttonAH = font.getHeight() + 8;
			buttonAX = 2;
			buttonAY = RedWarCanvas.canvasHeight - 2 - buttonAH;
		}
		dialogButtonB = buttonB;
		if (buttonB != null) {
			buttonBW = font.stringWidth(dialogButtonB) + 12;
			buttonBH = font.getHeight() + 8;
			buttonBX = RedWarCanvas.canvasWidth - buttonBW - 2;
			buttonBY = RedWarCanvas.canvasHeight - 2 - buttonBH;
		}
		dialogWidth = RedWarCanvas.canvasWidth - 28;
		dialogLines = Tools.TextWrapper.wrapText(text, dialogWidth - 18, font);
		// one extra line for the countdown
		String[] lines = new String[dialogLines.length + 1];
		for (int k = 0; k < lines.length - 1; k++) {
			lines[k] = dialogLines[k];
		}
		dialogLines = lines;
		updateCountdownLine();
		dialogHeight = dialogLines.length * font.getHeight() + (dialogLines.length - 1) * 4 + 18;
		dialogX = (RedWarCanvas.canvasWidth - dialogWidth) / 2;
		dialogY = (RedWarCanvas.canvasHeight - dialogHeight) / 2;
	}

	public final void openUnitMenu() {
		// Builds the unit list from the viewed side, keeping only live units with troops above 0,
		// and centres the fixed 169x165 menu on the map view.
		menuActive = true;
		menuX = (screenW - 169) / 2;
		menuY = (screenH - 165) / 2;
		menuItems = BattleState.viewSide == 0 ? BattleState.whiteUnitIds : BattleState.blackUnitIds;
		Vector alive = new Vector();
		for (int k = 0; k < menuItems.length; k++) {
			Unit unit;
			if (!(unit = (Unit) BattleState.unitsByName.get(menuItems[k])).dead && unit.troops > 0) {
				alive.addElement(unit.key);
			}
		}
		menuItems = new String[alive.size()];
		for (int k = 0; k < menuItems.length; k++) {
			menuItems[k] = (String) alive.elementAt(k);
		}
		alive.removeAllElements();
		selectedRow = 0;
		scrollOffset = 0;
		menuCount = menuItems.length;
	}

	private void drawLevel(Painter p, int x, int y, int level) {
		p.setColor(16759296);
		// The badge image is chosen by level / 4 and the icons by level % 4. For example, level 6
		// gives badge 1 with two large icons followed by two small ones.
		p.fillRect(x - 1, y - 1, PrepareScreen.levelBadgeImages[level / 4].getWidth() + 2,
				PrepareScreen.levelBadgeImages[level / 4].getHeight() + 2);
		drawImage(PrepareScreen.levelBadgeImages[level / 4], x, y, p.TOP | p.LEFT);
		int stars = level % 4;
		int bigWidth = PrepareScreen.gangIcon.getWidth();
		int smallWidth = PrepareScreen.xingIcon.getWidth();
		int smallY = y + (PrepareScreen.levelBadgeImages[level / 4].getHeight() - PrepareScreen.xingIcon.getHeight()) / 2;
		switch (stars) {
			case 0:
				drawImage(PrepareScreen.gangIcon, x + 1, y, p.TOP | p.LEFT);
				drawImage(PrepareScreen.xingIcon, x + bigWidth + 2, smallY, p.TOP | p.LEFT);
				break;
			case 1:
				drawImage(PrepareScreen.gangIcon, x + 1, y, p.TOP | p.LEFT);
				drawImage(PrepareScreen.gangIcon, x + bigWidth + 2, y, p.TOP | p.LEFT);
				drawImage(PrepareScreen.xingIcon, x + bigWidth * 2 + 3, smallY, p.TOP | p.LEFT);
				break;
			case 2:
				drawImage(PrepareScreen.gangIcon, x + 1, y, p.TOP | p.LEFT);
				drawImage(PrepareScreen.gangIcon, x + bigWidth + 2, y, p.TOP | p.LEFT);
				drawImage(PrepareScreen.xingIcon, x + bigWidth * 2 + 3, smallY, p.TOP | p.LEFT);
				drawImage(PrepareScreen.xingIcon, x + bigWidth * 2 + 3 + smallWidth + 1, smallY, p.TOP | p.LEFT);
				break;
			case 3:
				drawImage(PrepareScreen.gangIcon, x + 1, y, p.TOP | p.LEFT);
				drawImage(PrepareScreen.gangIcon, x + bigWidth + 2, y, p.TOP | p.LEFT);
				drawImage(PrepareScreen.xingIcon, x + bigWidth * 2 + 3, smallY, p.TOP | p.LEFT);
				drawImage(PrepareScreen.xingIcon, x + bigWidth * 2 + 3 + smallWidth + 1, smallY, p.TOP | p.LEFT);
				drawImage(PrepareScreen.xingIcon, x + bigWidth * 2 + 3 + (smallWidth + 1) * 2, smallY, p.TOP | p.LEFT);
				break;
			default:
				return;
		}
	}

	// draws value with leading zeros up to the given number of digits
	private void drawNumberPadded(Painter p, Image digits, int value, int x, int y, int width) {
		// Counts the digits of value, leaving divisor as 10 to the power of that count. For
		// example, 305 gives count 3 and divisor 1000.
		int count = 0;
		int divisor = 1;
		do {
			count++;
			divisor *= 10;
		} while (value / divisor != 0);
		// The digit image is a strip of ten glyphs. Clipping to one glyph and shifting the strip
		// left by digit*digitWidth shows that digit, and the glyphs are spaced digitWidth+1 apart.
		int digitWidth = digits.getWidth() / 10;
		int height = digits.getHeight();
		for (int k = 0; k < width; k++) {
			int digit;
			// Positions before the last count digits are zeros. For example, 7 with width 2 draws
			// "07".
			if (k >= width - count) {
				divisor /= 10;
				digit = value / divisor;
				value -= digit * divisor;
			} else {
				digit = 0;
			}
			p.setClip(x + k * (digitWidth + 1), y, digitWidth, height);
			drawImage(digits, x + k * (digitWidth + 1) - digit * digitWidth, y, p.TOP | p.LEFT);
		}
		p.setClip(0, 0, RedWarCanvas.canvasWidth, RedWarCanvas.canvasHeight);
	}

	private void drawNumber(Painter p, Image digits, int value, int x, int y) {
		// Draws every digit of a non-negative value left to right from x. For example, 305 draws
		// 3, 0 and 5 as the divisor falls from 1000 to 100, 10 and 1.
		int count = 0;
		int divisor = 1;
		do {
			count++;
			divisor *= 10;
		} while (value / divisor != 0);
		int digitWidth = digits.getWidth() / 10;
		int height = digits.getHeight();
		for (int k = 0; k < count; k++) {
			divisor /= 10;
			int digit = value / divisor;
			value -= digit * divisor;
			p.setClip(x + k * (digitWidth + 1), y, digitWidth, height);
			drawImage(digits, x + k * (digitWidth + 1) - digit * digitWidth, y, p.TOP | p.LEFT);
		}
		p.setClip(0, 0, RedWarCanvas.canvasWidth, RedWarCanvas.canvasHeight);
	}

	private void drawNumberCentered(Painter p, Image digits, int value, int centerX, int centerY) {
		int count = 0;
		int divisor = 1;
		do {
			count++;
			divisor *= 10;
		} while (value / divisor != 0);
		int digitWidth = digits.getWidth() / 10;
		int height = digits.getHeight();
		// Centres on the digit widths alone, leaving out the 1 px gaps. For example, 3 digits 6 px
		// wide start 9 px left of centerX.
		int x = centerX - digitWidth * count / 2;
		int y = centerY - height / 2;
		for (int k = 0; k < count; k++) {
			divisor /= 10;
			int digit = value / divisor;
			value -= digit * divisor;
			p.setClip(x + k * (digitWidth + 1), y, digitWidth, height);
			drawImage(digits, x + k * (digitWidth + 1) - digit * digitWidth, y, p.TOP | p.LEFT);
		}
		p.setClip(0, 0, RedWarCanvas.canvasWidth, RedWarCanvas.canvasHeight);
	}

	private void drawReplayBar(Painter p) {
		// The play image holds two halves. Paused, its left half is shown in the corner. Running,
		// the image is drawn a full width left so the right half shows, next to replayCountdown
		// divided by 20.
		if (RedWarCanvas.playImage != null) {
			if (replayPaused) {
				p.setClip(screenW - RedWarCanvas.playImage.getWidth() / 2, screenH - 25, RedWarCanvas.playImage.getWidth() / 2,
						RedWarCanvas.playImage.getHeight());
				p.drawImage(RedWarCanvas.playImage, screenW - RedWarCanvas.playImage.getWidth() / 2, screenH - 25,
						p.TOP | p.LEFT);
			} else {
				p.setClip(0, 0, screenW, screenH);
				p.setColorRGB(255, 255, 255);
				p.setFont(font);
				p.drawString("" + replayCountdown / 20,
						screenW - RedWarCanvas.playImage.getWidth() / 2 - font.stringWidth("" + replayCountdown / 20) - 3,
						screenH - 25, p.TOP | p.LEFT);
				p.setClip(screenW - RedWarCanvas.playImage.getWidth() / 2, screenH - 25, RedWarCanvas.playImage.getWidth() / 2,
						RedWarCanvas.playImage.getHeight());
				p.drawImage(RedWarCanvas.playImage, screenW - RedWarCanvas.playImage.getWidth(), screenH - 25, p.TOP | p.LEFT);
			}
		}
	}

	private void drawCurtain(Painter p) {
		// Each bar is curtainY tall. Only when the bars meet at mid-height is the round banner
		// drawn, chosen by whose turn it is and by curtainPhase mirrored as 0,1,2,2,1,0.
		p.setClip(0, 0, RedWarCanvas.canvasWidth, RedWarCanvas.canvasHeight);
		p.setColorRGB(0, 0, 0);
		p.fillRect(0, 0, RedWarCanvas.canvasWidth, curtainY);
		p.fillRect(0, RedWarCanvas.canvasHeight - curtainY, RedWarCanvas.canvasWidth, curtainY);
		if (curtainY == RedWarCanvas.canvasHeight / 2) {
			int side = BattleState.myTurn ? 0 : 1;
			int frame = curtainPhase < 3 ? curtainPhase : 5 - curtainPhase;
			drawImage(roundImages[side][frame], RedWarCanvas.canvasWidth / 2, RedWarCanvas.canvasHeight / 2,
					p.VCENTER | p.HCENTER);
		}
	}

	private void drawDialog(Painter p) {
		p.setClip(0, 0, RedWarCanvas.canvasWidth, RedWarCanvas.canvasHeight);
		// The overlay image is tiled 2x2 from the top-left corner to dim the screen behind the
		// dialog.
		for (int col = 0; col < 2; col++) {
			for (int row = 0; row < 2; row++) {
				if (RedWarCanvas.overlayImage != null) {
					drawImage(RedWarCanvas.overlayImage, col * RedWarCanvas.overlayImage.getWidth(),
							row * RedWarCanvas.overlayImage.getHeight(), p.TOP | p.LEFT);
				}
			}
		}
		// Four rounded rectangles, each inset 1 px with a smaller corner, build a layered border.
		// The last colour fills the inside.
		for (int k = 0; k < dialogBorderColors.length; k++) {
			p.setColor(dialogBorderColors[k]);
			p.fillRoundRect(dialogX + k, dialogY + k, dialogWidth - 2 * k, dialogHeight - 2 * k,
					dialogBorderColors.length - k, dialogBorderColors.length - k);
		}
		p.setFont(font);
		p.setColor(12444902);
		int textX = dialogX + 9;
		int textY = dialogY + 9;
		// Text starts 9 px inside the box, one line every font height plus 4 px, which matches the
		// height formula in showDialog.
		for (int k = 0; k < dialogLines.length; k++) {
			p.drawString(dialogLines[k], textX, textY + k * (font.getHeight() + 4), p.TOP | p.LEFT);
		}
		drawImage(dingImage, dialogX + 5, dialogY + 9, p.TOP | p.LEFT);
		drawImage(dingImage, dialogX + 5, dialogY + dialogHeight - 9, p.BOTTOM | p.LEFT);
		drawImage(dingImage, dialogX + dialogWidth - 5, dialogY + 9, p.TOP | p.RIGHT);
		drawImage(dingImage, dialogX + dialogWidth - 5, dialogY + dialogHeight - 9, p.BOTTOM | p.RIGHT);
		if (dialogButtonA != null) {
			for (int k = 0; k < buttonBorderColors.length; k++) {
				p.setColor(buttonBorderColors[k]);
				p.fillRoundRect(buttonAX + k, buttonAY + k, buttonAW - k * 2, buttonAH - k * 2,
						buttonBorderColors.length - k, buttonBorderColors.length - k);
			}
			p.setColor(12444902);
			p.drawString(dialogButtonA, buttonAX + 6, buttonAY + 4, p.TOP | p.LEFT);
			p.setColor(8816772);
			p.fillRect(buttonAX + 4, buttonAY + buttonAH - 4, buttonAW - 8, 1);
			p.setColor(8816772);
			p.fillRect(buttonAX + 4, buttonAY + 4, 1, buttonAH - 8);
		}
		if (dialogButtonB != null) {
			for (int k = 0; k < buttonBorderColors.length; k++) {
				p.setColor(buttonBorderColors[k]);
				p.fillRoundRect(buttonBX + k, buttonBY + k, buttonBW - k * 2, buttonBH - k * 2,
						buttonBorderColors.length - k, buttonBorderColors.length - k);
			}
			p.setColor(12444902);
			p.drawString(dialogButtonB, buttonBX + 6, buttonBY + 4, p.TOP | p.LEFT);
			p.setColor(8816772);
			p.fillRect(buttonBX + 4, buttonBY + buttonBH - 4, buttonBW - 8, 1);
			p.setColor(8816772);
			p.fillRect(buttonBX + 4, buttonBY + 4, 1, buttonBH - 8);
		}
	}

	private void playNextReplayMessage() {
		// In standalone replay, plays the oldest saved packet through the live message handler,
		// unless paused or an animation is still playing, and restarts the delay before the next
		// one.
		if (RedWarCanvas.standalone && !replayPaused && !RedWarCanvas.savedMessages.isEmpty() && !control.playing) {
			handleMessage((MobilePacket) RedWarCanvas.savedMessages.elementAt(0));
			RedWarCanvas.savedMessages.removeElementAt(0);
			replayCountdown = replayStepDelay;
		}
	}

	private void printBuffer() {
		// Prints the column and row mapping of the map buffer when debugging is on, and does
		// nothing otherwise.
		for (int k = 0; k < visibleCols.length; k++) {
			if (BattleState.debugEnabled) {
				System.out.print(visibleCols[k] + "-");
			}
		}
		if (BattleState.debugEnabled) {
			System.out.println("");
		}
		for (int k = 0; k < visibleRows.length; k++) {
			if (BattleState.debugEnabled) {
				System.out.print(visibleRows[k] + "-");
			}
		}
		if (BattleState.debugEnabled) {
			System.out.println("");
		}
	}

	public final void update() {
		RedWarCanvas.debugStage = "on BattleScreen processing ";
		// While reconnecting, only the connection state is polled: -1 shows the failure dialog, 1
		// closes the reconnect dialog and resumes, and anything else waits.
		if (reconnecting) {
			int connected;
			if ((connected = RedWarGameLogic.isConnected()) == -1) {
				System.out.println("\u91cd\u8fde\u5931\u8d25");
				connState = 2;
				if (Key.Codes.back == Key.Codes.rightSoft) {
					showDialog("\u91cd\u8fde\u5931\u8d25\uff0c\u8bf7\u9000\u51fa\u6e38\u620f\u518d\u8bd5", null,
							"\u9000\u51fa\u6e38\u620f");
				} else {
					showDialog("\u91cd\u8fde\u5931\u8d25\uff0c\u8bf7\u9000\u51fa\u6e38\u620f\u518d\u8bd5",
							"\u9000\u51fa\u6e38\u620f", null);
				}
				return;
			}
			if (connected == 1) {
				closeDialog();
				reconnecting = false;
			}
			return;
		}
		// Until run() finishes loading, nothing else is updated.
		if (!battleRunning) {
			return;
		}
		if (pendingExit) {
			exitBattle();
			return;
		}
		RedWarCanvas.debugStage = "1" + control;
		// In replay, the next saved packet plays when the countdown reaches 0. The countdown only
		// runs while nothing is animating and replay is not paused.
		if (replayCountdown == 0) {
			playNextReplayMessage();
		} else if (!control.playing && !replayPaused) {
			replayCountdown--;
		}
		RedWarCanvas.debugStage = "2";
		MapCursorView.blink = !MapCursorView.blink;
		if (!smokeList.isEmpty()) {
			int k = 0;
			while (k < smokeList.size()) {
				PathStep smoke;
				// Each smoke entry ages by one tick per update. Removing an entry does not advance
				// k, so the element that slides into its place is checked next.
				if ((smoke = (PathStep) smokeList.elementAt(k)).moveLeft < 40) {
					smoke.moveLeft++;
					k++;
					continue;
				}
				smokeList.removeElementAt(k);
			}
		}
		RedWarCanvas.debugStage = "3";
		// A timed dialog counts ticks 0..99. At 100 the default action for the current gameState
		// runs once, for example a refusal for a peace request or leaving the battle for the save
		// question.
		if (timeLimitCounter < 100 && timeLimitCounter >= 0) {
			timeLimitCounter++;
			updateCountdownLine();
		} else if (timeLimitCounter == 100) {
			switch (gameState) {
				case 0:
				case 1:
					if (BattleState.paused) {
						control.addSaveReplay();
					}
					closeDialog();
					break;
				case 2:
					control.addSaveReplay();
					closeDialog();
					break;
				case 3:
				case 6:
				case 8:
				case 9:
				case 11:
				case 13:
				case 18:
				case 19:
					closeDialog();
					break;
				case 5:
					sendPeaceReply("\u62d2\u7edd");
					closeDialog();
					break;
				case 15:
					pendingExit = true;
					break;
				case 16:
					exitBattle();
					break;
				case 20:
					pendingExit = true;
					break;
				default:
					break;
			}
			timeLimitCounter = -1;
		}
		if (viewHintTicks < viewHintDuration) {
			viewHintTicks++;
		}
		RedWarCanvas.debugStage = "4";
		if (cursor != null) {
			cursor.tick();
			updateView();
		}
		RedWarCanvas.debugStage = "5";
		if (!BattleState.paused && BattleState.myTurn && !control.playing && gameState != 2 && gameState != 0
				&& gameState != 1) {
			// turnTick counts frames until one second has passed. At 50 ms per frame, for example,
			// that is 20 ticks, then turnSeconds rises. At 40 seconds a round switch is queued.
			if (turnTick < 1000L / RedWarCanvas.frameTimeMs) {
				turnTick++;
			} else if (turnSeconds < 40) {
				turnSeconds++;
				turnTick = 0;
			} else {
				control.addRoundSwitch(turnSeconds + "");
			}
		}
		RedWarCanvas.debugStage = "6";
		// The next queued animation step starts only when none is playing.
		if (!control.playing) {
			control.playNext();
		}
		RedWarCanvas.debugStage = "7";
		if (configSent) {
			// Each animation counter advances its frame once every interval+1 ticks. The tile
			// animations run only for side 0, with 2 and 3 frames; factory smoke cycles 0..4 and
			// the mail icon 0..1.
			if (animTick < animInterval) {
				animTick++;
			} else {
				animTick = 0;
				animFrame = (animFrame + 1) % 4;
			}
		}
		if (BattleState.selectedSide == 0) {
			if (tileAnimTick < tileAnimInterval) {
				tileAnimTick++;
			} else {
				tileAnimTick = 0;
				tileAnimFrame = (tileAnimFrame + 1) % 2;
			}
			if (specialTileTick < specialTileInterval) {
				specialTileTick++;
			} else {
				specialTileTick = 0;
				specialTileFrame = (specialTileFrame + 1) % 3;
			}
		}
		if (smokeTick < smokeInterval) {
			smokeTick++;
		} else {
			smokeTick = 0;
			smokeFrame = (smokeFrame + 1) % 5;
		}
		if (RedWarCanvas.hasUnreadChat) {
			if (mailTick < mailInterval) {
				mailTick++;
			} else {
				mailTick = 0;
				mailFrame = (mailFrame + 1) % 2;
			}
		}
		RedWarCanvas.debugStage = "8";
		if (BattleState.selectedSide == 1) {
			// Flakes move by their velocity until they pass the right or bottom edge of the view,
			// then respawn. Rerolled velocities are -6..12 px across and 3..7 px down per tick.
			for (int k = 0; k < 10; k++) {
				if (snowX != null && snowY != null) {
					if (snowX[k] <= screenW && snowY[k] <= screenH) {
						snowX[k] += snowVX[k];
						snowY[k] += snowVY[k];
					} else {
						respawnSnowflake(k);
					}
				}
			}
			if (snowTick < snowInterval) {
				snowTick++;
			} else {
				snowTick = 0;
				for (int k = 0; k < 10; k++) {
					snowVX[k] = (random.nextInt() >> 1) % 10 + 3;
					snowVY[k] = (random.nextInt() >> 1) % 3 + 5;
				}
			}
		}
		RedWarCanvas.debugStage = "9";
		if (BattleState.blackUnitIds != null) {
			int length = BattleState.blackUnitIds.length;
			for (int k = 0; k < length; k++) {
				if (BattleState.unitsByName.containsKey(BattleState.blackUnitIds[k])) {
					((Unit) BattleState.unitsByName.get(BattleState.blackUnitIds[k])).update();
				}
			}
		}
		if (BattleState.whiteUnitIds != null) {
			int length = BattleState.whiteUnitIds.length;
			for (int k = 0; k < length; k++) {
				if (BattleState.unitsByName.containsKey(BattleState.whiteUnitIds[k])) {
					((Unit) BattleState.unitsByName.get(BattleState.whiteUnitIds[k])).update();
				}
			}
		}
		RedWarCanvas.debugStage = "10";
		if (minimapOpening) {
			// Opening adds a step that halves each tick until it is 4 or less, then snaps to x 1.
			// Closing mirrors this toward the hidden x.
			if (minimapX < 0 && minimapSpeed > 4) {
				minimapX += minimapSpeed;
				minimapSpeed = -minimapX / 2;
			} else {
				minimapX = 1;
			}
		} else if (BattleState.mapImage != null) {
			if (minimapX > -(BattleState.mapImage.getWidth() + 10) && minimapSpeed > 4) {
				minimapX -= minimapSpeed;
				minimapSpeed = (BattleState.mapImage.getWidth() + 10 + minimapX) / 2;
			} else {
				minimapX = -(BattleState.mapImage.getWidth() + 10);
			}
		}
		RedWarCanvas.debugStage = "11";
		if (curtainActive) {
			// While fully closed, the curtain holds for curtainInterval+1 ticks per phase. After
			// phase 5 it starts opening at a quarter of the canvas height.
			if (curtainY == RedWarCanvas.canvasHeight / 2) {
				if (curtainTick < curtainInterval) {
					curtainTick++;
				} else {
					curtainTick = 0;
					curtainPhase++;
					if (curtainPhase > 5) {
						curtainClosing = false;
						curtainSpeed = RedWarCanvas.canvasHeight / 4;
					}
				}
			}
			if (curtainClosing) {
				// For example, canvas height 208 closes through curtainY 52, 78, 91 and 97, then
				// snaps to 104 when the step falls to 3.
				if (curtainY < RedWarCanvas.canvasHeight / 2 && curtainSpeed > 4) {
					curtainY += curtainSpeed;
					curtainSpeed = (RedWarCanvas.canvasHeight / 2 - curtainY) / 2;
				} else {
					curtainY = RedWarCanvas.canvasHeight / 2;
				}
			} else if (curtainY <= 0 || curtainSpeed <= 4) {
				// curtain fully open: apply start-of-turn income, repairs and resupply
				curtainY = 0;
				curtainActive = false;
				String[] ids;
				byte cityTile;
				byte hqTile;
				if (BattleState.whiteTurn) {
					if (BattleState.debugEnabled) {
						System.out.println("\u767d\u8272\u5de5\u5382\u6570\u91cf\uff1a" + BattleState.whiteFactories);
					}
					if (BattleState.debugEnabled) {
						System.out.println("\u6bcf\u56de\u5408\u6062\u590d\u91cf:" + MapData.turnIncome);
					}
					// Start-of-turn income for the side now moving: factories times factoryIncome
					// plus the flat turnIncome.
					BattleState.whiteFuel += BattleState.whiteFactories * MapData.factoryIncome + MapData.turnIncome;
					ids = BattleState.whiteUnitIds;
					cityTile = MapData.levelTable[BattleState.selectedSide][10];
					hqTile = MapData.levelTable[BattleState.selectedSide][8];
				} else {
					if (BattleState.debugEnabled) {
						System.out.println("\u9ed1\u8272\u5de5\u5382\u6570\u91cf\uff1a" + BattleState.blackFactories);
					}
					if (BattleState.debugEnabled) {
						System.out.println("\u6bcf\u56de\u5408\u6062\u590d\u91cf:" + MapData.turnIncome);
					}
					BattleState.blackFuel += BattleState.blackFactories * MapData.factoryIncome + MapData.turnIncome;
					ids = BattleState.blackUnitIds;
					cityTile = MapData.levelTable[BattleState.selectedSide][11];
					hqTile = MapData.levelTable[BattleState.selectedSide][9];
				}
				for (int k = 0; k < ids.length; k++) {
					Unit unit;
					if (!(unit = (Unit) BattleState.unitsByName.get(ids[k])).dead) {
						int repair = 0;
						int refill = 0;
						if (BattleState.mapTiles[unit.getCellY()][unit.getCellX()] == hqTile) {
							repair = MapData.hqRepair;
							if (BattleState.debugEnabled) {
								System.out.println("\u603b\u90e8\u52a0\u7684\u8840\u91cf\u4e3a" + repair);
							}
						} else if (BattleState.mapTiles[unit.getCellY()][unit.getCellX()] == cityTile) {
							repair = MapData.cityRepair;
						}
						if (repair > 0) {
							// Repair is capped at 100 troops. For example, 85 troops on the
							// headquarters with a repair of 20 gets 15, and a full unit gets 0.
							if (unit.troops < 100) {
								if (repair > 100 - unit.troops) {
									repair = 100 - unit.troops;
								}
							} else {
								repair = 0;
							}
						}
						// Only units on their own headquarters are refilled, taking from their
						// team's ammoOnField. For example, maxAmmo 10, ammo 4 and a stock of 3
						// refill 3 and leave the stock at 0.
						if (BattleState.mapTiles[unit.getCellY()][unit.getCellX()] == hqTile) {
							if (BattleState.whiteTurn) {
								if (BattleState.whiteTeam.ammoOnField > 0L && unit.ammo < unit.maxAmmo) {
									if (unit.maxAmmo - unit.ammo > BattleState.whiteTeam.ammoOnField) {
										refill = (int) BattleState.whiteTeam.ammoOnField;
										BattleState.whiteTeam.ammoOnField = 0L;
									} else {
										refill = unit.maxAmmo - unit.ammo;
										BattleState.whiteTeam.ammoOnField = BattleState.whiteTeam.ammoOnField - refill;
									}
								} else {
									refill = 0;
								}
							} else if (BattleState.blackTeam.ammoOnField > 0L && unit.ammo < unit.maxAmmo) {
								if (unit.maxAmmo - unit.ammo > BattleState.blackTeam.ammoOnField) {
									refill = (int) BattleState.blackTeam.ammoOnField;
									BattleState.blackTeam.ammoOnField = 0L;
								} else {
									refill = unit.maxAmmo - unit.ammo;
									BattleState.blackTeam.ammoOnField = BattleState.blackTeam.ammoOnField - refill;
								}
							} else {
								refill = 0;
							}
						}
						unit.healAndAmmo(repair, refill);
					}
				}
				// With income, repairs and refills applied, the queued turn-change step is
				// finished and control may continue.
				control.onAnimationEnd();
			} else {
				// Opening moves by half the remaining height each tick. For example, 104 goes to
				// 52, 26, 13 and 7, then stops once the step is 4 or less.
				curtainY -= curtainSpeed;
				curtainSpeed = curtainY / 2;
			}
		} else {
			MobilePacket packet;
			// Packets are only polled when no curtain is running, one per update, and not after
			// the game has ended.
			if (!gameEnded && comm != null && (packet = comm.receivePacket()) != null) {
				handleMessage(packet);
			}
		}
		// The shake holds each offset for two ticks: 3, -6, 5, -4, 2 px horizontally. After step 4
		// it clears the offsets, and the default case returns because they are already zero.
		if (shaking) {
			if (shakeTick < 1) {
				shakeTick++;
			} else {
				shakeTick = 0;
				shakeStep++;
				if (shakeStep > 4) {
					shaking = false;
					shakeOffsetX = 0;
					shakeOffsetY = 0;
				}
			}
			switch (shakeStep) {
				case 0:
					shakeOffsetX = 3;
					break;
				case 1:
					shakeOffsetX = -6;
					break;
				case 2:
					shakeOffsetX = 5;
					break;
				case 3:
					shakeOffsetX = -4;
					break;
				case 4:
					shakeOffsetX = 2;
					break;
				default:
					return;
			}
			shakeOffsetY = 0;
		}
	}

	public final void redrawMapBuffer() {
		// Repaints every slot of the buffer in place without changing the slot mapping. switchView
		// uses this because fog depends on the viewed side.
		if (mapBuffer != null) {
			for (int c = 0; c < visibleCols.length; c++) {
				for (int r = 0; r < visibleRows.length; r++) {
					drawBufferedTile(c, r, visibleCols[c], visibleRows[r]);
				}
			}
		}
	}

	private void recordMessage(MobilePacket packet) {
		// Only live games collect packets for saving. In standalone replay the packets come from
		// the saved list and are not collected again.
		if (!RedWarCanvas.standalone) {
			pendingMessages.addElement(packet);
		}
	}

	/**
	 * BattleState and control are cleared before the images are dropped, and control.release() runs
	 * last, after the cursor is released.
	 */
	public final void releaseResources() {
		BattleState.reset();
		control.dispose();
		Unit.releaseImages();
		for (int k = 0; k < mapTiles.length; k++) {
			mapTiles[k] = null;
		}
		mapTiles = null;
		for (int k = 0; k < cityImages.length; k++) {
			cityImages[k] = null;
		}
		cityImages = null;
		for (int k = 0; k < factoryImages.length; k++) {
			factoryImages[k] = null;
		}
		factoryImages = null;
		for (int k = 0; k < centerImages.length; k++) {
			centerImages[k] = null;
		}
		centerImages = null;
		// The cursor's own images are released through the cursor before its reference is dropped.
		if (cursor != null) {
			cursor.releaseResources();
			cursor = null;
		}
		fogImage = null;
		smokeImage = null;
		factorySmokeImage = null;
		mailImage = null;
		for (int k = 0; k < 3; k++) {
			largeNumberImages[k] = null;
		}
		largeNumberImages = null;
		for (int k = 0; k < 2; k++) {
			mediumNumberImages[k] = null;
		}
		mediumNumberImages = null;
		for (int k = 0; k < 5; k++) {
			smallNumberImages[k] = null;
		}
		smallNumberImages = null;
		for (int k = 0; k < ammoIcons.length; k++) {
			ammoIcons[k] = null;
		}
		ammoIcons = null;
		loseBulletImage = null;
		loseHeadImage = null;
		loseTitleImage = null;
		maoHaoImage = null;
		ammoImage = null;
		ammoNumberImage = null;
		winBgImage = null;
		winDingXImage = null;
		winDingYImage = null;
		winGouImage = null;
		winLevelFrameImage = null;
		winNumberFrameImage = null;
		winTitleImage = null;
		winTitleFrameImage = null;
		for (int k = 0; k < contentImages.length; k++) {
			contentImages[k] = null;
		}
		contentImages = null;
		for (int k = 0; k < zhangImages.length; k++) {
			zhangImages[k] = null;
		}
		zhangImages = null;
		zhangBgImage = null;
		dankongImage = null;
		loseAmmoImage = null;
		smallUnitImage = null;
		dingImage = null;
		kengImage = null;
		// detachView runs after every image field is cleared, and the painter reference is dropped
		// last, before garbage collection is requested.
		control.detachView();
		painter = null;
		System.gc();
	}

	public final void paint(Graphics graphics) {
		RedWarCanvas.debugStage = "on BattleScreen render ";
		// The first Graphics passed in is wrapped once and reused for every later frame.
		if (screenPainter == null) {
			screenPainter = new Painter(graphics);
		}
		this.painter = screenPainter;
		// During reconnect the screen is only blacked out, with the reconnect dialog on top when
		// one is open.
		if (reconnecting) {
			this.painter.setColorRGB(0, 0, 0);
			this.painter.fillRect(0, 0, RedWarCanvas.canvasWidth, RedWarCanvas.canvasHeight);
			if (dialogShown) {
				drawDialog(this.painter);
			}
			return;
		}
		if (battleRunning) {
			this.painter.setColorRGB(0, 0, 0);
			this.painter.fillRect(0, 0, RedWarCanvas.canvasWidth, RedWarCanvas.canvasHeight);
			// Map, unit effects, units and smoke are drawn in map coordinates, shifted by the view
			// offset plus the shake. The effects of all units are drawn before any unit body.
			this.painter.translate(viewX + shakeOffsetX, viewY + shakeOffsetY);
			drawMap();
			drawUnitBases(this.painter);
			drawUnits(this.painter);
			drawSmoke(this.painter);
			this.painter.translate(-viewX - shakeOffsetX, -viewY - shakeOffsetY);
			this.painter.setClip(0, 0, RedWarCanvas.canvasWidth, RedWarCanvas.canvasHeight);
			// When the map is smaller than the view, the margins around it are painted black over
			// anything drawn outside the map.
			if (screenW > mapWidthPx) {
				this.painter.setColorRGB(0, 0, 0);
				this.painter.fillRect(0, 0, viewX, screenH);
				this.painter.fillRect(viewX + mapWidthPx, 0, viewX, screenH);
			}
			if (screenH > mapHeightPx) {
				this.painter.setColorRGB(0, 0, 0);
				this.painter.fillRect(0, 0, screenW, viewY);
				this.painter.fillRect(0, viewY + mapHeightPx, screenW, screenH);
			}
			this.painter.translate(viewX + shakeOffsetX, viewY + shakeOffsetY);
			cursor.render(this.painter);
			this.painter.translate(-viewX - shakeOffsetX, -viewY - shakeOffsetY);
			cursor.drawStatusPanel(this.painter);
			if (BattleState.selectedSide == 1) {
				this.painter.setClip(0, 0, screenW, screenH);
				drawSnow(this.painter);
			}
			if (RedWarCanvas.hasUnreadChat && mailFrame == 1) {
				drawImage(mailImage, 141, 4, this.painter.TOP | this.painter.LEFT);
			}
			// Overlays are drawn in this order: curtain, dialog, ammo animation, minimap, unit
			// menu and result panel. Hover info, the replay caption and the replay bar follow
			// after the clip is reset.
			if (curtainActive) {
				drawCurtain(this.painter);
			}
			if (dialogShown) {
				drawDialog(this.painter);
			}
			if (configSent) {
				drawAmmoAnimation(this.painter);
			}
			if (!BattleState.paused) {
				drawMinimap(this.painter);
			}
			if (menuActive) {
				drawUnitMenu(this.painter);
			}
			if (!BattleState.paused) {
				// The win or lose panel only shows in live play and only after its dialog has been
				// closed.
				if (gameState == 0 && !dialogShown) {
					drawWinScreen(this.painter);
				} else if (gameState == 1 && !dialogShown) {
					drawLoseScreen(this.painter);
				}
			}
			this.painter.setClip(0, 0, RedWarCanvas.canvasWidth, RedWarCanvas.canvasHeight);
			if (cursor != null) {
				cursor.drawHoverInfo(this.painter);
			}
			if (BattleState.paused && viewHintTicks < viewHintDuration) {
				this.painter.setColor(12444902);
				GameRecord viewed = BattleState.viewSide == 0 ? BattleState.whiteTeam : BattleState.blackTeam;
				this.painter.drawString(BattleState.messages[46] + viewed.title, RedWarCanvas.canvasWidth / 2, 0,
						this.painter.TOP | this.painter.HCENTER);
			}
			if (RedWarCanvas.standalone) {
				drawReplayBar(this.painter);
			}
		}
	}

	private void drawAmmoAnimation(Painter p) {
		p.setClip(0, 0, RedWarCanvas.canvasWidth, RedWarCanvas.canvasHeight);
		drawImage(ammoIcons[0], 21, 5, p.TOP | p.LEFT);
		drawImage(ammoIcons[1], 45, 2, p.TOP | p.LEFT);
		// The third ammo icon moves 5 px right per animation frame, from 5 to 20 px.
		drawImage(ammoIcons[2], 21 + ammoOffsetX[animFrame], 5 + ammoOffsetY[animFrame], p.TOP | p.LEFT);
	}

	private void drawLoseScreen(Painter p) {
		p.setClip(0, 0, RedWarCanvas.canvasWidth, RedWarCanvas.canvasHeight);
		for (int k = 0; k < tileOffsetX.length; k++) {
			drawImage(winBgImage, panelX + tileOffsetX[k], panelY + tileOffsetY[k], p.TOP | p.LEFT);
		}
		for (int k = 0; k < panelColors.length; k++) {
			p.setColor(panelColors[k]);
			p.drawRect(panelX + panelOffsetX[k], panelY + panelOffsetY[k], panelWidths[k], panelHeights[k]);
		}
		int titleX = panelX + 40;
		int titleY = panelY - 40;
		drawImage(winTitleFrameImage, titleX, titleY, p.TOP | p.LEFT);
		drawImage(loseTitleImage, titleX + 39, titleY + 17, p.VCENTER | p.HCENTER);
		for (int k = 0; k < checkX.length; k++) {
			drawImage(winGouImage, titleX + checkX[k], titleY + checkY[k], p.TOP | p.LEFT);
		}
		for (int k = 0; k < holeX.length; k++) {
			drawImage(dankongImage, panelX + holeX[k], panelY + holeY[k], p.TOP | p.LEFT);
		}
		drawImage(loseHeadImage, panelX + 0, panelY + 5, p.TOP | p.LEFT);
		for (int k = 0; k < bulletOffsetX.length; k++) {
			drawImage(loseBulletImage, panelX + bulletOffsetX[k], panelY + bulletOffsetY[k], p.TOP | p.LEFT);
		}
		// The statistics block is drawn shifted 5 px left and 32 px down, and the shift is undone
		// before the lost-ammo number.
		p.translate(-5, 32);
		for (int k = 0; k < statBoxColors.length; k++) {
			p.setColor(statBoxColors[k]);
			p.fillRect(panelX + statBoxX[k], panelY + statBoxY[k], statBoxW[k], statBoxH[k]);
		}
		int boxX = panelX + statBoxX[0];
		int boxY = panelY + statBoxY[0];
		for (int k = 0; k < lineColors.length; k++) {
			p.setColor(lineColors[k]);
			p.fillRect(boxX + lineX[k], boxY + lineY[k], lineW[k], lineH[k]);
		}
		for (int row = 0; row < statRowX.length; row++) {
			int rowX = panelX + statRowX[row];
			int rowY = panelY + statRowY[row];
			drawImage(contentImages[row], rowX, rowY, p.TOP | p.LEFT);
			drawImage(winNumberFrameImage, rowX + 49, rowY + 1, p.TOP | p.LEFT);
			int value = 0;
			if (row == 0) {
				value = elapsedSeconds;
			} else if (row == 1) {
				value = phaseCounter;
			} else if (row == 2) {
				value = score;
			}
			// Elapsed time is shown as three two-digit fields. For example, 3725 s gives 01:02:05,
			// with a colon image before the minutes and the seconds.
			if (row == 0) {
				// elapsed time as hh:mm:ss
				int seconds = elapsedSeconds;
				for (int part = 0; part < 3; part++) {
					int digits;
					if (part == 0) {
						digits = seconds / 3600;
						seconds %= 3600;
					} else {
						if (part == 1) {
							digits = seconds / 60;
							seconds %= 60;
						} else {
							digits = seconds;
						}
						drawImage(maoHaoImage, rowX + 49 + colonOffsetX[part - 1], rowY + 1 + 3, p.TOP | p.LEFT);
					}
					drawNumberPadded(p, smallNumberImages[2], digits, rowX + 49 + timeColX[part], rowY + 1 + 2, 2);
				}
			} else {
				// minus sign in front of a non-zero score
				if (row == 2 & value != 0) {
					p.setColorRGB(255, 255, 255);
					p.drawRect(rowX + 49 + 8, rowY + 1 + 5, 3, 1);
				}
				drawNumberCentered(p, smallNumberImages[2], value, rowX + 49 + 22, rowY + 1 + 6);
			}
		}
		p.translate(5, -32);
		int ammoX = panelX + 87;
		int ammoY = panelY + 11;
		drawImage(loseAmmoImage, ammoX, ammoY, p.TOP | p.LEFT);
		drawNumber(p, smallNumberImages[2], lostAmmo, ammoX + 12, ammoY + 16);
	}

	private void drawMap() {
		// The first visible cell is the view offset in whole tiles, clamped at 0. For example,
		// viewX -130 gives column 5.
		int startCol = -viewX / tileSize;
		int startRow = -viewY / tileSize;
		if (startCol < 0) {
			startCol = 0;
		}
		if (startRow < 0) {
			startRow = 0;
		}
		int cols = screenW / tileSize + 1;
		int rows = screenH / tileSize + 2;
		// Without a buffer, the visible tiles are drawn straight to the screen.
		if (mapBuffer == null) {
			if (BattleState.mapTiles != null) {
				for (int row = startRow; row < startRow + rows && row < BattleState.mapRows; row++) {
					for (int col = startCol; col < startCol + cols && col < BattleState.mapColumns; col++) {
						drawTile(col, row);
					}
				}
			}
			return;
		}
		if (mapBufferX == -1 && mapBufferY == -1) {
			if (BattleState.debugEnabled) {
				System.out.println("----------------x:" + startCol);
			}
			if (BattleState.debugEnabled) {
				System.out.println("----------------y:" + startRow);
			}
			if (BattleState.debugEnabled) {
				System.out.println("----------------mapBufferX:" + mapBufferX);
			}
			if (BattleState.debugEnabled) {
				System.out.println("----------------mapBufferY:" + mapBufferY);
			}
			mapBufferX = startCol;
			mapBufferY = startRow;
			fillMapBuffer(startCol, startRow);
		} else if (mapBufferX != startCol || mapBufferY != startRow) {
			if (BattleState.debugEnabled) {
				System.out.println("****************x:" + startCol);
			}
			if (BattleState.debugEnabled) {
				System.out.println("****************y:" + startRow);
			}
			if (BattleState.debugEnabled) {
				System.out.println("****************mapBufferX:" + mapBufferX);
			}
			if (BattleState.debugEnabled) {
				System.out.println("****************mapBufferY:" + mapBufferY);
			}
			// the buffer is a ring of tiles; only the slots that scrolled into view are redrawn
			boolean refilled = false;
			if (startCol > mapBufferX) {
				// Scrolling right reuses the ring when the new start column is still inside the
				// buffered range. For example, with 9 slots holding 5..13 at offset 0, moving to 7
				// writes columns 14 and 15 into slots 0 and 1 and moves the offset to 2.
				if (visibleCols[viewColOffset] + visibleCols.length - 1 >= startCol) {
					int newMin = viewColOffset + (startCol - visibleCols[viewColOffset]) >= visibleCols.length
							? viewColOffset + (startCol - visibleCols[viewColOffset]) - visibleCols.length
							: viewColOffset + (startCol - visibleCols[viewColOffset]);
					if (BattleState.debugEnabled) {
						System.out.println("newMinX:" + newMin);
					}
					if (BattleState.debugEnabled) {
						System.out.println("minX:" + viewColOffset);
					}
					int value;
					if (viewColOffset > 0) {
						value = visibleCols[viewColOffset - 1] + 1;
					} else {
						value = visibleCols[visibleCols.length - 1] + 1;
					}
					while (viewColOffset != newMin) {
						if (BattleState.debugEnabled) {
							System.out.println("value:" + value);
						}
						for (int r = 0; r < visibleRows.length; r++) {
							drawBufferedTile(viewColOffset, r, value, visibleRows[r]);
						}
						visibleCols[viewColOffset] = value++;
						viewColOffset++;
						if (viewColOffset >= visibleCols.length) {
							viewColOffset -= visibleCols.length;
						}
					}
				} else {
					// A jump past the buffered range refills the whole buffer. The refilled flag
					// keeps the row handling below from refilling it a second time.
					fillMapBuffer(startCol, startRow);
					refilled = true;
				}
				if (BattleState.debugEnabled) {
					System.out.println("right");
				}
				printBuffer();
			} else if (startCol < mapBufferX) {
				// Scrolling left works the same way in reverse. For example, from offset 2 holding
				// column 7, moving to 6 steps the offset back to 1 and draws column 6 there.
				if (startCol + visibleCols.length - 1 >= visibleCols[viewColOffset]) {
					int newMin = viewColOffset - (visibleCols[viewColOffset] - startCol) < 0
							? visibleCols.length + (viewColOffset - (visibleCols[viewColOffset] - startCol))
							: viewColOffset - (visibleCols[viewColOffset] - startCol);
					if (BattleState.debugEnabled) {
						System.out.println("newMinX:" + newMin);
					}
					if (BattleState.debugEnabled) {
						System.out.println("minX:" + viewColOffset);
					}
					int value = visibleCols[viewColOffset] - 1;
					while (viewColOffset != newMin) {
						viewColOffset--;
						if (viewColOffset < 0) {
							viewColOffset += visibleCols.length;
						}
						if (BattleState.debugEnabled) {
							System.out.println("value:" + value);
						}
						for (int r = 0; r < visibleRows.length; r++) {
							drawBufferedTile(viewColOffset, r, value, visibleRows[r]);
						}
						visibleCols[viewColOffset] = value--;
					}
				} else {
					fillMapBuffer(startCol, startRow);
					refilled = true;
				}
				if (BattleState.debugEnabled) {
					System.out.println("left");
				}
				printBuffer();
			}
			if (startRow > mapBufferY) {
				if (visibleRows[viewRowOffset] + visibleRows.length - 1 >= startRow) {
					int newMin = viewRowOffset + (startRow - visibleRows[viewRowOffset]) >= visibleRows.length
							? viewRowOffset + (startRow - visibleRows[viewRowOffset]) - visibleRows.length
							: viewRowOffset + (startRow - visibleRows[viewRowOffset]);
					if (BattleState.debugEnabled) {
						System.out.println("newMinY:" + newMin);
					}
					if (BattleState.debugEnabled) {
						System.out.println("minY:" + viewRowOffset);
					}
					int value;
					if (viewRowOffset > 0) {
						value = visibleRows[viewRowOffset - 1] + 1;
					} else {
						value = visibleRows[visibleRows.length - 1] + 1;
					}
					while (viewRowOffset != newMin) {
						if (BattleState.debugEnabled) {
							System.out.println("value:" + value);
						}
						for (int c = 0; c < visibleCols.length; c++) {
							drawBufferedTile(c, viewRowOffset, visibleCols[c], value);
						}
						visibleRows[viewRowOffset] = value++;
						viewRowOffset++;
						if (viewRowOffset >= visibleRows.length) {
							viewRowOffset -= visibleRows.length;
						}
						if (BattleState.debugEnabled) {
							System.out.println("minY:" + viewRowOffset);
						}
					}
					if (BattleState.debugEnabled) {
						System.out.println("down");
					}
					printBuffer();
				} else if (!refilled) {
					fillMapBuffer(startCol, startRow);
				}
			} else if (startRow < mapBufferY) {
				if (startRow + visibleRows.length - 1 >= visibleRows[viewRowOffset]) {
					int newMin = viewRowOffset - (visibleRows[viewRowOffset] - startRow) < 0
							? visibleRows.length + (viewRowOffset - (visibleRows[viewRowOffset] - startRow))
							: viewRowOffset - (visibleRows[viewRowOffset] - startRow);
					if (BattleState.debugEnabled) {
						System.out.println("newMinY:" + newMin);
					}
					if (BattleState.debugEnabled) {
						System.out.println("minY:" + viewRowOffset);
					}
					int value = visibleRows[viewRowOffset] - 1;
					while (viewRowOffset != newMin) {
						viewRowOffset--;
						if (viewRowOffset < 0) {
							viewRowOffset += visibleRows.length;
						}
						if (BattleState.debugEnabled) {
							System.out.println("value:" + value);
						}
						if (BattleState.debugEnabled) {
							System.out.println("minY:" + viewRowOffset);
						}
						for (int c = 0; c < visibleCols.length; c++) {
							drawBufferedTile(c, viewRowOffset, visibleCols[c], value);
						}
						visibleRows[viewRowOffset] = value--;
					}
					if (BattleState.debugEnabled) {
						System.out.println("up");
					}
					printBuffer();
				} else if (!refilled) {
					fillMapBuffer(startCol, startRow);
				}
			}
			mapBufferX = startCol;
			mapBufferY = startRow;
		}
		drawMapBuffer(startCol, startRow);
		byte[][] fog = BattleState.viewSide == 0 ? BattleState.whiteMoveMap : BattleState.blackMoveMap;
		// Visible cells with a non-zero move-map entry are repainted into the buffer every frame,
		// so those tiles show the current animation frame and craters.
		for (int row = startRow; row < startRow + rows && row < BattleState.mapRows; row++) {
			for (int col = startCol; col < startCol + cols && col < BattleState.mapColumns; col++) {
				if (fog != null && fog[row][col] != 0) {
					redrawTile(col, row);
				}
			}
		}
	}

	// draws the ring buffer in up to four pieces so that it lines up with the map
	private void drawMapBuffer(int col, int row) {
		// The slot at the current offset holds the first visible cell, so the buffer is drawn
		// shifted back by the offset, and another copy one buffer length further covers the
		// wrapped slots. For example, offset 2 at column 7 draws copies at columns 5 and 14, and
		// the second copy puts slots 0 and 1 at 14 and 15.
		if (viewColOffset == 0 && viewRowOffset == 0) {
			drawImage(this.mapBuffer, col * tileSize, row * tileSize, painter.TOP | painter.LEFT);
		} else if (viewColOffset != 0 && viewRowOffset != 0) {
			drawImage(this.mapBuffer, (col - viewColOffset) * tileSize, (row - viewRowOffset) * tileSize,
					painter.TOP | painter.LEFT);
			drawImage(this.mapBuffer, (col - viewColOffset + visibleCols.length) * tileSize,
					(row - viewRowOffset) * tileSize, painter.TOP | painter.LEFT);
			drawImage(this.mapBuffer, (col - viewColOffset) * tileSize,
					(row - viewRowOffset + visibleRows.length) * tileSize, painter.TOP | painter.LEFT);
			drawImage(this.mapBuffer, (col - viewColOffset + visibleCols.length) * tileSize,
					(row - viewRowOffset + visibleRows.length) * tileSize, painter.TOP | painter.LEFT);
		} else if (viewColOffset != 0 && viewRowOffset == 0) {
			drawImage(this.mapBuffer, (col - viewColOffset) * tileSize, row * tileSize, painter.TOP | painter.LEFT);
			drawImage(this.mapBuffer, (col - viewColOffset + visibleCols.length) * tileSize, row * tileSize,
					painter.TOP | painter.LEFT);
		} else if (viewColOffset == 0 && viewRowOffset != 0) {
			drawImage(this.mapBuffer, col * tileSize, (row - viewRowOffset) * tileSize, painter.TOP | painter.LEFT);
			drawImage(this.mapBuffer, col * tileSize, (row - viewRowOffset + visibleRows.length) * tileSize,
					painter.TOP | painter.LEFT);
		}
	}

	private void drawTile(int col, int row) {
		int y = row;
		int x = col;
		painter.setClip(x * tileSize, y * tileSize, tileSize, tileSize);
		// For side 0, types up to levelTable entry 3 are plain tiles with crater overlays. Types
		// above entry 4 up to entry 5 use a two-frame strip, and type equal to entry 4 a
		// three-frame strip, shifted by the current frame.
		if (BattleState.selectedSide == 0) {
			if (BattleState.mapTiles[y][x] <= MapData.levelTable[BattleState.selectedSide][3]) {
				drawImage(mapTiles[BattleState.mapTiles[y][x] - 1], x * tileSize, y * tileSize, painter.TOP | painter.LEFT);
				if (BattleState.craters[y][x] && BattleState.mapTiles[y][x] != MapData.levelTable[BattleState.selectedSide][5]
						&& BattleState.mapTiles[y][x] != MapData.levelTable[BattleState.selectedSide][3]) {
					drawImage(kengImage, x * tileSize, y * tileSize, painter.TOP | painter.LEFT);
				}
			} else if (BattleState.mapTiles[y][x] > MapData.levelTable[BattleState.selectedSide][4]
					&& BattleState.mapTiles[y][x] <= MapData.levelTable[BattleState.selectedSide][5]) {
				drawImage(mapTiles[BattleState.mapTiles[y][x] - 1], x * tileSize - tileAnimFrame * tileSize,
						y * tileSize, painter.TOP | painter.LEFT);
			} else if (BattleState.mapTiles[y][x] == MapData.levelTable[BattleState.selectedSide][4]) {
				drawImage(mapTiles[BattleState.mapTiles[y][x] - 1], x * tileSize - specialTileFrame * tileSize,
						y * tileSize, painter.TOP | painter.LEFT);
			}
		} else if (BattleState.selectedSide == 1 && BattleState.mapTiles[y][x] <= 36) {
			drawImage(mapTiles[BattleState.mapTiles[y][x] - 1], x * tileSize, y * tileSize, painter.TOP | painter.LEFT);
			if (BattleState.craters[y][x] && BattleState.mapTiles[y][x] != MapData.levelTable[BattleState.selectedSide][5]
					&& BattleState.mapTiles[y][x] != MapData.levelTable[BattleState.selectedSide][3]
					&& BattleState.mapTiles[y][x] != MapData.levelTable[BattleState.selectedSide][4]) {
				drawImage(kengImage, x * tileSize, y * tileSize, painter.TOP | painter.LEFT);
			}
		}
		// buildings are taller than a tile, so the row below is checked as well
		for (; y < BattleState.mapRows && y < row + 2; y++) {
			if (BattleState.mapTiles[y][x] == MapData.levelTable[BattleState.selectedSide][8]) {
				drawImage(mapTiles[0], x * tileSize, y * tileSize, painter.TOP | painter.LEFT);
				if (BattleState.craters[y][x] && BattleState.mapTiles[y][x] != MapData.levelTable[BattleState.selectedSide][5]
						&& BattleState.mapTiles[y][x] != MapData.levelTable[BattleState.selectedSide][3]) {
					drawImage(kengImage, x * tileSize, y * tileSize, painter.TOP | painter.LEFT);
				}
				int index = BattleState.viewSide == 0 ? 0 : 1;
				// A building image is centred across the tile and aligned to its bottom. For
				// example, a 35x45 image is drawn 5 px left of and 20 px above the tile corner.
				drawImage(centerImages[index], x * tileSize - (centerImages[0].getWidth() - tileSize) / 2,
						y * tileSize - (centerImages[0].getHeight() - tileSize), painter.TOP | painter.LEFT);
			} else if (BattleState.mapTiles[y][x] == MapData.levelTable[BattleState.selectedSide][9]) {
				drawImage(mapTiles[0], x * tileSize, y * tileSize, painter.TOP | painter.LEFT);
				if (BattleState.craters[y][x] && BattleState.mapTiles[y][x] != MapData.levelTable[BattleState.selectedSide][5]
						&& BattleState.mapTiles[y][x] != MapData.levelTable[BattleState.selectedSide][3]) {
					drawImage(kengImage, x * tileSize, y * tileSize, painter.TOP | painter.LEFT);
				}
				int index = BattleState.viewSide == 1 ? 0 : 1;
				drawImage(centerImages[index], x * tileSize - (centerImages[0].getWidth() - tileSize) / 2,
						y * tileSize - (centerImages[0].getHeight() - tileSize), painter.TOP | painter.LEFT);
			} else if (BattleState.mapTiles[y][x] == MapData.levelTable[BattleState.selectedSide][10]) {
				drawImage(mapTiles[0], x * tileSize, y * tileSize, painter.TOP | painter.LEFT);
				if (BattleState.craters[y][x] && BattleState.mapTiles[y][x] != MapData.levelTable[BattleState.selectedSide][5]
						&& BattleState.mapTiles[y][x] != MapData.levelTable[BattleState.selectedSide][3]) {
					drawImage(kengImage, x * tileSize, y * tileSize, painter.TOP | painter.LEFT);
				}
				int index = BattleState.viewSide == 0 ? 1 : 2;
				drawImage(cityImages[index], x * tileSize - (cityImages[index].getWidth() - tileSize) / 2,
						y * tileSize - (cityImages[index].getHeight() - tileSize), painter.TOP | painter.LEFT);
			} else if (BattleState.mapTiles[y][x] == MapData.levelTable[BattleState.selectedSide][11]) {
				drawImage(mapTiles[0], x * tileSize, y * tileSize, painter.TOP | painter.LEFT);
				if (BattleState.craters[y][x] && BattleState.mapTiles[y][x] != MapData.levelTable[BattleState.selectedSide][5]
						&& BattleState.mapTiles[y][x] != MapData.levelTable[BattleState.selectedSide][3]) {
					drawImage(kengImage, x * tileSize, y * tileSize, painter.TOP | painter.LEFT);
				}
				int index = BattleState.viewSide == 0 ? 2 : 1;
				drawImage(cityImages[index], x * tileSize - (cityImages[index].getWidth() - tileSize) / 2,
						y * tileSize - (cityImages[index].getHeight() - tileSize), painter.TOP | painter.LEFT);
			} else if (BattleState.mapTiles[y][x] == MapData.levelTable[BattleState.selectedSide][12]) {
				drawImage(mapTiles[0], x * tileSize, y * tileSize, painter.TOP | painter.LEFT);
				if (BattleState.craters[y][x] && BattleState.mapTiles[y][x] != MapData.levelTable[BattleState.selectedSide][5]
						&& BattleState.mapTiles[y][x] != MapData.levelTable[BattleState.selectedSide][3]) {
					drawImage(kengImage, x * tileSize, y * tileSize, painter.TOP | painter.LEFT);
				}
				int index = BattleState.viewSide == 0 ? 1 : 2;
				drawImage(factoryImages[index], x * tileSize - (factoryImages[index].getWidth() - tileSize) / 2,
						y * tileSize - (factoryImages[index].getHeight() - tileSize), painter.TOP | painter.LEFT);
				// Factory smoke is clipped to the current frame's box and shifted by the frame
				// index times the first frame's width. The tile clip is restored after it.
				if (smokeFrame < smokeOffsetX.length) {
					painter.setClip(x * tileSize + smokeOffsetX[smokeFrame], y * tileSize + smokeOffsetY[smokeFrame],
							smokeSpriteW[smokeFrame], smokeSpriteH[smokeFrame]);
					drawImage(factorySmokeImage, x * tileSize + smokeOffsetX[smokeFrame] - smokeFrame * smokeSpriteW[0],
							y * tileSize + smokeOffsetY[smokeFrame], painter.TOP | painter.LEFT);
					painter.setClip(x * tileSize, y * tileSize, tileSize, tileSize);
				}
			} else if (BattleState.mapTiles[y][x] == MapData.levelTable[BattleState.selectedSide][13]) {
				drawImage(mapTiles[0], x * tileSize, y * tileSize, painter.TOP | painter.LEFT);
				int index = BattleState.viewSide == 0 ? 2 : 1;
				drawImage(factoryImages[index], x * tileSize - (factoryImages[index].getWidth() - tileSize) / 2,
						y * tileSize - (factoryImages[index].getHeight() - tileSize), painter.TOP | painter.LEFT);
				if (smokeFrame < smokeOffsetX.length) {
					painter.setClip(x * tileSize + smokeOffsetX[smokeFrame], y * tileSize + smokeOffsetY[smokeFrame],
							smokeSpriteW[smokeFrame], smokeSpriteH[smokeFrame]);
					drawImage(factorySmokeImage, x * tileSize + smokeOffsetX[smokeFrame] - smokeFrame * smokeSpriteW[0],
							y * tileSize + smokeOffsetY[smokeFrame], painter.TOP | painter.LEFT);
					painter.setClip(x * tileSize, y * tileSize, tileSize, tileSize);
				}
			} else if (BattleState.mapTiles[y][x] == MapData.levelTable[BattleState.selectedSide][6]) {
				drawImage(mapTiles[0], x * tileSize, y * tileSize, painter.TOP | painter.LEFT);
				drawImage(cityImages[0], x * tileSize - (cityImages[0].getWidth() - tileSize) / 2,
						y * tileSize - (cityImages[0].getHeight() - tileSize), painter.TOP | painter.LEFT);
			} else if (BattleState.mapTiles[y][x] == MapData.levelTable[BattleState.selectedSide][7]) {
				drawImage(mapTiles[0], x * tileSize, y * tileSize, painter.TOP | painter.LEFT);
				if (BattleState.craters[y][x] && BattleState.mapTiles[y][x] != MapData.levelTable[BattleState.selectedSide][5]
						&& BattleState.mapTiles[y][x] != MapData.levelTable[BattleState.selectedSide][3]) {
					drawImage(kengImage, x * tileSize, y * tileSize, painter.TOP | painter.LEFT);
				}
				drawImage(factoryImages[0], x * tileSize - (factoryImages[0].getWidth() - tileSize) / 2,
						y * tileSize - (factoryImages[0].getHeight() - tileSize), painter.TOP | painter.LEFT);
			}
		}
	}

	private void drawSnow(Painter p) {
		p.setColorRGB(255, 255, 255);
		for (int k = 0; k < 10; k++) {
			// Each flake is a 4 px white disc.
			p.fillArc(snowX[k], snowY[k], 4, 4, 0, 360);
		}
	}

	private void drawMinimap(Painter p) {
		p.setClip(0, 0, RedWarCanvas.canvasWidth, RedWarCanvas.canvasHeight);
		p.setColorRGB(0, 0, 0);
		// The minimap has a 5 px black border with an outline. Each cell maps to 4 px, and each
		// unit is a 3x3 dot.
		p.fillRect(minimapX - 5, minimapY - 5, BattleState.mapImage.getWidth() + 10, BattleState.mapImage.getHeight() + 10);
		p.setColor(7827555);
		p.drawRect(minimapX - 5, minimapY - 5, BattleState.mapImage.getWidth() + 10, BattleState.mapImage.getHeight() + 10);
		drawImage(BattleState.mapImage, minimapX, minimapY, p.TOP | p.LEFT);
		String[] own;
		String[] enemy;
		if (BattleState.viewSide == 0) {
			own = BattleState.whiteUnitIds;
			enemy = BattleState.blackUnitIds;
		} else {
			own = BattleState.blackUnitIds;
			enemy = BattleState.whiteUnitIds;
		}
		for (int k = 0; k < own.length; k++) {
			Unit unit;
			if (!(unit = (Unit) BattleState.unitsByName.get(own[k])).dead) {
				p.setClip(minimapX + unit.getCellX() * 4, minimapY + unit.getCellY() * 4, 3, 3);
				drawImage(smallUnitImage, minimapX + unit.getCellX() * 4, minimapY + unit.getCellY() * 4, p.TOP | p.LEFT);
			}
		}
		for (int k = 0; k < enemy.length; k++) {
			Unit unit;
			// Enemy units appear only when visible. Drawing the image 3 px further left inside the
			// same 3x3 clip shows a different part of smallUnitImage from the own-unit dot.
			if (!(unit = (Unit) BattleState.unitsByName.get(enemy[k])).dead && unit.visible) {
				p.setClip(minimapX + unit.getCellX() * 4, minimapY + unit.getCellY() * 4, 3, 3);
				drawImage(smallUnitImage, minimapX + unit.getCellX() * 4 - 3, minimapY + unit.getCellY() * 4, p.TOP | p.LEFT);
			}
		}
		p.setClip(0, 0, RedWarCanvas.canvasWidth, RedWarCanvas.canvasHeight);
	}

	private void drawSmoke(Painter p) {
		int count = smokeList.size();
		for (int k = 0; k < count; k++) {
			PathStep smoke = (PathStep) smokeList.elementAt(k);
			// Each smoke effect uses a 25x45 window whose frame is moveLeft / 2 % 4. Over its
			// 40-tick life the four frames loop five times.
			p.setClip(smoke.cellX * tileSize - 1, smoke.cellY * tileSize - 26, 25, 45);
			drawImage(smokeImage, smoke.cellX * tileSize - 1 - smoke.moveLeft / 2 % 4 * 25, smoke.cellY * tileSize - 26,
					p.TOP | p.LEFT);
		}
	}

	private static void drawUnitBases(Painter p) {
		if (BattleState.blackUnitIds != null) {
			int length = BattleState.blackUnitIds.length;
			for (int k = 0; k < length; k++) {
				((Unit) BattleState.unitsByName.get(BattleState.blackUnitIds[k])).drawEffects(p);
			}
		}
		if (BattleState.whiteUnitIds != null) {
			int length = BattleState.whiteUnitIds.length;
			for (int k = 0; k < length; k++) {
				((Unit) BattleState.unitsByName.get(BattleState.whiteUnitIds[k])).drawEffects(p);
			}
		}
	}

	private static void drawUnits(Painter p) {
		if (BattleState.blackUnitIds != null) {
			int length = BattleState.blackUnitIds.length;
			for (int k = 0; k < length; k++) {
				((Unit) BattleState.unitsByName.get(BattleState.blackUnitIds[k])).draw(p);
			}
		}
		if (BattleState.whiteUnitIds != null) {
			int length = BattleState.whiteUnitIds.length;
			for (int k = 0; k < length; k++) {
				((Unit) BattleState.unitsByName.get(BattleState.whiteUnitIds[k])).draw(p);
			}
		}
	}

	private void drawUnitMenu(Painter p) {
		// Four filled rectangles, each inset 1 px, build the menu border before the separators,
		// corner pieces and highlight are drawn.
		for (int k = 0; k < 4; k++) {
			p.setColor(menuBorderColors[k]);
			p.fillRect(menuX + k, menuY + k, 169 - k * 2, 165 - k * 2);
		}
		p.setColor(3822939);
		p.fillRect(menuX + separatorX[1], menuY + separatorY[1], 169 - separatorX[1] * 2, 1);
		p.fillRect(menuX + separatorX[0], menuY + separatorY[0], 1, 165 - separatorY[0] * 2);
		drawImage(dingImage, menuX + 4, menuY + 4, p.TOP | p.LEFT);
		drawImage(dingImage, menuX + 4, menuY + 165 - 4, p.BOTTOM | p.LEFT);
		drawImage(dingImage, menuX + 169 - 4, menuY + 4, p.TOP | p.RIGHT);
		drawImage(dingImage, menuX + 169 - 4, menuY + 165 - 4, p.BOTTOM | p.RIGHT);
		p.setColor(5850147);
		p.fillRect(menuX + 11 - 4, menuY + 26 + selectedRow * 31 + 1, 157, 27);
		p.setColor(16694644);
		p.drawRect(menuX + 11 - 4, menuY + 26 + selectedRow * 31 + 1, 157, 27);
		// Up to four rows of 31 px are drawn, starting at scrollOffset. Each row has the unit's
		// portrait frame and four centred numbers.
		for (int row = 0; row < 4 && row + scrollOffset < menuCount; row++) {
			Unit unit = (Unit) BattleState.unitsByName.get(menuItems[row + scrollOffset]);
			int itemX = menuX + 11;
			int itemY = menuY + 26 + row * 31;
			drawImage(Unit.unitFrames[unit.unitType][1][0], itemX, itemY, p.TOP | p.LEFT);
			p.setColor(3097930);
			p.fillRect(itemX + 36, itemY + 27, 116, 1);
			for (int stat = 0; stat < 4; stat++) {
				// Stat columns, 30 px apart, show troops, ammo, attack and defence in that order.
				int value = stat == 0 ? unit.troops : stat == 1 ? unit.ammo : stat == 2 ? unit.attackPower : unit.defense;
				drawNumberCentered(p, mediumNumberImages[0], value, itemX + 46 + stat * 30, itemY + 11);
			}
		}
		if (!BattleState.paused) {
			// Half of the arrow image is shown above the list when rows are hidden above, and the
			// other half below it when rows are hidden below. Neither arrow appears in replay.
			if (scrollOffset > 0) {
				p.setClip(menuX + 11 + 3, menuY + 26 + arrowOffsetY[0], PrepareScreen.cursorYImage.getWidth(),
						PrepareScreen.cursorYImage.getHeight() / 2);
				drawImage(PrepareScreen.cursorYImage, menuX + 11 + 3, menuY + 26 + arrowOffsetY[0], p.TOP | p.LEFT);
			}
			if (4 + scrollOffset < menuCount) {
				p.setClip(menuX + 11 + 3, menuY + 26 + 93 + arrowOffsetY[1] + PrepareScreen.cursorYImage.getHeight() / 2,
						PrepareScreen.cursorYImage.getWidth(), PrepareScreen.cursorYImage.getHeight() / 2);
				drawImage(PrepareScreen.cursorYImage, menuX + 11 + 3, menuY + 26 + 93 + arrowOffsetY[1], p.TOP | p.LEFT);
			}
		}
		p.setClip(0, 0, RedWarCanvas.canvasWidth, RedWarCanvas.canvasHeight);
		drawImage(cursor.hpIcon, menuX + headerIconX[0], menuY + headerIconY[0], p.TOP | p.LEFT);
		drawImage(cursor.ammoIcon, menuX + headerIconX[1], menuY + headerIconY[1], p.TOP | p.LEFT);
		drawImage(cursor.attackIcon, menuX + headerIconX[2], menuY + headerIconY[2], p.TOP | p.LEFT);
		drawImage(cursor.defenceIcon, menuX + headerIconX[3], menuY + headerIconY[3], p.TOP | p.LEFT);
	}

	private void drawWinScreen(Painter p) {
		p.setClip(0, 0, RedWarCanvas.canvasWidth, RedWarCanvas.canvasHeight);
		for (int k = 0; k < tileOffsetX.length; k++) {
			drawImage(winBgImage, panelX + tileOffsetX[k], panelY + tileOffsetY[k], p.TOP | p.LEFT);
		}
		for (int k = 0; k < panelColors.length; k++) {
			p.setColor(panelColors[k]);
			p.drawRect(panelX + panelOffsetX[k], panelY + panelOffsetY[k], panelWidths[k], panelHeights[k]);
		}
		int titleX = panelX + 40;
		int titleY = panelY - 40;
		drawImage(winTitleFrameImage, titleX, titleY, p.TOP | p.LEFT);
		drawImage(winTitleImage, titleX + 39, titleY + 17, p.VCENTER | p.HCENTER);
		for (int k = 0; k < checkX.length; k++) {
			drawImage(winGouImage, titleX + checkX[k], titleY + checkY[k], p.TOP | p.LEFT);
		}
		for (int k = 0; k < holeX.length; k++) {
			drawImage(dankongImage, panelX + holeX[k], panelY + holeY[k], p.TOP | p.LEFT);
		}
		for (int k = 0; k < winDingXOffX.length; k++) {
			drawImage(winDingXImage, panelX + winDingXOffX[k], panelY + winDingXOffY[k], p.TOP | p.LEFT);
			drawImage(winDingYImage, panelX + winDingYOffX[k], panelY + winDingYOffY[k], p.TOP | p.LEFT);
		}
		int medalX = panelX + 6;
		int medalY = panelY + 9;
		drawImage(zhangBgImage, medalX, medalY, p.TOP | p.LEFT);
		drawImage(zhangImages[medalIndex], medalX + zhangOffsetX[medalIndex], medalY + zhangOffsetY[medalIndex],
				p.TOP | p.LEFT);
		for (int k = 0; k < statBoxColors.length; k++) {
			p.setColor(statBoxColors[k]);
			p.fillRect(panelX + statBoxX[k], panelY + statBoxY[k], statBoxW[k], statBoxH[k]);
		}
		int boxX = panelX + statBoxX[0];
		int boxY = panelY + statBoxY[0];
		for (int k = 0; k < lineColors.length; k++) {
			p.setColor(lineColors[k]);
			p.fillRect(boxX + lineX[k], boxY + lineY[k], lineW[k], lineH[k]);
		}
		for (int row = 0; row < statRowX.length; row++) {
			int rowX = panelX + statRowX[row];
			int rowY = panelY + statRowY[row];
			drawImage(contentImages[row], rowX, rowY, p.TOP | p.LEFT);
			drawImage(winNumberFrameImage, rowX + 49, rowY + 1, p.TOP | p.LEFT);
			int value = 0;
			if (row == 0) {
				value = elapsedSeconds;
			} else if (row == 1) {
				value = phaseCounter;
			} else if (row == 2) {
				value = score;
			}
			if (row == 0) {
				// elapsed time as hh:mm:ss
				int seconds = elapsedSeconds;
				for (int part = 0; part < 3; part++) {
					int digits;
					if (part == 0) {
						digits = seconds / 3600;
						seconds %= 3600;
					} else {
						if (part == 1) {
							digits = seconds / 60;
							seconds %= 60;
						} else {
							digits = seconds;
						}
						drawImage(maoHaoImage, rowX + 49 + colonOffsetX[part - 1], rowY + 1 + 3, p.TOP | p.LEFT);
					}
					drawNumberPadded(p, smallNumberImages[2], digits, rowX + 49 + timeColX[part], rowY + 1 + 2, 2);
				}
			} else {
				drawNumberCentered(p, smallNumberImages[2], value, rowX + 49 + 22, rowY + 1 + 6);
			}
		}
		int ammoX = panelX + 17;
		int ammoY = panelY + 71;
		drawImage(ammoImage, ammoX, ammoY, p.TOP | p.LEFT);
		// Digit fields are drawn for thousands, hundreds, tens and ones. A field is left out only
		// when wonAmmo is below that place value, so inner zeros stay: 1005 draws 1, 0, 0, 5 and
		// 47 draws 4, 7.
		int remaining = wonAmmo;
		if (remaining >= 1000 || wonAmmo >= 1000) {
			drawNumber(p, ammoNumberImage, remaining / 1000, ammoX + numberOffsetX[0], ammoY + numberOffsetY[0]);
		}
		int hundreds;
		if ((hundreds = remaining % 1000) >= 100 || wonAmmo >= 100) {
			drawNumber(p, ammoNumberImage, hundreds / 100, ammoX + numberOffsetX[1], ammoY + numberOffsetY[1]);
		}
		int tens;
		if ((tens = hundreds % 100) >= 10 || wonAmmo >= 10) {
			drawNumber(p, ammoNumberImage, tens / 10, ammoX + numberOffsetX[2], ammoY + numberOffsetY[2]);
		}
		int ones = tens % 10;
		drawNumber(p, ammoNumberImage, ones, ammoX + numberOffsetX[3], ammoY + numberOffsetY[3]);
		int levelX = panelX + 91;
		int levelY = panelY + 73;
		drawImage(winLevelFrameImage, levelX, levelY, p.TOP | p.LEFT);
		// The level badge shows this player's own level next to the won ammo.
		drawLevel(p, levelX + 4, levelY + 3, BattleState.myPlayer.level);
	}

	public final void run() {
		// Runs once on a worker thread. It loads resources, sets up the board, places the cursor
		// on the viewed side's headquarters and queues the intro, then sets battleRunning so
		// update() and paint() begin.
		RedWarCanvas.beginIO();
		tileAnimFrame = 0;
		tileAnimTick = 0;
		RedWarCanvas.setStatusText(BattleState.messages[69]);
		loadResources();
		RedWarCanvas.setStatusText(BattleState.messages[70]);
		BattleState.setupBoard(this, BattleState.bornPoint);
		RedWarCanvas.setStatusText("\u6b63\u5728\u66f4\u65b0\u5175\u79cd\u53ef\u89c1\u6027");
		Unit.updateVisibility();
		RedWarCanvas.setStatusText("\u6b63\u5728\u8bbe\u7f6e\u5149\u6807\u5750\u6807");
		// The cursor's screen position is the centre of the map view, and updateView scrolls the
		// map around it.
		cursorX = (screenW - tileSize) / 2;
		cursorY = (screenH - tileSize) / 2;
		if (BattleState.viewSide == 0) {
			MapCursorView.cursorX = BattleState.ownHqX;
			MapCursorView.cursorY = BattleState.ownHqY;
		} else {
			MapCursorView.cursorX = BattleState.enemyHqX;
			MapCursorView.cursorY = BattleState.enemyHqY;
		}
		cursor.updateSelection();
		// Snow exists only for side 1: ten flakes with random starting positions and velocities.
		if (BattleState.selectedSide == 1) {
			random = new Random();
			snowX = new int[10];
			snowY = new int[10];
			snowVX = new int[10];
			snowVY = new int[10];
			for (int k = 0; k < 10; k++) {
				respawnSnowflake(k);
				snowVX[k] = (random.nextInt() >> 1) % 10 + 3;
				snowVY[k] = (random.nextInt() >> 1) % 3 + 5;
			}
			snowTick = 0;
		}
		RedWarCanvas.setStatusText(BattleState.messages[71]);
		control.addIntro();
		RedWarCanvas.unlockInput();
		RedWarCanvas.finishIO();
		battleRunning = true;
	}

	private void sendPeaceReply(String answer) {
		if (BattleState.debugEnabled) {
			System.out.println("\u53d1\u9001\u6c42\u548c\u53cd\u9988");
		}
		// Sends accept or refuse for the opponent's peace request. The dialog timeout sends a
		// refusal.
		MobilePacket packet = comm.newPacket();
		packet.putString("\u6d88\u606f\u7c7b\u578b", "\u6c42\u548c\u53cd\u9988");
		packet.putString("\u6c42\u548c\u53cd\u9988", answer);
		packet.send();
	}

	public final void sendPeaceRequest() {
		if (BattleState.debugEnabled) {
			System.out.println("\u53d1\u9001\u8bf7\u6c42\u6c42\u548c");
		}
		MobilePacket packet = comm.newPacket();
		packet.putString("\u6d88\u606f\u7c7b\u578b", "\u6c42\u548c\u8bf7\u6c42");
		// The requester is the side whose turn it is. The count is cleared when this player's turn
		// starts again.
		GameRecord requester = BattleState.whiteTurn ? BattleState.whiteTeam : BattleState.blackTeam;
		packet.putString("\u8bf7\u6c42\u8005\u540d\u5b57", requester.title);
		packet.send();
		peaceRequested = true;
		drawRequestCount++;
	}

	private void surrender() {
		// The surrender packet is sent only once and is also added to pendingMessages, so a saved
		// replay includes it.
		if (!surrenderSent) {
			MobilePacket packet = comm.newPacket();
			packet.putString("\u6d88\u606f\u7c7b\u578b", "\u6295\u964d");
			packet.send();
			pendingMessages.addElement(packet);
			surrenderSent = true;
		}
	}

	private void sendQuickChat(int index) {
		MobilePacket packet = comm.newPacket();
		packet.putString("\u6d88\u606f\u7c7b\u578b", "\u5feb\u901f\u804a\u5929");
		// index must be within RedWarCanvas.quickChats. keyPressed passes 0..6 for keys 1..7.
		packet.putString("\u804a\u5929\u5185\u5bb9", RedWarCanvas.quickChats[index]);
		packet.send();
	}

	public final void startShake() {
		// A shake already running is not restarted.
		if (!shaking) {
			shaking = true;
			shakeTick = 0;
			shakeStep = 0;
		}
	}

	public final void switchView() {
		// Replay-only view change. It flips the viewed side, moves the cursor to that side's
		// headquarters, and sets myTurn from whiteTurn so it matches the viewed side. Visibility
		// and the map buffer are then redrawn, because fog depends on the viewed side.
		if (!control.playing) {
			viewHintTicks = 0;
			if (BattleState.viewSide == 0) {
				BattleState.viewSide = 1;
				MapCursorView.cursorX = BattleState.enemyHqX;
				MapCursorView.cursorY = BattleState.enemyHqY;
				cursor.updateSelection();
				BattleState.myTurn = !BattleState.whiteTurn;
			} else {
				BattleState.viewSide = 0;
				MapCursorView.cursorX = BattleState.ownHqX;
				MapCursorView.cursorY = BattleState.ownHqY;
				cursor.updateSelection();
				BattleState.myTurn = BattleState.whiteTurn;
			}
			Unit.updateVisibility();
			if (menuActive) {
				closeMenu();
			}
			if (minimapOpening) {
				hideMinimap();
			}
			redrawMapBuffer();
		}
	}

	public final void changeTurn() {
		if (BattleState.debugEnabled) {
			System.out.println("\u56de\u5408\u5207\u6362");
		}
		quickChatSent = false;
		// Ends the turn. It closes the dialog, updates myTurn, the cursor and sounds, adds the
		// turn's seconds to elapsedSeconds, flips whiteTurn and starts the curtain, whose full
		// opening applies income and repairs.
		closeDialog();
		if (!RedWarCanvas.standalone) {
			resetMinimap();
		}
		// Live play sets the cursor mode and position for the side now moving. Replay only flips
		// myTurn.
		if (!BattleState.paused) {
			if (BattleState.myTurn) {
				BattleState.myTurn = false;
				if (BattleState.soundOn) {
					try {
						SoundPlayer.MidiPlayer.stop();
						SoundPlayer.MidiPlayer.play(0, "/sound/di.mid");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (waitOnTurnEnd) {
					if (BattleState.debugEnabled) {
						System.out.println("wait");
					}
					cursor.setModeOpenMenu();
				} else {
					cursor.setModeIdle();
				}
			} else {
				BattleState.myTurn = true;
				drawRequestCount = 0;
				if (BattleState.soundOn) {
					try {
						SoundPlayer.MidiPlayer.stop();
						SoundPlayer.MidiPlayer.play(0, "/sound/wo.mid");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				cursor.setModeIdle();
				// On this player's turn the cursor returns to the last unit used, or to the viewed
				// side's headquarters when none is remembered.
				if (lastUnitId != null) {
					Unit unit;
					if ((unit = (Unit) BattleState.unitsByName.get(lastUnitId)) != null) {
						MapCursorView.cursorX = unit.getCellX();
						MapCursorView.cursorY = unit.getCellY();
						cursor.updateSelection();
					}
				} else {
					if (BattleState.viewSide == 0) {
						MapCursorView.cursorX = BattleState.ownHqX;
						MapCursorView.cursorY = BattleState.ownHqY;
					} else {
						MapCursorView.cursorX = BattleState.enemyHqX;
						MapCursorView.cursorY = BattleState.enemyHqY;
					}
					cursor.updateSelection();
				}
			}
		} else {
			BattleState.myTurn = !BattleState.myTurn;
		}
		elapsedSeconds += turnSeconds;
		turnSeconds = 0;
		turnTick = 0;
		BattleState.whiteTurn = !BattleState.whiteTurn;
		curtainActive = true;
		curtainClosing = true;
		curtainY = 0;
		curtainSpeed = RedWarCanvas.canvasHeight / 4;
		curtainTick = 0;
		curtainPhase = 0;
		closeMenu();
		BattleState.refreshUnits();
	}

	private void saveWithName(boolean overwrite) {
		if (BattleState.debugEnabled) {
			System.out.println(" to save ^^");
		}
		saveName = nameField.getString();
		if (BattleState.debugEnabled) {
			System.out.println(" \u7528\u6237\u8f93\u5165 " + saveName);
		}
		boolean exists = false;
		// The name is checked against the index loaded by openSaveForm. An existing name needs the
		// overwrite confirmation unless overwrite is already true.
		if (savedRecord != null) {
			exists = savedRecord.indexOf(saveName) >= 0;
		}
		if (exists) {
			if (overwrite) {
				// A failed write shows the timed failure message in state 20. Any key or the
				// timeout then leaves the battle.
				if (!saveRecord(saveName)) {
					showTimedDialog(BattleState.messages[65], null, null);
					gameState = 20;
					RedWarCanvas.showCanvas();
					return;
				}
				RedWarCanvas.showCanvas();
				pendingExit = true;
			} else {
				// Saving under an existing name without consent queues a notice instead. The form
				// closes without writing.
				control.addOverwriteNotice();
				RedWarCanvas.showCanvas();
			}
			return;
		}
		if (saveRecord(saveName)) {
			RedWarCanvas.showCanvas();
			pendingExit = true;
			return;
		}
		showTimedDialog(BattleState.messages[65], null, null);
		gameState = 20;
		RedWarCanvas.showCanvas();
	}

	public final void askOverwrite() {
		// Every yes/no prompt orders its buttons so the declining label sits on the soft key that
		// back maps to.
		if (Key.Codes.back == Key.Codes.rightSoft) {
			showTimedDialog(saveName + BattleState.messages[66], BattleState.messages[67], BattleState.messages[35]);
		} else {
			showTimedDialog(saveName + BattleState.messages[66], BattleState.messages[35], BattleState.messages[67]);
		}
		gameState = 16;
	}

	public final void askSave() {
		if (Key.Codes.back == Key.Codes.rightSoft) {
			showTimedDialog("\u662f\u5426\u4fdd\u5b58?", "\u4fdd\u5b58", "\u653e\u5f03");
		} else {
			showTimedDialog("\u662f\u5426\u4fdd\u5b58?", "\u653e\u5f03", "\u4fdd\u5b58");
		}
		gameState = 15;
	}

	public final void askAmmoConfig() {
		String text = "\u662f\u5426\u8981\u8c03\u914d" + MapData.ammoPerCoin
				+ "\u4e2a\u5f39\u836f\u4e0a\u6218\u573a(\u9700\u8981\u652f\u4ed8" + BattleState.ammoFee
				+ "\u4e2a\u5f39\u836f\u4f5c\u4e3a\u8fd0\u8d39)";
		// Unlike most prompts, this ammo question has no countdown, so it waits for an answer.
		if (Key.Codes.back == Key.Codes.leftSoft) {
			showDialog(text, "\u5426", "\u662f");
		} else {
			showDialog(text, "\u662f", "\u5426");
		}
		gameState = 7;
	}

	public final void showAmmoFeedback(String reason) {
		gameState = 18;
		if (Key.Codes.back == Key.Codes.leftSoft) {
			showTimedDialog(reason, BattleState.messages[28], null);
		} else {
			showTimedDialog(reason, null, BattleState.messages[28]);
		}
	}

	public final void showChatMessage(String text) {
		// The text is added to the chat log. When no unread flag was set before, the flag is
		// cleared afterwards, so a message shown in this dialog is not flagged as unread.
		if (RedWarCanvas.hasUnreadChat) {
			RedWarCanvas.addChatMessage(text);
		} else {
			RedWarCanvas.addChatMessage(text);
			RedWarCanvas.hasUnreadChat = false;
		}
		if (Key.Codes.back == Key.Codes.leftSoft) {
			showTimedDialog(BattleState.opponent.title + ":$" + text, BattleState.messages[28], null);
		} else {
			showTimedDialog(BattleState.opponent.title + ":$" + text, null, BattleState.messages[28]);
		}
		gameState = 13;
	}

	public final void showDrawResult(String reason) {
		gameState = 2;
		if (Key.Codes.back == Key.Codes.leftSoft) {
			// Live play shows a timed draw message with the reason. Replay names the requester and
			// the replier, with no countdown in standalone mode.
			if (!BattleState.paused) {
				showTimedDialog(BattleState.messages[58] + "$" + BattleState.messages[96] + "$" + reason, BattleState.messages[28],
						null);
			} else {
				if (RedWarCanvas.standalone) {
					showDialog(requesterName + BattleState.messages[54] + replierName + BattleState.messages[57],
							BattleState.messages[28], null);
					return;
				}
				showTimedDialog(requesterName + BattleState.messages[54] + replierName + BattleState.messages[57],
						BattleState.messages[28], null);
			}
		} else {
			if (!BattleState.paused) {
				showTimedDialog(BattleState.messages[58] + "$" + BattleState.messages[96] + "$" + reason, null,
						BattleState.messages[28]);
				return;
			}
			if (!RedWarCanvas.standalone) {
				showTimedDialog(requesterName + BattleState.messages[54] + replierName + BattleState.messages[57], null,
						BattleState.messages[28]);
				return;
			}
			showDialog(requesterName + BattleState.messages[54] + replierName + BattleState.messages[57], null,
					BattleState.messages[28]);
		}
	}

	public final void showPeaceRequest() {
		// State 5 makes confirm accept and back refuse, and the timeout sends a refusal.
		gameState = 5;
		if (Key.Codes.back == Key.Codes.leftSoft) {
			showTimedDialog(BattleState.messages[55], BattleState.messages[31], BattleState.messages[30]);
		} else {
			showTimedDialog(BattleState.messages[55], BattleState.messages[30], BattleState.messages[31]);
		}
	}

	public final void showPeaceReply(String answer) {
		gameState = 6;
		if (Key.Codes.back == Key.Codes.leftSoft) {
			showTimedDialog(BattleState.messages[59] + answer + BattleState.messages[56], BattleState.messages[28], null);
		} else {
			showTimedDialog(BattleState.messages[59] + answer + BattleState.messages[56], null, BattleState.messages[28]);
		}
		// The reply ends the pending request, so another request or a surrender choice is possible
		// again.
		peaceRequested = false;
	}

	public final void askSurrender() {
		if (Key.Codes.back == Key.Codes.leftSoft) {
			// While a peace request is pending, only a one-button notice is shown. The state is
			// still 12.
			if (peaceRequested) {
				showDialog(BattleState.messages[93], BattleState.messages[33], null);
			} else {
				showDialog(BattleState.messages[91], BattleState.messages[33], BattleState.messages[32]);
			}
		} else {
			if (peaceRequested) {
				showDialog(BattleState.messages[93], null, BattleState.messages[33]);
			} else {
				showDialog(BattleState.messages[91], BattleState.messages[32], BattleState.messages[33]);
			}
		}
		gameState = 12;
	}

	public final void showForcedExit(String reason) {
		gameState = 8;
		if (Key.Codes.back == Key.Codes.leftSoft) {
			showTimedDialog(BattleState.messages[47] + reason, BattleState.messages[3], null);
		} else {
			showTimedDialog(BattleState.messages[47] + reason, null, BattleState.messages[3]);
		}
	}

	public final void showLose(String ammo, String text, String points) {
		gameState = 1;
		lostAmmo = Integer.parseInt(ammo);
		score = Integer.parseInt(points);
		// Centres the 162 px wide panel and places it 37 px below centre for a 156 px height. For
		// example, a 176x208 canvas gives panelX 7 and panelY 63.
		panelX = (RedWarCanvas.canvasWidth - 162) / 2;
		panelY = (RedWarCanvas.canvasHeight - 156) / 2 + 37;
		if (Key.Codes.back == Key.Codes.leftSoft) {
			// Online, the result dialog counts down. Standalone replay waits for a key.
			if (!RedWarCanvas.standalone) {
				showTimedDialog(text, BattleState.messages[28], null);
			} else {
				showDialog(text, BattleState.messages[28], null);
			}
		} else if (!RedWarCanvas.standalone) {
			showTimedDialog(text, null, BattleState.messages[28]);
		} else {
			showDialog(text, null, BattleState.messages[28]);
		}
		if (BattleState.soundOn) {
			try {
				SoundPlayer.MidiPlayer.play(1, "/sound/lost.mid");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final void askAddFriend() {
		if (Key.Codes.back == Key.Codes.leftSoft) {
			if (!friendAdded) {
				showDialog(BattleState.messages[36] + BattleState.opponent.title + BattleState.messages[37], BattleState.messages[33],
						BattleState.messages[32]);
			} else {
				showDialog(BattleState.opponent.title + BattleState.messages[92], BattleState.messages[33], null);
			}
		} else {
			if (!friendAdded) {
				showDialog(BattleState.messages[36] + BattleState.opponent.title + BattleState.messages[37], BattleState.messages[32],
						BattleState.messages[33]);
			} else {
				showDialog(BattleState.opponent.title + BattleState.messages[92], null, BattleState.messages[33]);
			}
		}
		gameState = 10;
	}

	private void showFriendAdded() {
		if (Key.Codes.back == Key.Codes.leftSoft) {
			showDialog("\u6dfb\u52a0\u597d\u53cb\u6210\u529f", "\u8fd4\u56de", null);
		} else {
			showDialog("\u6dfb\u52a0\u597d\u53cb\u6210\u529f", null, "\u8fd4\u56de");
		}
		gameState = 19;
	}

	private void showDisconnected() {
		// connState is set to 0 before showDialog, so the dialog already open is saved and can be
		// restored when the reconnect flow finishes.
		connState = 0;
		if (Key.Codes.back == Key.Codes.rightSoft) {
			showDialog("\u7f51\u7edc\u65ad\u8fde\uff0c\u662f\u5426\u8981\u91cd\u8fde\uff1f", "\u662f", "\u5426");
		} else {
			showDialog("\u7f51\u7edc\u65ad\u8fde\uff0c\u662f\u5426\u8981\u91cd\u8fde\uff1f", "\u5426", "\u662f");
		}
	}

	public final void showQuickChatMenu() {
		// Lists the phrases as "1:text$", "2:text$" and so on, followed by the closing hint. After
		// a phrase has been sent this turn, a notice is shown instead.
		if (!quickChatSent) {
			StringBuffer buffer = new StringBuffer();
			String[] chats = RedWarCanvas.quickChats;
			for (int k = 0; k < chats.length; k++) {
				buffer.append((k + 1) + ":");
				buffer.append(chats[k]);
				buffer.append("$");
			}
			buffer.append(BattleState.messages[62]);
			showDialog(buffer.toString(), null, null);
		} else if (Key.Codes.back == Key.Codes.rightSoft) {
			showDialog(BattleState.messages[63], null, BattleState.messages[28]);
		} else {
			showDialog(BattleState.messages[63], BattleState.messages[28], null);
		}
		gameState = 4;
	}

	private void askEndTurn() {
		// Confirm queues the round switch and back closes the dialog.
		gameState = 17;
		if (Key.Codes.back == Key.Codes.rightSoft) {
			showDialog(BattleState.messages[90], BattleState.messages[32], BattleState.messages[33]);
		} else {
			showDialog(BattleState.messages[90], BattleState.messages[33], BattleState.messages[32]);
		}
	}

	public final void showError(String text) {
		showTimedDialog(text, null, null);
		gameState = 11;
	}

	public final void showTurnInfo() {
		gameState = 9;
		if (BattleState.soundOn) {
			try {
				if (BattleState.myTurn) {
					SoundPlayer.MidiPlayer.play(0, "/sound/wo.mid");
				} else {
					SoundPlayer.MidiPlayer.play(0, "/sound/di.mid");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String side;
		// The side label tells whether the side whose turn it is matches the viewed side.
		if (BattleState.whiteTurn && BattleState.viewSide == 0 || !BattleState.whiteTurn && BattleState.viewSide == 1) {
			side = BattleState.messages[48];
		} else {
			side = BattleState.messages[49];
		}
		StringBuffer buffer;
		GameRecord last;
		// Live play shows this player's and the opponent's ammo on the field. Replay shows both
		// titles with their ammo.
		if (!BattleState.paused) {
			buffer = new StringBuffer().append(BattleState.messages[52]).append(BattleState.myPlayer.ammoOnField)
					.append(BattleState.messages[53]);
			last = BattleState.opponent;
		} else {
			buffer = new StringBuffer().append(BattleState.messages[50]).append(BattleState.whiteTeam.title)
					.append(BattleState.messages[51]).append(BattleState.whiteTeam.ammoOnField).append("$")
					.append(BattleState.blackTeam.title).append(BattleState.messages[51]);
			last = BattleState.blackTeam;
		}
		showTimedDialog(buffer.append(last.ammoOnField).append("$").append(side).toString(), null, null);
	}

	public final void showWin(String ammo, String text, String points) {
		gameState = 0;
		// Won ammo and score come from the packet's strings and feed the win panel. The panel uses
		// the same position as the lose panel.
		wonAmmo = Integer.parseInt(ammo);
		score = Integer.parseInt(points);
		panelX = (RedWarCanvas.canvasWidth - 162) / 2;
		panelY = (RedWarCanvas.canvasHeight - 156) / 2 + 37;
		if (Key.Codes.back == Key.Codes.leftSoft) {
			if (!RedWarCanvas.standalone) {
				showTimedDialog(text, BattleState.messages[28], null);
			} else {
				showDialog(text, BattleState.messages[28], null);
			}
		} else if (!RedWarCanvas.standalone) {
			showTimedDialog(text, null, BattleState.messages[28]);
		} else {
			showDialog(text, null, BattleState.messages[28]);
		}
		if (BattleState.soundOn) {
			try {
				SoundPlayer.MidiPlayer.play(1, "/sound/vectory.mid");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// keeps the cursor centred while clamping the view to the map edges
	private void updateView() {
		if (screenW < mapWidthPx) {
			int offset;
			// For example, a screen 176 px wide, a map 500 px wide and the cursor centred at 75
			// with the cursor pixel at 300 give offset -225. That is inside [-324, 0], so viewX is
			// -225.
			if ((offset = cursorX - MapCursorView.cursorPixelX) <= 0 && offset >= screenW - mapWidthPx) {
				viewX = offset;
			} else if (offset > 0) {
				viewX = 0;
			} else if (offset < screenW - mapWidthPx) {
				viewX = screenW - mapWidthPx;
			}
		} else {
			viewX = (screenW - mapWidthPx) / 2;
		}
		if (screenH < mapHeightPx) {
			int offset;
			if ((offset = cursorY - MapCursorView.cursorPixelY) <= 0 && offset >= screenH - mapHeightPx) {
				viewY = offset;
			} else if (offset > 0) {
				viewY = 0;
			} else {
				// When the offset is below the lowest allowed value, viewY is pinned so the map's
				// bottom edge meets the bottom of the view.
				if (offset >= screenH - BattleState.mapRows * tileSize) {
					return;
				}
				viewY = screenH - mapHeightPx;
			}
			return;
		}
		// A map shorter than the view is centred vertically.
		viewY = (screenH - mapHeightPx) / 2;
	}

	public final void redrawTile(int col, int row) {
		if (mapBuffer != null) {
			int slotCol = -1;
			int slotRow = -1;
			// Finds the buffer slots currently holding this column and row. A cell not in the
			// buffer is skipped, and it will be drawn when it scrolls in.
			for (int k = 0; k < visibleCols.length; k++) {
				if (visibleCols[k] == col) {
					slotCol = k;
					break;
				}
			}
			for (int k = 0; k < visibleRows.length; k++) {
				if (visibleRows[k] == row) {
					slotRow = k;
					break;
				}
			}
			if (slotCol != -1 && slotRow != -1) {
				drawBufferedTile(slotCol, slotRow, col, row);
			}
		}
	}

	// the last dialog line shows the remaining seconds of a timed dialog
	private void updateCountdownLine() {
		if (dialogButtonA != null && this.dialogButtonB != null) {
			String button = Key.Codes.back == Key.Codes.rightSoft ? this.dialogButtonB : dialogButtonA;
			// The count falls from 6 to 1. For example, a counter of 0 gives 100*50/1000 + 1 = 6
			// and 99 gives 1. With two buttons, the label on the back key's side is named as the
			// default.
			this.dialogLines[this.dialogLines.length - 1] = ((100 - timeLimitCounter) * 50 / 1000 + 1)
					+ BattleState.messages[94] + button;
			return;
		}
		this.dialogLines[this.dialogLines.length - 1] = ((100 - timeLimitCounter) * 50 / 1000 + 1) + BattleState.messages[95];
	}
}

/*
 * Runs the platform lobby UI on a full-screen GameCanvas. start() launches a game thread that
 * loops in run(); each frame it advances the current screen's timers and animations, drains queued
 * key events through processKeys, repaints through render, flushes, then sleeps out the rest of a
 * 100 ms frame. The screen field holds a numeric screen id, and switch statements on it pick the
 * key handlers, the painter and the per-frame logic. Most show* methods start a fade transition,
 * release cached images, load what the new screen needs and set the soft key labels. List and text
 * screens share one scrolling model (items, itemCount, cursor, scroll, visibleRows), one popup
 * menu and one dialog, all drawn in a 176x204 game area that is translated to the screen center.
 */
package com.si.mng.framework.ui;

import com.si.mng.framework.MNGMIDlet;
import com.si.mng.lobby.MNGNews;
import com.si.mng.systemservices.rcforgmae.MNGPassport;

import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public class PlatformCanvas extends GameCanvas implements Worker, Runnable {

	/**
	 * Download address that is spliced into VERSION_EXPIRED and into the about text.
	 */
	private static String wapUrl = "http://wap.example/forward.jsp?from=gamecszl&bid=59";

	/**
	 * Web address shown only in the about text.
	 */
	private static String webUrl = "web.example/cszl";

	/**
	 * Public notice for an outdated client, with wapUrl spliced in as the place to get a new
	 * build.
	 */
	public static final String VERSION_EXPIRED = "你的客户端版本已过期，请访问" + wapUrl
			+ "下载新版本。";

	/**
	 * Number of server rows on one page of the server list; each page starts at a multiple of it.
	 */
	private int serversPerPage;

	/**
	 * Main-menu label slot: indices 0 and 1 give its position, 2 the x step per menu index, 4 and
	 * 5 the clip size, and 5 is also the row height inside font3.png.
	 */
	private final int[] menuLabelRect;

	/**
	 * Two filled bars, each as {color, x, y, width, height}.
	 */
	public final int[][] lightBars;

	public final int[][] darkBars;

	/**
	 * Server-row mark pieces as {x, y, source x, -, width, height}, relative to a row;
	 * paintServerList draws only entry 0.
	 */
	public final int[][] serverMarkRects;

	/**
	 * Round-box rectangles for the server rows as {color, x, y, width, height}; paintServerFrames
	 * adds 39 * row to y.
	 */
	public final int[] rowBottomNormal;

	public final int[] rowTopNormal;

	public final int[] rowBottomSelected;

	public final int[] rowTopSelected;

	/**
	 * Position of the server index digits within a row, with the size of one digit cell at indices
	 * 4 and 5.
	 */
	public final int[] numIcon1Rect;

	/**
	 * Six layered filled bands {color, x, y, width, height} that shade the selected server row;
	 * rowBandsNormal shades the other rows.
	 */
	public final int[][] rowBandsSelected;

	public final int[][] rowBandsNormal;

	public final int[] serverLogoRect;

	public final int[] serverCursorRect;

	/**
	 * Clip rectangle {x, y, width, height} for a server name, shifted down by 39 per row.
	 */
	public final int[] serverNameRect;

	public final int[] numIcon2Rect;

	public final int[] serverLabelRect;

	private String aboutText;

	/**
	 * Popup options for a friend row, in popupCursor order: view, message, delete, track. Without
	 * the room module the constructor relabels the last one to go back, and it then only closes
	 * the popup.
	 */
	private String[] friendMenu;

	/**
	 * Frame counter shared by screens. On the splash it counts up to 2 * splashTicks, on the login
	 * menu it cycles 0..3 to animate the arrows, and on the loading screen it cycles 0..5 so that
	 * animFrame / 2 indexes dots.
	 */
	private int animFrame;

	/**
	 * Server entries from setServers; rows read name and count, and selection reads address and
	 * port.
	 */
	private com.si.mng.frontend.UserInfo[] servers;

	/**
	 * Screen id recorded by the show methods that set it; error ids 100-102, info 41 and the
	 * message screen use it to go back.
	 */
	public int previousScreen;

	/**
	 * Absolute index of the first server shown on the current page.
	 */
	private int serverPageStart;

	private Image bgImage;

	/**
	 * Sprite wrapper around bgImage; it is rebuilt whenever bgImage is loaded, because
	 * releaseImages drops it.
	 */
	private Sprite bgSprite;

	private Image indexDigitsImage;

	/**
	 * Spacing in pixels of the transition grid; one black square grows in every cell.
	 */
	private int transitionCell;

	/**
	 * Side length of each transition square. It changes by 5 per frame, so 0 to 20 takes four
	 * steps.
	 */
	private int transitionSize;

	/**
	 * Number of 10 px tiles along the popup's left, right, top and bottom edges.
	 */
	private final int[] popupEdgeCounts;

	private final int bottomEdgeCount;

	/**
	 * Reused buffer that paintList copies each detail line into before drawing it.
	 */
	private StringBuffer buffer;

	/**
	 * X positions of the left and right soft key buttons.
	 */
	private final int[] softKeyX;

	/**
	 * Communicator for friend, news, delete, track and enter-game requests; the constructor waits
	 * until it is non-null.
	 */
	private com.si.mng.communication.mobile.MobileCommunicator lobbyRequester = null;

	private String messageText;

	/**
	 * Latest input form. Each showInputBox and showReplyForm call replaces it, and returnToForm
	 * shows it again.
	 */
	private AccountForm form;

	/**
	 * Absolute friend index of the open friend-info page; the reply form uses it.
	 */
	private int friendIndex;

	/**
	 * Dialog geometry, all computed by setDialogText from the wrapped line count.
	 */
	private int dialogHeight;

	private int dialogX;

	private int dialogY;

	private String[] dialogLines;

	private int dialogLineCount;

	private int dialogTextX;

	private int dialogTextY;

	/**
	 * Server count taken from servers.length when showServerList runs; paging limits use it.
	 */
	private int serverCount;

	private long frameEnd;

	/**
	 * error.png, reloaded by showError and showInfo and drawn on screens 14 and 15.
	 */
	private Image errorImage;

	private int errorImageX;

	private int errorImageY;

	private int errorId;

	private String errorText;

	/**
	 * When set, run() calls midlet.exit() after its loop ends; it is always paired with running =
	 * false.
	 */
	public boolean exitRequested;

	/**
	 * True until the first render call clears the screen and translates graphics, which must
	 * happen only once.
	 */
	boolean firstPaint;

	/**
	 * Set when a friend-tracking request has been sent.
	 */
	public boolean tracking;

	private Image loginMenuImage;

	private Image menuLabelImage;

	private Image softKeyImage;

	private Image lightFrameImage;

	/**
	 * Heights of the two corner pieces; the second index of the corner tables picks one.
	 */
	private final int[] cornerHeights;

	/**
	 * 0 paints items as a list of boxed rows, 1 as one scrolling text page; it also selects the
	 * row of boxY and boxHeights.
	 */
	private int textMode;

	/**
	 * Positions and source offsets of four decorative corner pieces, indexed [side][piece], drawn
	 * by the login and main menus.
	 */
	private final int[][] cornerX;

	private final int[][] cornerY;

	private Image darkFrameImage;

	private final int[] cornerWidths;

	private final int[][] cornerSrcX;

	private final int[][] cornerSrcY;

	private String[] friendNames;

	private String[] friendStates;

	/**
	 * Friends currently listed; null means the screen shows a no-friends text page.
	 */
	public MNGPassport[] friends;

	/**
	 * Off-screen Graphics of this canvas, translated once by (x, y) so all painting uses game-area
	 * coordinates.
	 */
	private Graphics graphics;

	/**
	 * Fixed size of the game area that all layout tables assume.
	 */
	public static int gameHeight = 204;

	public static int gameWidth = 176;

	/**
	 * Left offset of the centered game area, never negative; for example a 240 px wide screen
	 * gives (240 - 176) / 2 = 32.
	 */
	int x;

	int y;

	/**
	 * When set, run() calls MNGMIDlet.getUpdate() after its loop ends.
	 */
	public boolean updateRequested;

	private Image headImage;

	/**
	 * Help pages in the order of helpMenu; the selected help-menu index picks one.
	 */
	private String[] helpTexts;

	public String[] helpMenu;

	/**
	 * True while the transition squares are growing; run() skips screen logic in this phase.
	 */
	private boolean fading;

	private boolean dialogShown;

	public boolean popupShown;

	/**
	 * Set by the notice screen; the loading screen then requests the server list once refetchTicks
	 * reaches 5.
	 */
	private boolean refetchServers;

	/**
	 * Loop flag for run(); clearing it ends the game thread after the current frame.
	 */
	public boolean running = true;

	/**
	 * Key events as Integer pairs (state, key), filled by the event thread and drained by
	 * processKeys.
	 */
	private Vector keyQueue;

	/**
	 * Last key taken from the queue; while its press has no release, it is the key that repeats.
	 */
	private int currentKey;

	/**
	 * Frames since the last key press; a held key repeats its press when this reaches 10.
	 */
	private int repeatTicks;

	// 0 = pressed, 1 = released, 2 = handled
	private int keyState;

	/**
	 * Selected row within the visible window; the absolute item index is cursor + scroll.
	 */
	public int cursor;

	/**
	 * Row of font.png used as the left soft key label; 7 hides the button, as it does for
	 * rightSoftKey.
	 */
	private int leftSoftKey;

	/**
	 * X of the four 10 px corners of the row or page box; boxY gives their y per textMode, and
	 * boxSrcX and boxSrcY give their sources in part1.png.
	 */
	private final int[] boxX;

	private final int[][] boxY;

	private final int[] boxSrcX;

	private final int[] boxSrcY;

	private final int[] scrollArrowY;

	private final int[] scrollArrowSrcX;

	/**
	 * Background tiles as {x, y, width, height, tile step in a list row, tile step in a text
	 * page}.
	 */
	private final int[] rowFrame;

	/**
	 * Box height for a list row (textMode 0) and for a text page (textMode 1).
	 */
	private final int[] boxHeights;

	/**
	 * Four pieces of the page frame (top-left, top-right, bottom-left, right side) with their
	 * sizes, positions and source offsets in part1.png.
	 */
	private final int[] frameH;

	private final int[] frameX;

	private final int[] frameY;

	private final int[] frameW;

	private final int[] frameSrcX;

	private final int[] frameSrcY;

	/**
	 * Number of rows drawn at once: at most 3 for lists, and derived from the font height for text
	 * pages.
	 */
	private int visibleRows;

	private String[] items;

	private String[] subItems;

	private int itemCount;

	/**
	 * Text page line pitch: the font height measured at construction plus 2 px.
	 */
	private int lineHeight;

	/**
	 * Loading animation strip, static and kept across releaseImages so the loading screen can draw
	 * without reloading it.
	 */
	private static Image loadingImage;

	private int loadingX;

	private int loadingY;

	/**
	 * Bright cell of the 9-cell loading bar, cycling 0..8.
	 */
	private int loadingStep;

	private int refetchTicks;

	public int popupCursor;

	/**
	 * Counts frames while messages are waiting; the mail icon shows on even counts, so it blinks
	 * at half the frame rate.
	 */
	private int mailBlink;

	/**
	 * Static mail icon, cleared only by stop().
	 */
	private static Image mailImage;

	/**
	 * Index into bounceOffsets for the selected main-menu icon; a move sets it to 2 and each frame
	 * advances it to 5.
	 */
	private int menuBounce;

	private String[] newsMenu;

	private final int[] popupSideX;

	private final int[] popupSideY;

	private final int[] popupSideSrcX;

	private final int[] popupSideSrcY;

	/**
	 * Popup box size and origin from the corner tables: width 121 + 10 - 43 - 1 = 87 and height
	 * 140 + 10 - 51 = 99.
	 */
	private final int popupHeight;

	private final int popupLeft;

	private final int popupTop;

	private final int popupWidth;

	private final int[] popupEdgeSrcX;

	private final int[] popupEdgeSrcY;

	private final int[] popupCornerH;

	private final int[] popupCornerX;

	private final int[] popupCornerY;

	private final int[] popupCornerW;

	private final int[] popupCornerSrcX;

	private final int[] popupCornerSrcY;

	private Image popupImage;

	private final int[] menuIconX;

	private final int popupRowHeight;

	private final int popupHighlightX;

	private String[] popupItems;

	/**
	 * Width of four wide characters; each popup label is centered in this width.
	 */
	private final int popupTextWidth;

	private int popupItemCount;

	private int popupTextX;

	private int popupTextY;

	private final int[] menuIconSrcX;

	private final int[] menuIconSrcY;

	/**
	 * Queued incoming messages as alternating sender and text strings; showMessage removes one
	 * pair at a time.
	 */
	public Vector messages;

	public Font font;

	/**
	 * Selected main-menu item, 0..4, wrapping at both ends.
	 */
	private int menuIndex;

	/**
	 * Value of the MobileType application property, or "NULL" when it is absent.
	 */
	public static String mobileType;

	private String[] myInfoMenu;

	private MNGNews[] news;

	private String messageSender;

	public MNGMIDlet midlet;

	private Image partImage;

	private Image serverFrameImage;

	private Image serverMarkImage;

	/**
	 * Set by startTransition. While it is set, run() only grows the transition squares and skips
	 * rendering.
	 */
	private boolean transitionPending;

	/**
	 * Target frame length in milliseconds; run() sleeps away whatever a frame leaves unused.
	 */
	private long frameTime;

	/**
	 * Communicator used for login, passport search and logout.
	 */
	private com.si.mng.communication.mobile.MobileCommunicator accountRequester;

	/**
	 * Marks that a login or passport search is still to be sent from the loading screen once the
	 * network has started.
	 */
	private boolean requestPending;

	public PassportStore passportStore;

	/**
	 * Frames spent on the friends screen since the last refresh; at 50 the next frame requests the
	 * list again.
	 */
	private int refreshTicks;

	public boolean refreshing;

	private int rightSoftKey;

	public com.si.mng.room.ui.RoomView roomUi;

	public com.si.mng.room.communication.RoomMessageHandler roomChannel;

	private int scroll;

	public static int screenHeight;

	public static int screenWidth;

	/**
	 * Selected row within the current server page, 0..serversPerPage-1.
	 */
	private int serverCursor;

	/**
	 * Vertical source offsets for the selected main-menu icon; each step shows a different frame
	 * of the icon.
	 */
	private int[] bounceOffsets;

	private Image serverLogoImage;

	private int splashIndex;

	private Image[] splashImages;

	private int splashTicks;

	private long frameDuration;

	/**
	 * Selected login-menu item, 0..6, wrapping at both ends.
	 */
	private int loginIndex;

	private Image countDigitsImage;

	/**
	 * Request the loading screen sends: 1 logs in, 2 searches for a passport.
	 */
	private int loginMode;

	private long frameStart;

	// current screen id; selects the key handlers and the painter
	public int screen;

	/**
	 * Pixel offset of all scrolling marquee text; it grows by 1 each frame.
	 */
	private int marqueeOffset;

	private int infoId;

	public Thread thread;

	/**
	 * Trailing dots of the loading text, indexed by animFrame / 2.
	 */
	private String[] dots;

	private String loadingText;

	private int textColor;

	private Image titleImage;

	/**
	 * Row of title.png (13 px per row) drawn in the page frame.
	 */
	public int titleIndex;

	/**
	 * Number of 10 px top-edge tiles between the frame's top corners.
	 */
	private final int topEdgeCount;

	private Image footerImage;

	private Image serverLabelImage;

	/**
	 * Builds every layout table and menu text, fetches the communicators, measures the screen and
	 * centers the game area. The screen starts as 20 (notice). The canvas must be constructed
	 * before start() runs its thread.
	 */
	public PlatformCanvas(MNGMIDlet midlet, boolean suppressKeyEvents) {
		super(suppressKeyEvents);
		exitRequested = false;
		updateRequested = false;
		frameTime = 100L;
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		refetchTicks = 0;
		buffer = new StringBuffer();
		transitionPending = true;
		requestPending = false;

		cornerX = new int[][] { { 0, 25 }, { 119, 119 } };
		cornerY = new int[][] { { 0, 13 }, { 0, 13 } };
		cornerSrcX = new int[][] { { 41, 118 }, { 41, 150 } };
		cornerSrcY = new int[][] { { 17, 69 }, { 30, 69 } };
		cornerWidths = new int[] { 57, 32 };
		cornerHeights = new int[] { 13, 29 };
		softKeyX = new int[] { 2, 132 };
		menuIconX = new int[] { 5, 39, 73, 107, 141 };
		menuIconSrcX = new int[] { 159, 29, 101, 130, 0 };
		menuIconSrcY = new int[] { 0, 62, 0, 0, 62 };
		menuLabelRect = new int[] { 8, 79, 34, 0, 24, 11 };
		bounceOffsets = new int[] { 0, 0, 23, 23, 46, 46 };
		frameW = new int[] { 10, 13, 10, 8 };
		frameH = new int[] { 11, 62, 6, 56 };
		frameSrcX = new int[] { 0, 20, 0, 33 };
		frameSrcY = new int[] { 0, 0, 11, 0 };
		frameX = new int[] { 4, 159, 59, 164 };
		frameY = new int[] { 11, 11, 182, 132 };
		// Tiles needed to span the top edge: (159 - (4 + 10)) / 10 + 1 = 15.
		topEdgeCount = (frameX[1] - (frameX[0] + frameW[0])) / 10 + 1;
		// Bottom edge: (164 - (59 + 10)) / 10 + 1 = 10 tiles.
		bottomEdgeCount = (frameX[3] - (frameX[2] + frameW[2])) / 10 + 1;
		scrollArrowY = new int[] { 78, 122 };
		scrollArrowSrcX = new int[] { 78, 85 };
		boxHeights = new int[] { 48, 154 };
		boxX = new int[] { 4, 151, 4, 151 };
		boxSrcX = new int[] { 0, 10, 0, 10 };
		boxSrcY = new int[] { 17, 17, 37, 37 };
		boxY = new int[][] { { 25, 25, 63, 63 }, { 25, 25, 169, 169 } };
		rowFrame = new int[] { 6, 27, 153, 15, 10, 6 };
		lineHeight = font.getHeight() + 2;
		visibleRows = 3;
		textMode = 1;
		popupCornerX = new int[] { 43, 98, 40, 121 };
		popupCornerY = new int[] { 51, 48, 143, 140 };
		popupCornerSrcX = new int[] { 14, 0, 0, 24 };
		popupCornerSrcY = new int[] { 20, 0, 10, 20 };
		popupCornerW = new int[] { 10, 36, 36, 10 };
		popupCornerH = new int[] { 10, 10, 10, 10 };
		popupSideX = new int[] { 40, 127 };
		popupSideY = new int[] { 117, 58 };
		popupSideSrcX = new int[] { 0, 7 };
		popupSideSrcY = new int[] { 20, 20 };
		popupEdgeSrcX = new int[] { 14, 24, 24, 14 };
		popupEdgeSrcY = new int[] { 30, 30, 40, 40 };
		// Edge tile counts from the corner positions: left (143 - 51) / 10 + 1 = 10, right (140 -
		// 48) / 10 + 1 = 10, top (98 - 43) / 10 + 1 = 6, bottom (121 - 40 - 36) / 10 + 1 = 5.
		popupEdgeCounts = new int[] { (popupCornerY[2] - popupCornerY[0]) / 10 + 1,
				(popupCornerY[3] - popupCornerY[1]) / 10 + 1, (popupCornerX[1] - popupCornerX[0]) / 10 + 1,
				(popupCornerX[3] - popupCornerX[2] - popupCornerW[2]) / 10 + 1 };
		popupWidth = popupCornerX[3] + popupCornerW[3] - popupCornerX[0] - 1;
		popupHeight = popupCornerY[3] + popupCornerH[3] - popupCornerY[0];
		popupLeft = popupCornerX[0];
		popupTop = popupCornerY[0];
		popupTextWidth = font.stringWidth("啊啊啊啊");
		popupRowHeight = font.getHeight();
		popupHighlightX = popupCornerX[0] + 5;
		dots = new String[] { "...", "..", "." };
		textColor = 14448385;
		loadingStep = 0;
		errorImageX = 77;
		errorImageY = 78;

		serverCursorRect = new int[] { 5, 6, 36, 0, 18, 15 };
		serverLogoRect = new int[] { 5, 6, 53, 0, 18, 15 };
		numIcon1Rect = new int[] { 31, 25, 0, 0, 7, 9 };
		numIcon2Rect = new int[] { 106, 25, 0, 0, 5, 9 };
		serverLabelRect = new int[] { 69, 24, 0, 0, 30, 11 };
		serverMarkRects = new int[][] { { 134, 24, 70, 0, 8, 11 }, { 91, 24, 70, 0, 8, 11 } };
		rowTopSelected = new int[] { 8202243, 31, 28, 117, 20 };
		rowBottomSelected = new int[] { 8202243, 31, 49, 117, 11 };
		rowTopNormal = new int[] { 5642754, 31, 28, 117, 20 };
		rowBottomNormal = new int[] { 5642754, 31, 49, 117, 11 };
		lightBars = new int[][] { { 14342360, 64, 31, 82, 8 }, { 11776690, 64, 39, 82, 8 } };
		darkBars = new int[][] { { 9737107, 64, 31, 82, 8 }, { 7960953, 64, 39, 82, 8 } };
		rowBandsSelected = new int[][] { { 13262132, 8, 25, 149, 38 }, { 10234886, 8, 26, 149, 36 },
				{ 16295472, 8, 27, 149, 34 }, { 15694593, 8, 28, 149, 33 }, { 16289289, 8, 43, 149, 18 },
				{ 14292736, 8, 46, 149, 15 } };
		rowBandsNormal = new int[][] { { 9059876, 8, 25, 149, 38 }, { 6954243, 8, 26, 149, 36 },
				{ 11039009, 8, 27, 149, 34 }, { 10638081, 8, 28, 149, 33 }, { 11034630, 8, 43, 149, 18 },
				{ 9703424, 8, 46, 149, 15 } };
		serverNameRect = new int[] { 34, 30, 114, 16 };
		screen = 20;
		splashImages = new Image[2];
		splashIndex = 0;
		splashTicks = 20;
		animFrame = 0;
		loginMode = 0;

		popupShown = false;
		dialogShown = false;
		newsMenu = new String[] { "查看详情", "返 回" };
		friendMenu = new String[] { "查看详情", "发送消息", "删除好友", "追踪好友" };
		refreshing = false;
		tracking = false;
		refreshTicks = 0;

		myInfoMenu = new String[] { "修改密码", "修改资料", "返 回" };
		helpMenu = new String[] { "操作说明", "主界面说明", "其他功能" };

		helpTexts = new String[] {
				"数字键2/导航键上  向上选择$数字键4/导航键下  向下选择$数字键6/导航键左  向左选择$数字键8/导航键右  向右选择$数字键5/导航键OK  确定选择$数字键0  快捷阅读消息$左软键            确定选择$右软键            取消返回",
				"用户登录:$如果您拥有一个游戏帐户，那么就可以在这里输入帐户ID或昵称进行登录。$体验游戏:$通过系统分配给您的一个体验ID可以立即进入游戏开始体验。$帐号注册:$如果您没有游戏帐户可以在这里快速注册。$快速充值:$提供多种方式方便您快速为自己的游戏帐户充值。$关于我们:$公司信息版权宣告。$退    出:$退出《赤色战略》。",
				"公告:$系统在这里发布各种活动信息，方便您进行浏览了解。$好友:$这里存放着您的好友列表，您可以方便的进行查看好友信息、写信、回信、删除好友等内容。$信箱:$这里存放着您的信件列表，您可以方便的进行查看信息、写信、回信、删除好友等内容。$游戏:$快速进入游戏。$商店:$在这里您可以购买到一些对您有帮助的特殊道具。" };
		aboutText = "[版权]$开发厂商：示例开发商$独家运营：示例运营商$客服电话：400-0000000$客服邮箱：service@developer.example$Web网站:"
				+ webUrl + "$Wap网站:" + wapUrl;
		messages = new Vector();

		mailBlink = 0;
		transitionSize = 0;
		transitionCell = 20;
		fading = false;
		refetchServers = false;
		serversPerPage = 4;
		serverPageStart = 0;
		serverCount = 0;
		serverCursor = 0;
		this.setFullScreenMode(true);
		this.midlet = midlet;
		mobileType = midlet.getAppProperty("MobileType");
		if (mobileType == null) {
			mobileType = "NULL";
		}
		// Blocks until CommunicatorHolder returns a lobby requester.
		while (lobbyRequester == null) {
			lobbyRequester = com.si.mng.communication.mobile.CommunicatorHolder.getMobileCommunicator();
		}
		// The shared communicator is fetched once; unlike the lobby one, nothing waits for it to
		// be non-null.
		if (accountRequester == null) {
			accountRequester = com.si.mng.communication.mobile.CommunicatorHolder.getSharedCommunicator();
		}
		if (passportStore == null)
			passportStore = new PassportStore();
		graphics = getGraphics();
		graphics.setFont(font);
		keyQueue = new Vector();

		// The icon is static, so later canvases reuse it until stop() clears it.
		if (mailImage == null) {
			try {
				mailImage = Image.createImage("/PlatformImage/mail.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
			System.out.println("mailImg:" + mailImage);
		}

		firstPaint = true;
		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
		// Screens shorter than the game area are laid out as if they were 208 px tall.
		if (screenHeight < 204) {
			screenHeight = 204 + 4;
		}
		System.out.println("screenWidth:" + screenWidth);
		x = (screenWidth - gameWidth) / 2 > 0 ? (screenWidth - gameWidth) / 2 : 0;
		y = (screenHeight - gameHeight) / 2 > 0 ? (screenHeight - gameHeight) / 2 : 0;

		// Centers the 145 px dialog on the screen, minus x because graphics is already translated
		// by x; on a 176 px screen this gives (176 - 145) / 2 = 15.
		dialogX = (screenWidth - 145) / 2 - x;
		System.out.println("gameX:" + x + "   gameY:" + y);
		// Wider screens switch to the system font here, after lineHeight, popupTextWidth and
		// popupRowHeight were measured with the monospace one.
		if (screenWidth > 176) {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}
		if (!MNGMIDlet.includeRoom) {
			friendMenu[3] = "返回";
		}
	}

	private void aboutKeyPressed(int keyCode) {
		scrollText(keyCode);
	}

	private void aboutKeyReleased(int keyCode) {
		if (keyCode == Key.Codes.back) {
			showLoginMenu();
		}
	}

	/**
	 * The server list acts on key release. Up and down move the cursor and cross page borders,
	 * left and right turn whole pages, select connects and back quits. With 10 servers, pages
	 * start at 0, 4 and 8, and on the last page down stops at cursor 1 (server 9).
	 */
	private void serverListKeyReleased(int keyCode) {

		if (keyCode == Key.Codes.up) {
			if (serverCursor > 0) {
				serverCursor--;
				return;
			}
			// Paging back from the top row lands on the bottom row of the previous page.
			if (serverPageStart >= serversPerPage) {
				serverPageStart -= serversPerPage;
				serverCursor = serversPerPage - 1;
			}
		}
		else if (keyCode == Key.Codes.down) {
			if (serverCursor < serversPerPage - 1) {
				// On a partial last page, the cursor stops at the last existing server.
				if (serverCursor + serverPageStart < serverCount - 1) {
					serverCursor++;
				}
				return;
			}
			if (serverPageStart + serversPerPage < serverCount) {
				serverCursor = 0;
				serverPageStart += serversPerPage;
			}
		}
		else if (keyCode == Key.Codes.left) {
			if (serverPageStart >= serversPerPage) {
				serverPageStart -= serversPerPage;
				serverCursor = 0;
			}
		}
		else if (keyCode == Key.Codes.right) {
			if (serverPageStart + serversPerPage < serverCount) {
				serverPageStart += serversPerPage;
				serverCursor = 0;
			}
		}
		else if (keyCode == Key.Codes.fire || keyCode == Key.Codes.confirm) {
			// The loading screen is shown before initGameLogic runs, using the absolute index
			// serverPageStart + serverCursor.
			showLoading("正在连接游戏服务器");

			midlet.initGameLogic(servers[serverPageStart + serverCursor].address,
					servers[serverPageStart + serverCursor].port);
		}
		else if (keyCode == Key.Codes.back) {
			// Back from the server list ends the run loop, and run() then exits the MIDlet.
			running = false;
			exitRequested = true;
		}
	}

	/**
	 * The left soft key replies to the sender with player id -1. The right soft key returns
	 * straight to previousScreen, with no transition or image reload.
	 */
	private void messageKeyReleased(int keyCode) {

		if (keyCode == Key.Codes.leftSoft) {
			showReplyForm(-1L, messageSender);
		} else if (keyCode == Key.Codes.rightSoft) {
			screen = previousScreen;
		}
	}

	/**
	 * Ends the run loop after its current frame and drops all images, including the static mail
	 * icon.
	 */
	public final void stop() {
		running = false;
		releaseImages();
		mailImage = null;
	}

	/**
	 * Draws nothing for a null image, so screens still paint when a resource failed to load.
	 */
	public final void drawImage(Image i, int x, int y, int anchor) {
		if (i == null) {
			return;
		}
		graphics.drawImage(i, x, y, anchor);
	}

	// draws the last three (four from 1000 on) digits of number from a strip of digit images
	public static void drawDigits(Graphics g, Image image, int number, int xStart, int y, int width, int height, int space) {
		// flag is true for three-digit mode. Each slot clips one width x height cell and draws the
		// strip shifted left by digit * width, so that glyph lands in the cell. For 57 with width
		// 7 and space 1, slot 2 clips xStart + 8 and draws at xStart - 27, which puts glyph 5 at
		// xStart + 8. From 1000 on, a thousands cell comes first and the other cells shift right
		// by one slot.
		boolean flag = true;
		if (number >= 1000) {
			flag = false;
			g.setClip(xStart, y, width, height);
			g.drawImage(image, xStart - number / 1000 * width, y, Graphics.LEFT | Graphics.TOP);
		}
		g.setClip(xStart + (1 - (flag ? 1 : 0)) * width + (1 - (flag ? 1 : 0)) * space, y, width, height);
		g.drawImage(image, xStart - (number % 1000 / 100 - (1 - (flag ? 1 : 0))) * width + (1 - (flag ? 1 : 0)) * space, y, Graphics.LEFT | Graphics.TOP);
		g.setClip(xStart + (2 - (flag ? 1 : 0)) * width + (2 - (flag ? 1 : 0)) * space, y, width, height);
		g.drawImage(image, xStart - (number % 100 / 10 - (2 - (flag ? 1 : 0))) * width + space * (2 - (flag ? 1 : 0)), y, Graphics.LEFT | Graphics.TOP);
		g.setClip(xStart + (3 - (flag ? 1 : 0)) * width + (3 - (flag ? 1 : 0)) * space, y, width, height);
		g.drawImage(image, xStart - (number % 10 - (3 - (flag ? 1 : 0))) * width + (3 - (flag ? 1 : 0)) * space, y, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Error ids 0, 4, 10 and 19 go back to the input form on key press; all other ids wait for a
	 * release in errorKeyReleased.
	 */
	private void errorKeyPressed() {
		switch (errorId) {
		case 0:
		case 4:
		case 10:
		case 19:
			returnToForm();
			break;
		}
	}

	/**
	 * Maps the error id to a recovery screen or action on any key release. When the room module is
	 * loaded, roomUi.onError then receives every id, including ones with no case here.
	 */
	private void errorKeyReleased() {
		switch (errorId) {
		case 1:
		case 2:
			returnToForm();
			break;
		case 3:
		case 11:
		case 15:
		case 20:
		case 21:
		case 25:
		case 26:
		case 27:
			showLoginMenu();
			break;
		case 5:
		case 14:
			showLoginMenu();
			break;
		case 6:
		case 13:
			showMyInfo();
			break;
		case 7:
		case 8:
			System.out.println("fail");
			// Ids 7 and 8 retry the friend request and wait on the loading screen for the reply.
			lobbyRequester.requestFriends();
			showLoading("正在获取玩家资料");
			System.out.println("fail end");
			break;
		case 9:
			showMainMenu();
			break;
		case 16:
		case 22:
		case 23:
		case 24:
			showLoginMenu();
			break;
		case 17:
			// Id 17 ends the run loop so that run() calls MNGMIDlet.getUpdate() after it.
			running = false;
			updateRequested = true;
			break;
		case 18:
		case 28:
		case 62:
			exitRequested = true;
			running = false;
			break;
		case 43:
		case 44:
			showFriends(friends);
			break;
		case 100:
		case 101:
		case 102:
			// go back to the screen the failed request came from
			switch (previousScreen) {
			case 1:
				showLoginMenu();
				break;
			case 2:
				showAbout();
				break;
			case 4:
				showMainMenu();
				break;
			case 5:
				showNews(news);
				break;
			case 6:
				showFriends(friends);
				break;
			case 7:
				showMyInfo();
				break;
			case 9:
				// cursor + scroll still holds the item that was open when the failing request
				// started, so the same page is rebuilt.
				showNewsDetail(cursor + scroll);
				break;
			case 10:
				showFriendInfo(cursor + scroll);
				break;
			case 17:
				showHelpMenu();
				break;
			case 18:
				showHelpText(cursor + scroll);
				break;
			case 19:
				roomUi.updateView();
				break;
			}
			break;
		case 103:
		case 104:
			exitRequested = true;
			running = false;
			break;
		}
		// Runs after the local handling above, so the room view sees the error even after the
		// screen has changed.
		if (MNGMIDlet.includeRoom && roomUi != null) {
			roomUi.onError(errorId);
		}
	}

	private void friendInfoKeyPressed(int keyCode) {
		scrollText(keyCode);
	}

	/**
	 * Confirm opens a reply form addressed to the friend whose page is open.
	 */
	private void friendInfoKeyReleased(int keyCode) {
		if (keyCode == Key.Codes.back) {
			showFriends(friends);
		} else if (keyCode == Key.Codes.confirm) {
			showReplyForm(-1L, friends[friendIndex].nickname);
		}
	}

	/**
	 * When friends is null, the screen is the no-friends text page, so up and down only scroll it.
	 */
	private void friendsKeyPressed(int keyCode) {
		if (friends != null) {
			if (popupShown) {
				movePopupCursor(keyCode);
			} else {
				moveListCursor(keyCode);
			}
		} else {
			scrollText(keyCode);
		}
	}

	/**
	 * Handles three layers in turn: the list, then its popup, then the offline dialog over the
	 * popup. Select on the list opens the popup, and back steps out one layer at a time.
	 */
	private void friendsKeyReleased(int keyCode) {
		if (friends != null) {
			if (!popupShown) {
				if (keyCode == Key.Codes.fire || keyCode == Key.Codes.confirm) {
					popupShown = true;
				} else if (keyCode == Key.Codes.back) {
					showMainMenu();
				}
			} else {
				if (!dialogShown) {
					if (keyCode == Key.Codes.fire || keyCode == Key.Codes.confirm) {
						switch (popupCursor) {
						case 0:
							showFriendInfo(cursor + scroll);
							break;
						case 1:
							// Only online friends can be messaged; for others, the offline dialog
							// opens with soft keys that show only the confirm label, on whichever
							// side the confirm key sits.
							if (friends[cursor + scroll].onlineState.equals("Yes")) {
								previousScreen = 6;
								showReplyForm(-1L, friends[cursor + scroll].nickname);
							} else {
								if (Key.Codes.confirm == Key.Codes.leftSoft) {
									setSoftKeys(0, 1);
								} else {
									setSoftKeys(1, 0);
								}
								// Set again: a message read since the list was built replaced it.
								setDialogText("该好友不在线，暂时无法发送消息给该好友！");
								dialogShown = true;
							}
							break;
						case 2:
							// The delete request is sent and the loading screen waits for its
							// reply.
							lobbyRequester.deleteFriend(friends[cursor + scroll].nickname);
							popupShown = false;
							showLoading("正在删除");
							break;
						case 3:
							if (MNGMIDlet.includeRoom) {
								if (friends[cursor + scroll].onlineState.equals("Yes")) {
									// Tracking needs the friend online and in the same game.
									// Errors 43 and 44 return to this list through
									// errorKeyReleased.
									if (MNGMIDlet.gameID == friends[cursor + scroll].gameId) {
										lobbyRequester.trackFriend(friends[cursor + scroll].roomId,
												friends[cursor + scroll].tableId);
										tracking = true;
										showLoading("正在追踪好友");
									} else {
										showError(44, "你与好友不在同一游戏。");
									}
								} else {
									showError(43, "你的好友不在线。");
								}
							}
							popupShown = false;
							break;
						}
					} else if (keyCode == Key.Codes.back) {
						popupShown = false;
					}
				}
				else {
					// Select or back closes the dialog and restores the soft key labels that
					// showFriends set.
					if (keyCode == Key.Codes.fire || keyCode == Key.Codes.confirm
							|| keyCode == Key.Codes.back) {
						setSoftKeys(Key.Codes.confirm == Key.Codes.leftSoft ? 2 : 1,
								Key.Codes.confirm == Key.Codes.leftSoft ? 1 : 2);
						dialogShown = false;
					}
				}
			}
		} else {
			if (keyCode == Key.Codes.back) {
				showMainMenu();
			}
		}
	}

	private void helpTextKeyPressed(int keyCode) {
		scrollText(keyCode);
	}

	private void helpTextKeyReleased(int keyCode) {
		if (keyCode == Key.Codes.back) {
			showHelpMenu();
		}
	}

	private void helpMenuKeyPressed(int keyCode) {
		moveListCursor(keyCode);
	}

	/**
	 * cursor + scroll picks one of the three entries of helpTexts.
	 */
	private void helpMenuKeyReleased(int keyCode) {
		if (keyCode == Key.Codes.back) {
			showLoginMenu();
		} else if (keyCode == Key.Codes.confirm || keyCode == Key.Codes.fire) {
			showHelpText(cursor + scroll);
		}
	}

	/**
	 * Loads the loading strip before the thread starts, so the first loading screen can draw it.
	 */
	public final void start() {
		loadLoadingImage();

		thread = new Thread(this);
		thread.start();
	}

	// soft key labels are rows of font.png; 7 hides the key
	public final void setSoftKeys(int jx, int jy) {
		leftSoftKey = jx;
		rightSoftKey = jy;
	}

	private void setDialogText(String s) {
		dialogLines = Tools.TextWrapper.wrapText(s, 133, font);
		dialogLineCount = dialogLines.length;
		dialogHeight = dialogLineCount * 20 + 18;
		dialogY = (screenHeight - dialogHeight) / 2 - y;
		dialogTextX = dialogX + 5;
		dialogTextY = dialogY + 9;
	}

	public final void setPassportText(MNGPassport passport) {
		// A friend record carries no gender, so the gender shown follows the room: room 0 gives 男.
		String sex = passport.roomId == 0 ? "男" : "女";
		String state = passport.onlineState.equals("Yes") ? "在线" : "不在线";
		// A negative room or table id means none; tables are shown 1-based, rooms as stored.
		String room = passport.roomId < 0 ? "不在任何房间" : "第 " + passport.roomId + " 房";
		String table = passport.tableId < 0 ? "不在任何桌子" : "第 " + (passport.tableId + 1) + " 桌";
		setText("ID:$" + passport.accountId + "$昵称：$" + passport.nickname + "$在线状态:$" + state
				+ "$性别:$" + sex + "$所在房间:$" + room + "$所在桌子:$" + table);
	}

	/**
	 * Switches to text-page mode, wraps the text to 135 px, and fits as many rows as the 145 px
	 * page holds, less one. A 13 px font gives 145 / 13 - 1 = 10 rows. List images are loaded here
	 * because the show methods release them just before.
	 */
	public final void setText(String s) {
		textMode = 1;
		loadListImages();
		items = Tools.TextWrapper.wrapText(s, 135, font);
		itemCount = items.length;
		visibleRows = 145 / font.getHeight() - 1;
		scroll = 0;
		cursor = 0;
	}

	/**
	 * List mode with a detail line under each title; at most 3 rows of 53 px are visible.
	 * subContents must be at least as long as contents, because paintList reads both arrays with
	 * the same index.
	 */
	public final void setListWithDetails(String[] contents, String[] subContents) {
		textMode = 0;
		loadListImages();
		this.items = contents;
		this.subItems = subContents;
		itemCount = items.length;
		visibleRows = itemCount < 3 ? itemCount : 3;
		scroll = 0;
		cursor = 0;
	}

	public final void setList(String[] contents) {
		textMode = 0;
		loadListImages();
		this.items = contents;
		subItems = null;
		itemCount = items.length;
		visibleRows = itemCount < 3 ? itemCount : 3;
		scroll = 0;
		cursor = 0;
	}

	/**
	 * Loads part2.png if it is missing and centers the rows, 20 px each, in the 99 px popup. Four
	 * items give popupTextY = 51 + (99 - 80) / 2 - 1 = 59, and two give 79. popupCursor is left as
	 * it is, so callers reset it.
	 */
	public final void setPopupMenu(String[] options) {
		try {
			if (popupImage == null) {
				popupImage = Image.createImage("/PlatformImage/part2.png");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.popupItems = options;
		popupItemCount = options.length;

		popupTextX = popupCornerX[0] + 14;
		popupTextY = popupCornerY[0] + (popupHeight - 20 * popupItems.length) / 2 - 1;
	}

	public final void loadRoom() {
		// Does nothing unless the build includes the room module.
		if (MNGMIDlet.includeRoom) {
			try {
				roomChannel = com.si.mng.communication.mobile.MobileSocketClient.getRoomCommunicator();

				// The class is loaded by name so the build can leave the room module out. On
				// failure roomUi stays null, while roomChannel may already be set.
				roomUi = (com.si.mng.room.ui.RoomView) Class.forName("com.si.mng.room.ui.RoomView").newInstance();
				roomUi.setCanvas(this);
				roomChannel.setRoomView(roomUi);

			} catch (ClassNotFoundException e) {
				// the room module is optional
			} catch (IllegalAccessException e) {
			} catch (InstantiationException e) {
			}
		}
	}

	/**
	 * Back exits as soon as it is pressed; the release handler repeats the same exit.
	 */
	private void noticeKeyPressed(int keyCode) {
		scrollText(keyCode);
		if (keyCode == Key.Codes.back) {
			exitRequested = true;
			running = false;
		} else if (keyCode == Key.Codes.confirm) {
			System.out.println("正在获取游戏服务器列表");
		}
	}

	/**
	 * Confirm queues a server-list request for the loading screen; run() sends it once
	 * refetchTicks has reached 5.
	 */
	private void noticeKeyReleased(int keyCode) {
		if (keyCode == Key.Codes.back) {
			exitRequested = true;
			running = false;
		} else if (keyCode == Key.Codes.confirm) {
			refetchServers = true;
			showLoading("正在获取服务器列表");
		}
	}

	/**
	 * Runs on the platform's event thread; a press is queued with state 0 and handled later on the
	 * game thread.
	 */
	public void keyPressed(int gameAction) {

		// A pair is added under the queue's lock, so processKeys never finds half of one.
		synchronized (keyQueue) {
			keyQueue.addElement(new Integer(0));
			keyQueue.addElement(new Integer(gameAction));
		}
	}

	// key events are queued as (state, key) pairs and handled on the game thread
	public final void processKeys() {
		while (!keyQueue.isEmpty()) {
			// Each loop takes one whole pair: the state first, then the key.
			keyState = ((Integer) keyQueue.elementAt(0)).intValue();
			keyQueue.removeElementAt(0);
			currentKey = ((Integer) keyQueue.elementAt(0)).intValue();
			keyQueue.removeElementAt(0);

			// soft keys act on press
			if (keyState == 0
					&& (currentKey == Key.Codes.leftSoft || currentKey == Key.Codes.rightSoft)) {
				// A pressed soft key is turned into a release here, so its handler runs on press.
				// Its real release becomes 2 and is ignored.
				keyState = 1;
			} else if (keyState == 1
					&& (currentKey == Key.Codes.leftSoft || currentKey == Key.Codes.rightSoft)) {
				keyState = 2;
			}

			// Press handlers run here, and repeatTicks is reset so a held key waits 10 frames
			// before it first repeats.
			if (keyState == 0) {
				repeatTicks = 0;

				switch (screen) {
				case 1:
					loginMenuKeyPressed(currentKey);
					break;
				case 2:
					aboutKeyPressed(currentKey);
					break;
				case 4:
					mainMenuKeyPressed(currentKey);
					break;
				case 5:
					newsKeyPressed(currentKey);
					break;
				case 6:
					friendsKeyPressed(currentKey);
					break;
				case 7:
					myInfoKeyPressed(currentKey);
					break;
				case 9:
					newsDetailKeyPressed(currentKey);
					break;
				case 10:
					friendInfoKeyPressed(currentKey);
					break;
				case 14:
					errorKeyPressed();
					break;
				case 17:
					helpMenuKeyPressed(currentKey);
					break;
				case 18:
					helpTextKeyPressed(currentKey);
					break;
				case 19:
					roomUi.handleKeyPressed(currentKey);
					break;
				case 20:
					noticeKeyPressed(currentKey);
					break;
				}

				// Skips the release-only logic below, leaving keyState at 0 so the key can repeat.
				continue;

			} else if (keyState == 1) {

				switch (screen) {
				case 1:
					loginMenuKeyReleased(currentKey);
					break;
				case 2:
					aboutKeyReleased(currentKey);
					break;
				case 4:
					mainMenuKeyReleased(currentKey);
					break;
				case 5:
					newsKeyReleased(currentKey);
					break;
				case 6:
					friendsKeyReleased(currentKey);
					break;
				case 7:
					myInfoKeyReleased(currentKey);
					break;
				case 9:
					newsDetailKeyReleased(currentKey);
					break;
				case 10:
					friendInfoKeyReleased(currentKey);
					break;
				case 14:
					errorKeyReleased();
					break;
				case 15:
					infoKeyReleased();
					break;
				case 16:
					messageKeyReleased(currentKey);
					break;
				case 17:
					helpMenuKeyReleased(currentKey);
					break;
				case 18:
					helpTextKeyReleased(currentKey);
					break;
				case 19:
					roomUi.handleKeyReleased(currentKey);
					break;
				case 20:
					noticeKeyReleased(currentKey);
					break;
				case 21:
					serverListKeyReleased(currentKey);
					break;
				}
				// Key 0 opens the oldest waiting message on release from any screen except the
				// message screen itself.
				if (currentKey == Key.Codes.NUM0) {
					if (!messages.isEmpty()) {
						if (screen != 16) {
							showMessage();
						}
					}
				}
				// Marking the key handled stops the repeat check below from firing again.
				keyState = 2;
			}
		}
		// a key held down repeats its press
		if (keyState == 0 && repeatTicks == 10) {
			switch (screen) {
			case 1:
				loginMenuKeyPressed(currentKey);
				break;
			case 2:
				aboutKeyPressed(currentKey);
				break;
			case 4:
				mainMenuKeyPressed(currentKey);
				break;
			case 5:
				newsKeyPressed(currentKey);
				break;
			case 6:
				friendsKeyPressed(currentKey);
				break;
			case 7:
				myInfoKeyPressed(currentKey);
				break;
			case 9:
				newsDetailKeyPressed(currentKey);
				break;
			case 10:
				friendInfoKeyPressed(currentKey);
				break;
			case 17:
				helpMenuKeyPressed(currentKey);
				break;
			case 18:
				helpTextKeyPressed(currentKey);
				break;
			}
		}
	}

	/**
	 * A release is queued with state 1; processKeys then runs the screen's release handler.
	 */
	public void keyReleased(int gameAction) {

		synchronized (keyQueue) {
			keyQueue.addElement(new Integer(1));
			keyQueue.addElement(new Integer(gameAction));
		}
	}

	/**
	 * The cursor moves inside the visible window, and the window scrolls only at its edges. With 5
	 * items and 3 visible rows, down from cursor 2 raises scroll to 1, then to 2, and stops there
	 * at item 4.
	 */
	private void moveListCursor(int keyCode) {
		if (keyCode == Key.Codes.up) {
			if (cursor <= 0) {
				if (scroll > 0) {
					scroll--;
				}
				return;
			}
			cursor--;
		} else if (keyCode == Key.Codes.down) {
			if (cursor < visibleRows - 1) {
				cursor++;
				return;
			}
			if (cursor + scroll < itemCount - 1) {
				scroll++;
			}
		}
	}

	/**
	 * Text pages have no cursor; scroll stops when the last line reaches the bottom row. With 12
	 * lines and 10 visible rows, scroll stays within 0..2.
	 */
	private void scrollText(int keyCode) {
		if (keyCode == Key.Codes.up) {
			if (scroll > 0) {
				scroll--;
			}
		} else if (keyCode == Key.Codes.down && scroll + visibleRows < itemCount) {
			scroll++;
		}
	}

	/**
	 * Loads only the images that are missing. If one load throws, the rest in this call are
	 * skipped. bgSprite is rebuilt each time.
	 */
	private void loadListImages() {
		try {
			if (partImage == null) {
				partImage = Image.createImage("/PlatformImage/part1.png");
			}
			if (bgImage == null) {
				bgImage = Image.createImage("/PlatformImage/bg.png");
			}
			if (softKeyImage == null) {
				softKeyImage = Image.createImage("/PlatformImage/font.png");
			}
			if (titleImage == null) {
				titleImage = Image.createImage("/PlatformImage/title.png");
			}
			if (lightFrameImage == null) {
				lightFrameImage = Image.createImage("/PlatformImage/lightFrame.png");
			}
			if (darkFrameImage == null) {
				darkFrameImage = Image.createImage("/PlatformImage/darkFrame.png");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		bgSprite = new Sprite(bgImage);
	}

	/**
	 * Static and loaded once; releaseImages keeps it.
	 */
	public static void loadLoadingImage() {
		if (loadingImage == null) {
			try {
				loadingImage = Image.createImage("/PlatformImage/loading.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Left and right wrap around the five icons; setting menuBounce to 2 restarts the selected
	 * icon's bounce.
	 */
	private void mainMenuKeyPressed(int keyCode) {
		if (keyCode == Key.Codes.left) {
			menuIndex = menuIndex > 0 ? menuIndex - 1 : 4;
			menuBounce = 2;
		} else if (keyCode == Key.Codes.right) {
			menuIndex = menuIndex < 4 ? menuIndex + 1 : 0;
			menuBounce = 2;
		}
	}

	/**
	 * Select acts on menuIndex: 0 enters the game (through the room list when the room module is
	 * included), 1 friends, 2 my info, 3 an error page that leads back here, 4 the latest 10 news
	 * items. Once the logout dialog is open, only confirm and back are handled.
	 */
	private void mainMenuKeyReleased(int keyCode) {
		if (!dialogShown) {
			if (keyCode == Key.Codes.fire || keyCode == Key.Codes.confirm) {
				switch (menuIndex) {
				case 0:
					if (MNGMIDlet.includeRoom) {
						if (roomChannel == null) {
							// Waits until MobileSocketClient returns a client.
							while (roomChannel == null) {
								roomChannel = com.si.mng.communication.mobile.MobileSocketClient.getRoomCommunicator();
							}
						}
						roomChannel.requestRoomList(true);

					} else {
						com.si.mng.communication.mobile.CommunicatorHolder.getMobileCommunicator().enterGame();
					}

					showLoading("正在进入游戏");
					break;
				case 1:
					lobbyRequester.requestFriends();

					showLoading("正在获取玩家资料");
					break;
				case 2:
					showMyInfo();
					break;
				case 3:
					showError(9, "暂时未开通平台商城。");
					break;
				case 4:
					lobbyRequester.requestNews(10);
					showLoading("正在获取公告");
					break;
				}

			} else if (keyCode == Key.Codes.back) {
				// Back asks for logout confirmation. In that dialog, select logs out and back
				// cancels.
				// Its text is set again: a message read since showMainMenu replaced it.
				setDialogText("注销账户！");
				dialogShown = true;
			}
		} else {
			// Confirm logs out and returns to the login menu.
			if (keyCode == Key.Codes.confirm) {
				accountRequester.logout();
				showLoginMenu();
			} else if (keyCode == Key.Codes.back) {
				dialogShown = false;
			}

		}
	}

	private void newsDetailKeyPressed(int keyCode) {
		scrollText(keyCode);
	}

	private void newsDetailKeyReleased(int keyCode) {
		if (keyCode == Key.Codes.back) {
			showNews(news);
		}
	}

	private void newsKeyPressed(int keyCode) {
		if (news != null) {
			if (popupShown) {
				movePopupCursor(keyCode);
			} else {
				moveListCursor(keyCode);
			}
		} else {
			scrollText(keyCode);
		}
	}

	/**
	 * Same layering as the friends screen: select opens the popup on the current row, where item 0
	 * opens the article and item 1 closes the popup.
	 */
	private void newsKeyReleased(int keyCode) {
		if (news != null) {
			if (!popupShown) {
				if (keyCode == Key.Codes.fire || keyCode == Key.Codes.confirm) {
					popupShown = true;
				} else if (keyCode == Key.Codes.back) {
					showMainMenu();
				}
			} else {
				if (keyCode == Key.Codes.fire || keyCode == Key.Codes.confirm) {
					switch (popupCursor) {
					case 0:
						showNewsDetail(cursor + scroll);
						break;
					case 1:
						popupShown = false;
						break;
					}
				} else if (keyCode == Key.Codes.back) {
					popupShown = false;
				}
			}
		} else {
			if (keyCode == Key.Codes.back) {
				showMainMenu();
			}
		}
	}

	/**
	 * Wraps at both ends, so up from the first item selects the last.
	 */
	public final void movePopupCursor(int keyCode) {

		if (keyCode == Key.Codes.up) {
			popupCursor = popupCursor > 0 ? popupCursor - 1 : popupItemCount - 1;
		} else if (keyCode == Key.Codes.down) {
			popupCursor = popupCursor < popupItemCount - 1 ? popupCursor + 1 : 0;
		}

	}

	private void myInfoKeyPressed(int keyCode) {
		if (!popupShown) {
			scrollText(keyCode);
		} else {
			movePopupCursor(keyCode);
		}
	}

	/**
	 * With the popup open, items 0 and 1 open the input form with ids 4 (password) and 5
	 * (profile).
	 */
	private void myInfoKeyReleased(int keyCode) {
		if (!popupShown) {
			if (keyCode == Key.Codes.fire || keyCode == Key.Codes.confirm) {
				popupShown = true;
			} else if (keyCode == Key.Codes.back) {
				showMainMenu();
			}
		} else {
			if (keyCode == Key.Codes.fire || keyCode == Key.Codes.confirm) {
				switch (popupCursor) {
				case 0:
					showInputBox("修改密码:", 4);
					break;
				case 1:
					showInputBox("修改用户资料：", 5);
					break;
				case 2:
					popupShown = false;
					break;
				}
			} else if (keyCode == Key.Codes.back) {
				popupShown = false;
			}
		}
	}

	/**
	 * Frame screens paint in this order: background, page frame, content, soft keys. Popups and
	 * dialogs come last on their screens, so they draw on top.
	 */
	private void paintAbout(Graphics g) {
		paintBackground(g);
		paintFrame(g);
		paintContent(g);
		paintSoftKeys(g);
	}

	/**
	 * Row i of the page sits at y = 25 + 39 * i, so the third row (i = 2) starts at 103. Each row
	 * shows a logo, the cursor mark, the name, a label, its 0-based absolute index and the
	 * server's count.
	 */
	private void paintServerList(Graphics g) {
		paintBackground(g);
		paintFrame(g);
		paintSoftKeys(g);
		paintServerFrames(g);
		for (int i = 0; i < serversPerPage; i++) {
			if (i + serverPageStart < serverCount) {
				if (serverMarkImage != null) {
					g.setClip(4 + serverLogoRect[0], 25 + 39 * i + serverLogoRect[1], 12, 14);
					g.drawImage(serverLogoImage, 4 + serverLogoRect[0] - 12, 25 + 39 * i + serverLogoRect[1],
							Graphics.TOP | Graphics.LEFT);
					if (serverCursor == i) {
						g.setClip(4 + serverCursorRect[0], 25 + 39 * i + serverCursorRect[1], 12, 14);
						g.drawImage(serverMarkImage, 4 + serverCursorRect[0], 25 + 39 * i + serverCursorRect[1],
								Graphics.TOP | Graphics.LEFT);
					}
				}
				g.setColor(16775673);
				g.setClip(serverNameRect[0], serverNameRect[1] + 39 * i, serverNameRect[2], serverNameRect[3]);
				g.drawString(servers[serverPageStart + i].name, serverNameRect[0], serverNameRect[1] + 39 * i,
						Graphics.TOP | Graphics.LEFT);
				if (serverLabelImage != null) {
					g.setClip(4 + serverLabelRect[0], 25 + 39 * i + serverLabelRect[1], serverLabelRect[4],
							serverLabelRect[5]);
					g.drawImage(serverLabelImage, 4 + serverLabelRect[0], 25 + 39 * i + serverLabelRect[1],
							Graphics.TOP | Graphics.LEFT);
				}
				if (indexDigitsImage != null) {
					// Shows the absolute index serverPageStart + i, not the index on the page.
					drawDigits(g, indexDigitsImage, serverPageStart + i, 4 + numIcon1Rect[0], 25 + 39 * i
							+ numIcon1Rect[1], numIcon1Rect[4], numIcon1Rect[5], 1);
				}

				if (serverMarkImage != null) {
					g.setClip(4 + serverMarkRects[0][0], 25 + 39 * i + serverMarkRects[0][1],
							serverMarkRects[0][4], serverMarkRects[0][5]);
					g.drawImage(serverMarkImage, 4 + serverMarkRects[0][0] - serverMarkRects[0][2],
							25 + 39 * i + serverMarkRects[0][1], Graphics.TOP | Graphics.LEFT);
				}
				if (countDigitsImage != null) {
					drawDigits(g, countDigitsImage, servers[serverPageStart + i].count, 4 + numIcon2Rect[0], 25
							+ 39 * i + numIcon2Rect[1], numIcon2Rect[4], numIcon2Rect[5], 1);
				}
			}
		}
	}

	/**
	 * Draws bg.png at the top, then a copy rotated 180 degrees placed directly below it, so an
	 * image half the screen tall fills the background.
	 */
	public final void paintBackground(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		if (bgSprite != null) {
			bgSprite.setTransform(Sprite.TRANS_NONE);
			bgSprite.setPosition(0, 0);
			bgSprite.paint(g);
			bgSprite.defineReferencePixel(bgSprite.getWidth(), bgSprite.getHeight());
			bgSprite.setTransform(Sprite.TRANS_ROT180);
			bgSprite.setPosition(0, bgSprite.getHeight());
			bgSprite.paint(g);
		}
	}

	/**
	 * Tiles 24 dark strips 6 px apart from y = 27, draws the two-color box border and its four 10
	 * px corners, then draws the visible text lines inside a 135 x 145 clip.
	 */
	private void paintTextPage(Graphics g) {
		for (int i = 0; i < 24; i++) {
			g.setClip(rowFrame[0], rowFrame[1] + i * rowFrame[5], rowFrame[2], rowFrame[3]);
			drawImage(darkFrameImage, rowFrame[0], rowFrame[1] + i * rowFrame[5], Graphics.TOP
					| Graphics.LEFT);
		}
		g.setClip(boxX[0], boxY[textMode][0], 158, boxHeights[textMode] + 1);

		g.setColor(13392948);
		g.drawLine(boxX[0] + 10, boxY[textMode][0], boxX[1], boxY[textMode][1]);
		g.drawLine(boxX[1] + 10 - 1, boxY[textMode][1] + 10, boxX[3] + 10 - 1,
				boxY[textMode][3]);
		g.drawLine(boxX[2] + 10, boxY[textMode][2] + 10 - 1, boxX[3],
				boxY[textMode][3] + 10 - 1);
		g.drawLine(boxX[0], boxY[textMode][0] + 10, boxX[2], boxY[textMode][2]);

		g.setColor(10234627);
		g.drawLine(boxX[0] + 10, boxY[textMode][0] + 1, boxX[1], boxY[textMode][1] + 1);
		g.drawLine(boxX[1] + 10 - 2, boxY[textMode][1] + 10, boxX[3] + 10 - 2,
				boxY[textMode][3]);
		g.drawLine(boxX[2] + 10, boxY[textMode][2] + 10 - 2, boxX[3],
				boxY[textMode][3] + 10 - 2);
		g.drawLine(boxX[0] + 1, boxY[textMode][0] + 10, boxX[2] + 1, boxY[textMode][2]);

		for (int i = 0; i < 4; i++) {
			g.setClip(boxX[i], boxY[textMode][i], 10, 10);
			drawImage(partImage, boxX[i] - boxSrcX[i], boxY[textMode][i] - boxSrcY[i],
					Graphics.TOP | Graphics.LEFT);
		}

		g.setColor(255, 255, 255);
		g.setClip(boxX[0] + 14, boxY[textMode][0] + 4, 135, 145);

		for (int i = 0; i < visibleRows && i + scroll < itemCount; i++) {
			// Lines that would start below the 145 px text area are not drawn.
			if (boxY[textMode][0] + 4 + i * lineHeight < boxY[textMode][0] + 4 + 145) {
				g.drawString(items[i + scroll], boxX[0] + 14, boxY[textMode][0] + 4 + i
						* lineHeight, Graphics.TOP | Graphics.LEFT);
			}
		}

	}

	/**
	 * Covers every 20 px cell with a black square of side transitionSize; at 20 the screen is
	 * fully black. A 176 x 208 screen needs 9 columns and 11 rows.
	 */
	private void paintTransition(Graphics g) {

		int col = screenWidth / transitionCell + 1;
		int row = screenHeight / transitionCell + 1;

		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0, 0, 0);

		for (int i = 0; i < col; i++) {
			for (int j = 0; j < row; j++) {
				g.fillRect(i * transitionCell, j * transitionCell, transitionSize, transitionSize);
			}
		}
	}

	/**
	 * Each visible key draws a button background from part1.png, then its label row: font.png is
	 * shifted up by row * 11 inside an 11 px clip.
	 */
	public final void paintSoftKeys(Graphics g) {
		if (leftSoftKey != 7) {
			g.setClip(softKeyX[0], 189, 42, 17);
			drawImage(partImage, softKeyX[0] - 146, 91, Graphics.TOP
					| Graphics.LEFT);
			g.setClip(softKeyX[0] + 6, 192, 29, 11);
			drawImage(softKeyImage, softKeyX[0] + 6, 192 - leftSoftKey * 11,
					Graphics.TOP | Graphics.LEFT);
		}
		if (rightSoftKey != 7) {
			g.setClip(softKeyX[1], 189, 42, 17);
			drawImage(partImage, softKeyX[1] - 146, 91, Graphics.TOP
					| Graphics.LEFT);
			g.setClip(softKeyX[1] + 6, 192, 29, 11);
			drawImage(softKeyImage, softKeyX[1] + 6, 192 - rightSoftKey * 11, Graphics.TOP
					| Graphics.LEFT);
		}
	}

	/**
	 * render does not clear the screen for screen 16, so the dialog appears over the last painted
	 * frame. The labels are fixed rows (192 - 148) / 11 = 4 and (192 - 181) / 11 = 1.
	 */
	private void paintMessage(Graphics g) {
		paintDialog(g);

		g.setClip(softKeyX[0], 189, 42, 17);
		drawImage(partImage, softKeyX[0] - 146, 91, Graphics.TOP
				| Graphics.LEFT);
		g.setClip(softKeyX[0] + 6, 192, 29, 11);
		drawImage(softKeyImage, softKeyX[0] + 6, 148, Graphics.TOP
				| Graphics.LEFT);

		g.setClip(softKeyX[1], 189, 42, 17);
		drawImage(partImage, softKeyX[1] - 146, 91, Graphics.TOP
				| Graphics.LEFT);
		g.setClip(softKeyX[1] + 6, 192, 29, 11);
		drawImage(softKeyImage, softKeyX[1] + 6, 181, Graphics.TOP
				| Graphics.LEFT);
	}

	/**
	 * Each wrapped line is centered within the 145 px dialog width, measured from dialogTextX.
	 */
	private void paintDialog(Graphics g) {
		paintBox(g, dialogX, dialogY, 145, dialogHeight, 6315098, 9275783,
				3552308);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(13157572);
		for (int i = 0; i < dialogLineCount; i++) {
			g.drawString(dialogLines[i], dialogTextX + (145 - font.stringWidth(dialogLines[i]))
					/ 2, dialogTextY + i * 20, Graphics.TOP
					| Graphics.LEFT);
		}

	}

	private void paintError(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, screenWidth, screenHeight);

		g.setColor(textColor);
		// Graphics is translated by x: lines are wrapped to the game area and centered on the
		// screen, which is its center too.
		String[] tempInfo = Tools.TextWrapper.wrapText(errorText, screenWidth - 2 * x, font);

		for (int i = 0; i < tempInfo.length; i++) {
			g.drawString(tempInfo[i], screenWidth / 2 - x, screenHeight / 2
					+ font.getHeight() * i, Graphics.HCENTER
					| Graphics.TOP);
		}
		// error.png holds two halves stacked vertically. The error screen shows the top half and
		// the info screen the bottom half.
		g.setClip(errorImageX, errorImageY, errorImage.getWidth(),
				errorImage.getHeight() / 2);
		if (screen == 14) {
			drawImage(errorImage, errorImageX, errorImageY, Graphics.TOP | Graphics.LEFT);
		} else if (screen == 15) {
			drawImage(errorImage, errorImageX, errorImageY - errorImage.getHeight() / 2,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * textMode chooses between boxed list rows and a single text page.
	 */
	private void paintContent(Graphics g) {
		switch (textMode) {
		case 0:
			paintList(g);
			break;
		case 1:
			paintTextPage(g);
			break;
		}
	}

	/**
	 * For each used row it draws both border slices, shading bands and round boxes in the normal
	 * style. The selected row is then painted again over them with the selected source offsets and
	 * colors.
	 */
	private void paintServerFrames(Graphics g) {
		for (int i = 0; i < serversPerPage; i++) {
			if (i + serverPageStart < serverCount) {
				if (serverFrameImage != null) {
					g.setClip(4, 25 + 39 * i, 4, 38);
					g.drawImage(serverFrameImage, -20, 25 + 39 * i, Graphics.TOP | Graphics.LEFT);
					g.setClip(157, 25 + 39 * i, 4, 38);
					g.drawImage(serverFrameImage, 129, 25 + 39 * i,
							Graphics.TOP | Graphics.LEFT);
					for (int band = 0; band < rowBandsNormal.length; band++) {
						drawRectBox(g, rowBandsNormal[band][0], rowBandsNormal[band][1], rowBandsNormal[band][2] + 39
								* i, rowBandsNormal[band][3], rowBandsNormal[band][4], true);
					}
					drawRoundBox(g, rowTopNormal[0], rowTopNormal[1], rowTopNormal[2] + 39 * i, rowTopNormal[3],
							rowTopNormal[4], true);
					drawRoundBox(g, rowBottomNormal[0], rowBottomNormal[1], rowBottomNormal[2] + 39
							* i, rowBottomNormal[3], rowBottomNormal[4], true);

					if (serverCursor == i) {
						g.setClip(4, 25 + 39 * i, 4, 38);
						g.drawImage(serverFrameImage, -12, 25 + 39 * i, Graphics.TOP | Graphics.LEFT);
						g.setClip(157, 25 + 39 * i, 4, 38);
						g.drawImage(serverFrameImage, 137, 25 + 39 *
								i, Graphics.TOP | Graphics.LEFT);

						for (int band = 0; band < rowBandsNormal.length; band++) {
							drawRectBox(g, rowBandsSelected[band][0], rowBandsSelected[band][1], rowBandsSelected[band][2] + 39
									* i, rowBandsSelected[band][3], rowBandsSelected[band][4], true);
						}
						drawRoundBox(g, rowTopSelected[0], rowTopSelected[1], rowTopSelected[2] + 39 * i, rowTopSelected[3],
								rowTopSelected[4], true);
						drawRoundBox(g, rowBottomSelected[0], rowBottomSelected[1], rowBottomSelected[2] + 39 * i, rowBottomSelected[3],
								rowBottomSelected[4], true);
					}
				}
			}
		}
	}

	private void paintFriendInfo(Graphics g) {
		paintBackground(g);
		paintFrame(g);
		paintContent(g);
		paintSoftKeys(g);
	}

	private void paintFriends(Graphics g) {
		paintBackground(g);
		paintFrame(g);
		paintContent(g);
		paintSoftKeys(g);
		if (popupShown) {
			paintPopupMenu(g);
		}
		if (dialogShown) {
			paintDialog(g);
		}
	}

	private void paintHelpText(Graphics g) {
		paintBackground(g);
		paintFrame(g);
		paintContent(g);
		paintSoftKeys(g);
	}

	private void paintHelpMenu(Graphics g) {
		paintBackground(g);
		paintFrame(g);
		paintContent(g);
		paintSoftKeys(g);
	}

	private void paintNotice(Graphics g) {
		paintBackground(g);
		paintFrame(g);
		paintContent(g);
		paintSoftKeys(g);
	}

	/**
	 * Tiles the top and bottom edges 10 px at a time, draws the four frame pieces and the title
	 * plate, picks the title row by titleIndex, then adds the scroll arrows and the line between
	 * them.
	 */
	public final void paintFrame(Graphics g) {
		for (int i = 0; i < topEdgeCount; i++) {
			g.setClip(frameX[0] + frameW[0] + i * 10, frameY[0], 10, 11);
			drawImage(partImage, frameX[0] + frameW[0] + i * 10 - 10,
					frameY[0] - 0, Graphics.TOP | Graphics.LEFT);
		}

		for (int i = 0; i < bottomEdgeCount; i++) {
			g.setClip(frameX[2] + frameW[2] + i * 10, frameY[2], 10, 6);
			drawImage(partImage, frameX[2] + frameW[2] + i * 10 - 10, frameY[2] - 11,
					Graphics.TOP | Graphics.LEFT);
		}

		for (int i = 0; i < 4; i++) {
			g.setClip(frameX[i], frameY[i], frameW[i], frameH[i]);
			drawImage(partImage, frameX[i] - frameSrcX[i], frameY[i] - frameSrcY[i],
					Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(12, 2, 44, 17);
		drawImage(partImage, 12 - 41, 2, Graphics.TOP | Graphics.LEFT);
		g.setClip(44, 2, 44, 17);
		drawImage(partImage, 44 - 57, 2, Graphics.TOP | Graphics.LEFT);

		g.setClip(23, 4, 53, 13);
		drawImage(titleImage, 23, 4 - titleIndex * 13, Graphics.TOP | Graphics.LEFT);

		for (int i = 0; i < 2; i++) {
			g.setClip(167, scrollArrowY[i], 7, 5);
			drawImage(partImage, 167 - scrollArrowSrcX[i], scrollArrowY[i] - 43, Graphics.TOP
					| Graphics.LEFT);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(9372686);
		g.drawLine(170, scrollArrowY[0] + 5, 170, scrollArrowY[1] - 1);

	}

	/**
	 * Nine 12 x 8 cells sit 13 px apart. The cell at loadingStep shows frame offset 36, cells up
	 * to two away show 12 * (3 - distance), and the rest show frame 0. With loadingStep 4, cells 3
	 * and 5 use 24, cells 2 and 6 use 12.
	 */
	private void paintLoading(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(textColor);
		g.drawString(loadingText + dots[animFrame / 2], screenWidth / 2 - x, screenHeight
				/ 2, Graphics.HCENTER | Graphics.TOP);

		for (int i = 0; i < 9; i++) {
			g.setClip(loadingX + i * 13, loadingY, 12, 8);
			if (i < loadingStep && i > loadingStep - 3) {
				drawImage(loadingImage, loadingX + i * 13 - (3 - (loadingStep - i)) * 12,
						loadingY, Graphics.TOP | Graphics.LEFT);
			} else if (i > loadingStep && i < loadingStep + 3) {
				drawImage(loadingImage, loadingX + i * 13 - (3 - (i - loadingStep)) * 12,
						loadingY, Graphics.TOP | Graphics.LEFT);
			} else if (i == loadingStep) {
				drawImage(loadingImage, loadingX + i * 13 - 36, loadingY, Graphics.TOP
						| Graphics.LEFT);
			} else {
				drawImage(loadingImage, loadingX + i * 13, loadingY, Graphics.TOP
						| Graphics.LEFT);
			}
		}
	}

	/**
	 * Draws the corners and logo, the five icons with the selected one offset by
	 * bounceOffsets[menuBounce], the selected label, the footer and the soft keys, then the logout
	 * dialog if it is open.
	 */
	private void paintMainMenu(Graphics g) {
		paintBackground(g);

		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 2; j++) {
				g.setClip(cornerX[i][j], cornerY[i][j], cornerWidths[j], cornerHeights[j]);

				drawImage(partImage, cornerX[i][j] - cornerSrcX[i][j], cornerY[i][j]
						- cornerSrcY[i][j], Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(60, 15, 55, 35);
		drawImage(partImage, 2, -76, Graphics.TOP | Graphics.LEFT);

		for (int i = 0; i < 5; i++) {
			if (i != menuIndex) {
				g.setClip(menuIconX[i], 93, 29, 23);
				drawImage(partImage, menuIconX[i] - menuIconSrcX[i], 93 - menuIconSrcY[i],
						Graphics.TOP | Graphics.LEFT);
			} else {
				g.setClip(menuIconX[i], 93, 29, 23);
				drawImage(partImage, menuIconX[i] - menuIconSrcX[i], 93 - menuIconSrcY[i] - bounceOffsets[menuBounce],
						Graphics.TOP | Graphics.LEFT);
			}
			// Picks the label row in font3.png: index 0 uses row 5, index 4 uses row 0, and
			// indexes 1 to 3 use their own row. The label sits at x = 8 + 34 * menuIndex, under
			// the selected icon.
			int item = menuIndex;
			if (menuIndex == 0) {
				item = 4;
			} else if (menuIndex == 4) {
				item = 0;
			}
			g.setClip(menuLabelRect[0] + menuLabelRect[2] * menuIndex, menuLabelRect[1], menuLabelRect[4],
					menuLabelRect[5]);
			if (item != 4) {
				drawImage(menuLabelImage, menuLabelRect[0] + menuLabelRect[2] * menuIndex,
						menuLabelRect[1] - menuLabelRect[5] * item, Graphics.TOP | Graphics.LEFT);
			} else {
				drawImage(menuLabelImage, menuLabelRect[0] + menuLabelRect[2] * menuIndex,
						menuLabelRect[1] - menuLabelRect[5] * (item + 1), Graphics.TOP | Graphics.LEFT);
			}

			g.setClip(menuIconX[i], 119, 29, 17);
			drawImage(partImage, menuIconX[i] - 41, 76,
					Graphics.TOP | Graphics.LEFT);
		}

		// footerImage is not checked for null here; showMainMenu loads it before this screen is
		// painted.
		g.setClip(45, 143, footerImage.getWidth(), footerImage.getHeight());
		g.drawImage(footerImage, 45, 143, Graphics.TOP | Graphics.LEFT);

		paintSoftKeys(g);
		if (dialogShown) {
			paintDialog(g);
		}
	}

	private void paintNewsDetail(Graphics g) {
		paintBackground(g);
		paintFrame(g);
		paintContent(g);
		paintSoftKeys(g);
	}

	private void paintNews(Graphics g) {
		paintBackground(g);
		paintFrame(g);
		paintContent(g);
		paintSoftKeys(g);
		if (popupShown) {
			paintPopupMenu(g);
		}
	}

	/**
	 * Fills the popup box, tiles its four edges and draws the corners and side pieces. It then
	 * draws a two-strip highlight at row popupCursor (20 px per row) and the labels centered in
	 * popupTextWidth.
	 */
	public final void paintPopupMenu(Graphics g) {
		g.setClip(popupLeft, popupTop, popupWidth, popupHeight);
		g.setColor(13591599);
		g.fillRect(popupLeft, popupTop, popupWidth, popupHeight);

		for (int i = 0; i < popupEdgeCounts[0]; i++) {
			g.setClip(popupCornerX[0], popupCornerY[0] + i * 10, 10, 10);
			drawImage(popupImage, popupCornerX[0] - popupEdgeSrcX[0], popupCornerY[0] + i
					* 10 - popupEdgeSrcY[0], Graphics.TOP | Graphics.LEFT);
		}

		for (int i = 0; i < popupEdgeCounts[1]; i++) {
			g.setClip(popupCornerX[3], popupCornerY[1] + i * 10, 10, 10);
			drawImage(popupImage, popupCornerX[3] - popupEdgeSrcX[1], popupCornerY[1] + i
					* 10 - popupEdgeSrcY[1], Graphics.TOP | Graphics.LEFT);
		}

		for (int i = 0; i < popupEdgeCounts[2]; i++) {
			g.setClip(popupCornerX[0] + i * 10, popupCornerY[0], 10, 10);
			drawImage(popupImage, popupCornerX[0] + i * 10 - popupEdgeSrcX[2],
					popupCornerY[0] - popupEdgeSrcY[2], Graphics.TOP | Graphics.LEFT);
		}

		for (int i = 0; i < popupEdgeCounts[3]; i++) {
			g.setClip(popupCornerX[2] + popupCornerW[2] + i * 10, popupCornerY[3], 10, 10);
			drawImage(popupImage, popupCornerX[2] + popupCornerW[2] + i * 10 - popupEdgeSrcX[3],
					popupCornerY[3] - popupEdgeSrcY[3], Graphics.TOP | Graphics.LEFT);
		}

		for (int i = 0; i < 4; i++) {
			g.setClip(popupCornerX[i], popupCornerY[i], popupCornerW[i], popupCornerH[i]);
			drawImage(popupImage, popupCornerX[i] - popupCornerSrcX[i], popupCornerY[i] - popupCornerSrcY[i],
					Graphics.TOP | Graphics.LEFT);
		}

		for (int i = 0; i < 2; i++) {
			g.setClip(popupSideX[i], popupSideY[i], 7, 26);
			drawImage(popupImage, popupSideX[i] - popupSideSrcX[i], popupSideY[i] - popupSideSrcY[i],
					Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(popupHighlightX, popupTextY + 20 * popupCursor, 78, popupRowHeight);
		drawImage(lightFrameImage, popupHighlightX, popupTextY + 20 * popupCursor, Graphics.TOP | Graphics.LEFT);
		g.setClip(popupHighlightX, popupTextY + 20 * popupCursor + 4, 78, popupRowHeight);
		drawImage(lightFrameImage, popupHighlightX, popupTextY + 20 * popupCursor + 4, Graphics.TOP | Graphics.LEFT);

		g.setColor(255, 255, 255);
		g.setClip(0, 0, screenWidth, screenHeight);
		for (int i = 0; i < popupItemCount; i++) {
			g.drawString(popupItems[i], popupTextX + (popupTextWidth - font.stringWidth(popupItems[i]))
					/ 2, popupTextY + 20 * i, Graphics.TOP | Graphics.LEFT);
		}
	}

	private void paintMyInfo(Graphics g) {
		paintBackground(g);
		paintFrame(g);
		paintContent(g);
		if (scroll == 0) {
			g.setClip(135, 30, 22, 22);
			// platform_head.png holds 22 px heads side by side, one per head index starting at 1.
			// The head is drawn only on the first page.
			g.drawImage(headImage, 135 - 22 * (MNGMIDlet.getMyPassport().avatarIndex - 1), 30, Graphics.TOP | Graphics.LEFT);
		}
		paintSoftKeys(g);
		if (popupShown) {
			paintPopupMenu(g);
		}
	}

	/**
	 * Fills the interior, draws a 2 px border in border color and a 1 px inner rim in colorIn. The
	 * border rectangles start 1 px in from each corner, so the corners stay open.
	 */
	private static void paintBox(Graphics g, int x, int y, int width, int height, int colorOut, int border, int colorIn) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(colorOut);
		g.fillRect(x + 2, y + 2, width - 4, height - 4);
		g.setColor(border);
		g.fillRect(x + 1, y, width - 2, 2);
		g.fillRect(x + 1, y + height - 2, width - 2, 2);
		g.fillRect(x, y + 1, 2, height - 2);
		g.fillRect(x + width - 2, y + 1, 2, height - 2);
		g.setColor(colorIn);
		g.fillRect(x + 2, y + 1, width - 4, 1);
		g.fillRect(x + 2, y + height - 2, width - 4, 1);
		g.fillRect(x + 1, y + 2, 1, height - 4);
		g.fillRect(x + width - 2, y + 2, 1, height - 4);
	}

	/**
	 * The clip is the rectangle plus a 2 px margin, so an outline drawn with drawRect is not cut
	 * off.
	 */
	public static void drawRectBox(Graphics g, int color, int anchorX, int anchorY, int width, int height,
			boolean b) {
		g.setColor(color);
		g.setClip(anchorX, anchorY, width + 2, height + 2);
		if (b) {
			g.fillRect(anchorX, anchorY, width, height);
		} else {
			g.drawRect(anchorX, anchorY, width, height);
		}
	}

	public static void drawRoundBox(Graphics g, int color, int anchorX, int anchorY, int width, int height,
			boolean b) {
		g.setColor(color);
		g.setClip(anchorX, anchorY, width + 5, height + 5);
		if (b) {
			g.fillRoundRect(anchorX, anchorY, width, height, 3, 3);
		} else {
			g.drawRoundRect(anchorX, anchorY, width, height, 3, 3);
		}
	}

	private void paintSplash(Graphics g) {
		g.setClip(0, 0, gameWidth, gameHeight);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, gameWidth, gameHeight);

		g.setClip(0, 0, gameWidth, gameHeight);
		drawImage(splashImages[splashIndex], gameWidth / 2, gameHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Row i occupies 53 px from y = 25 + 53 * i: four background tiles 10 px apart (light on the
	 * cursor row), a border, four corners, the title at +4, the detail line at +24, and a marker.
	 * For row 1 the title is at y = 82 and the detail at 102.
	 */
	private void paintList(Graphics g) {
		for (int i = 0; i < visibleRows && i + scroll < itemCount; i++) {
			if (cursor == i) {
				for (int j = 0; j < 4; j++) {
					g.setClip(rowFrame[0], rowFrame[1] + i * 53 + j
							* rowFrame[4], rowFrame[2], rowFrame[3]);
					drawImage(lightFrameImage, rowFrame[0], rowFrame[1] + i * 53 + j
							* rowFrame[4], Graphics.TOP | Graphics.LEFT);
				}
			}
			else {
				for (int j = 0; j < 4; j++) {
					g.setClip(rowFrame[0], rowFrame[1] + i * 53 + j
							* rowFrame[4], rowFrame[2], rowFrame[3]);
					drawImage(darkFrameImage, rowFrame[0], rowFrame[1] + i * 53 + j
							* rowFrame[4], Graphics.TOP | Graphics.LEFT);
				}
			}

			g.setClip(boxX[0], boxY[textMode][0] + i * 53, 158, boxHeights[textMode] + 1);

			g.setColor(13392948);
			g.drawLine(boxX[0] + 10, boxY[textMode][0] + i * 53, boxX[1], boxY[textMode][1]
					+ i * 53);
			g.drawLine(boxX[1] + 10 - 1, boxY[textMode][1] + 10 + i * 53,
					boxX[3] + 10 - 1, boxY[textMode][3] + i * 53);
			g.drawLine(boxX[2] + 10, boxY[textMode][2] + 10 + i * 53 - 1, boxX[3],
					boxY[textMode][3] + 10 + i * 53 - 1);
			g.drawLine(boxX[0], boxY[textMode][0] + 10 + i * 53, boxX[2], boxY[textMode][2] + i
					* 53);

			g.setColor(10234627);
			g.drawLine(boxX[0] + 10, boxY[textMode][0] + 1 + i * 53, boxX[1], boxY[textMode][1] + 1
					+ i * 53);
			g.drawLine(boxX[1] + 10 - 2, boxY[textMode][1] + 10 + i * 53, boxX[3] + 10 - 2,
					boxY[textMode][3] + i * 53);
			g.drawLine(boxX[2] + 10, boxY[textMode][2] + 10 - 2 + i * 53, boxX[3],
					boxY[textMode][3] + 10 - 2 + i * 53);
			g.drawLine(boxX[0] + 1, boxY[textMode][0] + 10 + i * 53, boxX[2] + 1, boxY[textMode][2]
					+ i * 53);

			for (int j = 0; j < 4; j++) {
				g.setClip(boxX[j], boxY[textMode][j] + i * 53, 10, 10);
				drawImage(partImage, boxX[j] - boxSrcX[j], boxY[textMode][j] - boxSrcY[j]
						+ i * 53, Graphics.TOP | Graphics.LEFT);
			}
			g.setColor(255, 255, 255);
			if (subItems != null) {
				// The detail text goes through the reused buffer before being drawn.
				buffer.delete(0, buffer.length());
				buffer.append(subItems[i + scroll]);

				drawScrollingString(g, buffer.toString(), boxX[0] + 14, boxY[textMode][0] + 24 + i * 53,
						135, font);
			}

			drawScrollingString(g, items[i + scroll], boxX[0] + 14, boxY[textMode][0] + 4 + i * 53, 135, font);

			g.setClip(147 + boxX[0], 38 + boxY[textMode][0] + i * 53, 8, 8);
			drawImage(partImage, 147 + boxX[0] - 70, 38 + boxY[textMode][0] + i * 53 - 43,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Seven 15 px rows of font2.png are placed 19 px apart. The selected item is drawn from the
	 * strip's 78 px offset column. Its arrows step through two frames with animFrame / 2, and
	 * two-color brackets frame it.
	 */
	private void paintLoginMenu(Graphics g) {
		paintBackground(g);
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 2; j++) {
				g.setClip(cornerX[i][j], cornerY[i][j], cornerWidths[j], cornerHeights[j]);
				drawImage(partImage, cornerX[i][j] - cornerSrcX[i][j], cornerY[i][j] - cornerSrcY[i][j],
						Graphics.TOP | Graphics.LEFT);
			}
		}

		g.setClip(60, 15, 55, 35);
		drawImage(partImage, 2, -76, Graphics.TOP | Graphics.LEFT);

		for (int i = 0; i < 7; i++) {
			g.setClip(49, 61 + i * 19, 78, 15);
			if (loginIndex != i) {
				drawImage(loginMenuImage, 49, 61 + i * 19 - i * 15, Graphics.TOP | Graphics.LEFT);
			} else {
				drawImage(loginMenuImage, -29, 61 + i * 19 - i * 15, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(31, loginIndex * 19 + 65, 6, 9);
		drawImage(partImage, -90 - animFrame / 2 * 6, loginIndex * 19 + 65 - 115, Graphics.TOP | Graphics.LEFT);
		g.setClip(139, loginIndex * 19 + 65, 6, 9);
		drawImage(partImage, 18 - (3 - animFrame / 2) * 6, loginIndex * 19 + 65 - 115,
				Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(10234627);
		g.fillRect(37, 68 + loginIndex * 19, 9, 1);
		g.fillRect(45, 69 + loginIndex * 19, 1, 9);
		g.fillRect(45, 77 + loginIndex * 19, 86, 1);
		g.fillRect(130, 69 + loginIndex * 19, 1, 9);
		g.fillRect(130, 68 + loginIndex * 19, 9, 1);
		g.setColor(13392948);
		g.fillRect(37, 69 + loginIndex * 19, 8, 1);
		g.fillRect(44, 70 + loginIndex * 19, 1, 9);
		g.fillRect(45, 78 + loginIndex * 19, 86, 1);
		g.fillRect(131, 70 + loginIndex * 19, 1, 8);
		g.fillRect(131, 69 + loginIndex * 19, 8, 1);
	}

	// text wider than w scrolls as a marquee
	public final void drawScrollingString(Graphics g, String s, int x, int y, int w, Font textFont) {
		int tempWidth = textFont.stringWidth(s);
		if (tempWidth < w) {
			g.setClip(x, y, w, textFont.getHeight());
			g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			// The text shifts left by marqueeOffset, wrapped at the text width, and a second copy
			// fills any gap at the right. With a width of 200, w of 135 and an offset of 150, the
			// first copy ends at x + 50 and the second starts there.
			int clipStartX = x - marqueeOffset % tempWidth;

			g.setClip(x, y, w, textFont.getHeight());
			g.drawString(s, clipStartX, y, Graphics.TOP | Graphics.LEFT);

			if (clipStartX + tempWidth < x + w) {
				g.drawString(s, clipStartX + tempWidth, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Sets refreshing and asks for the friend list again while the friends screen is open.
	 */
	private void refreshFriends() {
		refreshing = true;
		lobbyRequester.requestFriends();
	}

	/**
	 * Drops the per-screen images and the room view's images, so only the next screen's images are
	 * loaded. loadingImage and mailImage are kept.
	 */
	public final void releaseImages() {
		splashImages[0] = null;
		splashImages[1] = null;
		lightFrameImage = null;
		darkFrameImage = null;
		bgSprite = null;
		partImage = null;
		bgImage = null;
		softKeyImage = null;
		loginMenuImage = null;
		menuLabelImage = null;
		titleImage = null;
		popupImage = null;
		errorImage = null;
		serverFrameImage = null;
		serverMarkImage = null;
		serverLabelImage = null;
		indexDigitsImage = null;
		countDigitsImage = null;
		serverLogoImage = null;
		footerImage = null;
		if (roomUi != null) {
			roomUi.releaseImages();
		}
	}

	/**
	 * The first call clears the screen and translates graphics by (x, y). Translation adds up
	 * across calls, so it happens only once. Every other screen is cleared and repainted each
	 * frame; screen 16 draws its dialog over the old frame.
	 */
	public final void render() {
		if (firstPaint) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.translate(x, y);
			firstPaint = false;
		}
		if (screen != 16) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);

			switch (screen) {
			case 0:
				paintSplash(graphics);
				break;
			case 1:
				paintLoginMenu(graphics);
				break;
			case 2:
				paintAbout(graphics);
				break;
			case 4:
				paintMainMenu(graphics);
				break;
			case 5:
				paintNews(graphics);
				break;
			case 6:
				paintFriends(graphics);
				break;
			case 7:
				paintMyInfo(graphics);
				break;
			case 9:
				paintNewsDetail(graphics);
				break;
			case 10:
				paintFriendInfo(graphics);
				break;
			case 12:
				paintLoading(graphics);
				break;
			case 14:
			case 15:
				paintError(graphics);
				break;
			case 17:
				paintHelpMenu(graphics);
				break;
			case 18:
				paintHelpText(graphics);
				break;
			case 19:
				if (roomUi != null) {
					roomUi.paint(graphics);
				}
				break;
			case 20:
				paintNotice(graphics);
				break;
			case 21:
				paintServerList(graphics);
				break;
			}

			// blinking mail icon while messages are waiting
			if (!messages.isEmpty()) {
				// The icon is drawn 30 px from the right screen edge, because x is subtracted from
				// the translated origin.
				if (mailBlink % 2 == 0) {
					graphics.setClip(0, 0, screenWidth, screenHeight);
					drawImage(mailImage, screenWidth - 30 - x, 10, Graphics.TOP | Graphics.LEFT);
				}
			}

		} else {
			paintMessage(graphics);
		}
	}

	/**
	 * While a transition is pending, each frame only grows the squares by 5: five frames from 0,
	 * the last of which clears the flags. The following frames shrink the squares back to 0 while
	 * the new screen renders beneath them. Keys are processed only once the squares are gone.
	 */
	public void run() {
		while (running) {
			frameStart = System.currentTimeMillis();

			if (transitionPending || fading) {
				if (fading == false) {
					fading = true;
				}
				if (transitionSize < transitionCell) {
					transitionSize += 5;
				} else {
					fading = false;
					transitionPending = false;
				}
			} else {
				if (transitionSize > 0) {
					transitionSize -= 5;
				}
				switch (screen) {
				case 0:
					// Each of the two splash images shows for splashTicks (20) frames; the login
					// menu follows after 40 frames.
					animFrame++;
					if (animFrame == splashTicks) {
						splashIndex = 1;
					} else if (animFrame == splashTicks * 2) {
						showLoginMenu();
					}
					break;
				case 1:
					animFrame = ++animFrame % 4;
					break;
				case 4:
					if (menuBounce < bounceOffsets.length - 1) {
						menuBounce++;
					}
					break;
				case 6:
					// Refreshes the friend list every 51 frames while the friends screen is shown.
					if (refreshTicks < 50) {
						refreshTicks++;
					} else {
						refreshFriends();
						refreshTicks = 0;
					}
					break;
				case 12:
					// animFrame cycles 0..5 for the dots and loadingStep cycles 0..8 for the bar.
					animFrame = (++animFrame % 6);
					loadingStep = (++loadingStep % 9);

					if (refetchServers) {
						if (refetchTicks < 5) {
							refetchTicks++;
						} else {
							refetchServers = false;
							com.si.mng.communication.mobile.MobileSocketClient.requestFrontendList();
						}
					}

					// requestPending makes the login or passport search go out only once, on the
					// first loading frame after the network has started.
					if (MNGMIDlet.startNet) {
						if (loginMode == 1)
						{
							if (requestPending) {
								accountRequester
										.login(MNGMIDlet.uin,
												MNGMIDlet.gameID);
								requestPending = false;
							}
						} else if (loginMode == 2)
						{
							if (requestPending) {
								accountRequester.searchPassport(
										MNGMIDlet.uin);
								requestPending = false;
							}
						}
					}
					break;
				case 19:
					if (roomUi != null) {
						roomUi.tick();
					}
					break;
				}

				// Repeat timing: a press sets the counter to 0 and the tenth frame after it
				// repeats. The next frame drops the counter to 8, so the key then repeats every
				// third frame (10, 8, 9, 10, ...).
				if (repeatTicks < 10) {
					repeatTicks++;
				} else {
					repeatTicks = 8;
				}
				if (transitionSize <= 0) {
					processKeys();
				}

				marqueeOffset += 1;
				if (!messages.isEmpty()) {
					mailBlink++;
				}

				try {
					// While a transition is pending, the old frame stays on screen and only the
					// squares are drawn over it.
					if (!transitionPending) {
						render();
					}
				} catch (Exception e) {
					// a frame that fails to draw is skipped
				}
			}

			if (transitionSize != 0) {
				paintTransition(graphics);
			}

			flushGraphics();

			frameEnd = System.currentTimeMillis();
			frameDuration = frameEnd - frameStart;
			// Frames that ran over 100 ms are followed by the next one with no sleep.
			if (frameDuration < frameTime) {
				try {
					Thread.sleep(frameTime - frameDuration);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		// Exit and update run on the game thread after the loop has ended.
		if (exitRequested) {
			midlet.exit();
		}
		if (updateRequested) {
			MNGMIDlet.getUpdate();
		}
	}

	/**
	 * Must be called before showServerList, which reads servers.length.
	 */
	public final void setServers(com.si.mng.frontend.UserInfo[] serverList) {
		servers = serverList;
	}

	/**
	 * Up and down wrap over the seven items.
	 */
	private void loginMenuKeyPressed(int keyCode) {
		if (keyCode == Key.Codes.up) {
			loginIndex = (loginIndex > 0 ? loginIndex - 1 : 6);
		} else if (keyCode == Key.Codes.down) {
			loginIndex = (loginIndex < 6 ? loginIndex + 1 : 0);
		}
	}

	/**
	 * Register (0) and recharge (3) open input forms with ids 0 and 17. Login (1) and passport
	 * search (2) start the network if needed and only mark the request; the loading screen sends
	 * it.
	 */
	private void loginMenuKeyReleased(int keyCode) {
		if (keyCode == Key.Codes.fire || keyCode == Key.Codes.confirm) {
			switch (loginIndex) {
			case 0:
				if (!MNGMIDlet.startNet) {
					MNGMIDlet.startNet(
							MNGMIDlet.selectArea_IP, MNGMIDlet.selectArea_Port);
				}

				showInputBox("注册新通行证：", 0);
				break;
			case 1:
				if (!MNGMIDlet.startNet) {
					MNGMIDlet.startNet(
							MNGMIDlet.selectArea_IP, MNGMIDlet.selectArea_Port);
				}

				requestPending = true;
				loginMode = 1;
				showLoading("账号登录中...");
				break;
			case 2:
				if (!MNGMIDlet.startNet) {
					MNGMIDlet.startNet(
							MNGMIDlet.selectArea_IP, MNGMIDlet.selectArea_Port);
				}

				requestPending = true;
				loginMode = 2;

				showLoading("正在获取帐号...");
				break;
			case 3:
				showInputBox("请选择你的充值方式", 17);
				break;
			case 4:
				showHelpMenu();
				break;
			case 5:
				showAbout();
				break;
			case 6:
				exitRequested = true;
				running = false;
				break;
			}
		}
	}

	/**
	 * Fades the next frames to black before the newly selected screen is drawn.
	 */
	public final void startTransition() {
		transitionPending = true;
	}

	private void infoKeyReleased() {
		switch (infoId) {
		case 40:
			showMainMenu();
			break;
		case 41:
			// Inside a room, info 41 returns to the room instead of refreshing friends.
			if (previousScreen == 19) {
				if (roomUi != null) {
					roomUi.updateView();
				}
				return;
			} else {
				lobbyRequester.requestFriends();

				showLoading("正在获取玩家资料");
				break;
			}
		case 42:
			lobbyRequester.requestFriends();

			showLoading("正在获取玩家资料");
			break;
		}
	}

	/**
	 * Shows the last form again, creating its avatar picker if needed and reloading the picker's
	 * resources, so input can be corrected after an error.
	 */
	public final void returnToForm() {
		if (form != null) {
			if (form.avatarPicker == null) {
				form.avatarPicker = new HeadSelectorItem(
						form.avatarIndex);
			}
			form.avatarPicker.initResources();
			midlet.switchDisplayable(form);
		}
	}

	/**
	 * Records the current screen and always builds a new form with the given prompt and menu id.
	 */
	public final void showInputBox(String prompt, int menuId) {
		if (form != null)
		{
			form = null;
		}

		previousScreen = screen;

		form = new AccountForm(this, prompt,
				menuId);
		form.buildItems();
		midlet.switchDisplayable(form);
	}

	/**
	 * Shows the about text as a page. Only the back label is shown, on whichever side the back key
	 * sits; previousScreen is left unchanged.
	 */
	private void showAbout() {
		startTransition();
		releaseImages();

		screen = 2;

		titleIndex = 8;
		setText(aboutText);

		if (Key.Codes.back == Key.Codes.leftSoft) {

			setSoftKeys(1, 7);
		} else {
			setSoftKeys(7, 1);
		}
		cursor = 0;
	}

	/**
	 * setList(helpMenu) loads the frame images and resets the list state. The six server images
	 * then load until the first one that fails. servers must already be set.
	 */
	public final void showServerList() {
		startTransition();
		releaseImages();

		previousScreen = screen;

		screen = 21;

		titleIndex = 7;
		setList(helpMenu);

		try {
			if (serverFrameImage == null) {
				serverFrameImage = Image.createImage("/PlatformImage/part3.png");
			}
			if (serverMarkImage == null) {
				serverMarkImage = Image.createImage("/PlatformImage/part4.png");
			}
			if (indexDigitsImage == null) {
				indexDigitsImage = Image.createImage("/PlatformImage/num1.png");
			}
			if (countDigitsImage == null) {
				countDigitsImage = Image.createImage("/PlatformImage/num2.png");
			}
			if (serverLabelImage == null) {
				serverLabelImage = Image.createImage("/PlatformImage/zi6.png");
			}
			if (serverLogoImage == null) {
				serverLogoImage = Image.createImage("/PlatformImage/serverLogo.png");
			}
		} catch (IOException e) {
			// missing images are simply not drawn
		}

		if (Key.Codes.back == Key.Codes.leftSoft) {

			setSoftKeys(1, 0);
		} else {

			setSoftKeys(0, 1);
		}
		cursor = 0;
		serverCount = servers.length;
	}

	/**
	 * Opens a reply form with menu id 3, addressed to the given player id and nickname.
	 */
	public final void showReplyForm(long playerid, String playername) {
		if (form != null) {
			form = null;
		}
		form = new AccountForm(this, "回复消息：",
				3);
		form.playerId = playerid;
		form.nickName = playername;

		form.buildItems();
		midlet.switchDisplayable(form);
	}

	/**
	 * Takes the oldest sender and text pair from messages, so the queue must hold both; it shows
	 * them as a dialog without a transition.
	 */
	private void showMessage() {
		previousScreen = screen;
		screen = 16;

		if (mailImage == null) {
			try {
				mailImage = Image.createImage("/PlatformImage/mail.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		messageSender = (String) messages.firstElement();
		messages.removeElementAt(0);
		messageText = (String) messages.firstElement();
		messages.removeElementAt(0);

		setDialogText(messageSender + "说：" + messageText);

	}

	/**
	 * Shows an error page whose id errorKeyPressed and errorKeyReleased map to a recovery step.
	 * The top half of error.png is drawn.
	 */
	public final void showError(int id, String message) {
		startTransition();
		releaseImages();

		screen = 14;

		errorId = id;
		errorText = message;

		try {
			errorImage = Image.createImage("/PlatformImage/error.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * index is the friend's absolute position in friends.
	 */
	public final void showFriendInfo(int index) {
		startTransition();
		releaseImages();
		previousScreen = screen;

		screen = 10;

		titleIndex = 2;

		friendIndex = index;
		setPassportText(friends[index]);

		if (Key.Codes.back == Key.Codes.leftSoft) {

			setSoftKeys(1, 3);
		} else {
			setSoftKeys(3, 1);
		}
		cursor = 0;
	}

	/**
	 * Builds name and status lines for each friend and prepares the popup and the offline dialog
	 * text. A null array shows a no-friends page with a single back label instead.
	 */
	public final void showFriends(MNGPassport[] passports) {
		startTransition();
		releaseImages();

		previousScreen = screen;

		screen = 6;

		titleIndex = 2;

		friends = passports;

		if (passports != null) {
			int friendNum = passports.length;
			friendNames = new String[friendNum];
			friendStates = new String[friendNum];

			for (int i = 0; i < friendNum; i++) {
				friendNames[i] = passports[i].nickname;
				friendStates[i] = passports[i].onlineState.equals("Yes") ? "状态：在线"
						: "状态：不在线";
			}

			setListWithDetails(friendNames, friendStates);
			setPopupMenu(friendMenu);

			setDialogText("该好友不在线，暂时无法发送消息给该好友！");

			if (Key.Codes.confirm == Key.Codes.leftSoft) {

				setSoftKeys(2, 1);
			} else {
				setSoftKeys(1, 2);
			}
			popupShown = false;

			dialogShown = false;

			refreshTicks = 0;

			popupCursor = 0;
		}
		else {
			setText("没有好友");
			if (Key.Codes.confirm == Key.Codes.leftSoft) {

				setSoftKeys(7, 1);
			} else {
				setSoftKeys(1, 7);
			}
		}

		cursor = 0;
	}

	/**
	 * Opens help page index as text; previousScreen is left unchanged.
	 */
	private void showHelpText(int index) {
		startTransition();
		releaseImages();

		screen = 18;

		titleIndex = 4;

		setText(helpTexts[index]);

		if (Key.Codes.back == Key.Codes.leftSoft) {

			setSoftKeys(1, 7);
		} else {
			setSoftKeys(7, 1);
		}
		cursor = 0;
	}

	public final void showHelpMenu() {
		startTransition();
		releaseImages();

		previousScreen = screen;

		screen = 17;

		titleIndex = 4;

		setList(helpMenu);

		if (Key.Codes.back == Key.Codes.leftSoft) {

			setSoftKeys(1, 0);
		} else {
			setSoftKeys(0, 1);
		}
		cursor = 0;
	}

	/**
	 * Shows the network-cost notice as a text page without changing screen or releasing images;
	 * the screen stays at its starting id 20.
	 */
	public final void showNetworkNotice() {
		startTransition();

		setText("尊敬的用户，本游戏需要进行联网，在游戏过程中产生的GPRS流量费用，将由中国移动收取，详情请咨询当地网络运营商。");
		if (Key.Codes.back == Key.Codes.leftSoft) {

			setSoftKeys(1, 0);
		} else {
			setSoftKeys(0, 1);
		}
		cursor = 0;
	}

	/**
	 * Centers the loading bar on a 108 px span, 38 px above the bottom: on a 176 px screen,
	 * loadingX = (176 - 108) / 2 = 34.
	 */
	public final void showLoading(String info) {
		startTransition();
		releaseImages();
		previousScreen = screen;

		screen = 12;

		loadingText = info;

		loadingX = (screenWidth - 36 * 3) / 2;
		loadingY = screenHeight - 8 - 30;
		animFrame = 0;
	}

	/**
	 * Loads the main-menu images itself instead of calling loadListImages, and prepares the logout
	 * dialog text with the dialog hidden.
	 */
	public final void showMainMenu() {
		startTransition();
		releaseImages();
		previousScreen = screen;

		screen = 4;

		try {
			if (partImage == null) {
				partImage = Image.createImage("/PlatformImage/part1.png");
			}
			if (bgImage == null) {
				bgImage = Image.createImage("/PlatformImage/bg.png");
			}
			if (softKeyImage == null) {
				softKeyImage = Image.createImage("/PlatformImage/font.png");
			}
			if (menuLabelImage == null) {
				menuLabelImage = Image.createImage("/PlatformImage/font3.png");
			}
			if (footerImage == null) {
				footerImage = Image.createImage("/PlatformImage/tx.png");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		menuIndex = 0;
		menuBounce = 0;
		bgSprite = new Sprite(bgImage);

		if (Key.Codes.confirm == Key.Codes.leftSoft) {

			setSoftKeys(0, 1);
		} else {
			setSoftKeys(1, 0);
		}

		setDialogText("注销账户！");

		dialogShown = false;
	}

	/**
	 * Builds the article page from the title, date and body of news[index].
	 */
	public final void showNewsDetail(int index) {
		startTransition();
		releaseImages();

		previousScreen = screen;

		screen = 9;

		String tempDate = news[index].date;

		setText("标题:" + news[index].title + "$" + "发送时间:" + tempDate
				+ "$" + news[index].body);

		if (Key.Codes.back == Key.Codes.leftSoft) {

			setSoftKeys(1, 7);
		} else {
			setSoftKeys(7, 1);
		}
		cursor = 0;
	}

	/**
	 * An empty or null array shows a no-news page. Otherwise each title and date becomes a list
	 * row with a popup.
	 */
	public final void showNews(MNGNews[] news) {
		startTransition();
		releaseImages();

		this.news = news;
		System.out.println("news:" + news);
		previousScreen = screen;

		screen = 5;

		titleIndex = 0;
		if (news != null && news.length > 0) {
			int newsNum = news.length;
			String[] aItems = new String[newsNum];
			String[] aSubItems = new String[newsNum];

			for (int i = 0; i < newsNum; i++) {
				aItems[i] = news[i].title;
				aSubItems[i] = news[i].date;
			}

			setListWithDetails(aItems, aSubItems);
			setPopupMenu(newsMenu);

			if (Key.Codes.confirm == Key.Codes.leftSoft) {

				setSoftKeys(2, 1);
			} else {
				setSoftKeys(1, 2);
			}
			popupShown = false;

			popupCursor = 0;
		} else {
			setText("没有公告消息");
			if (Key.Codes.confirm == Key.Codes.leftSoft) {

				setSoftKeys(7, 1);
			} else {
				setSoftKeys(1, 7);
			}
		}

		cursor = 0;
	}

	/**
	 * Loads the avatar strip and fills a text page from the player's own passport; the popup
	 * offers password change, profile change and back.
	 */
	public final void showMyInfo() {
		startTransition();
		releaseImages();

		try {
			headImage = Image.createImage("/PlatformImage/platform_head.png");
		} catch (IOException e) {
			e.printStackTrace();
		}

		previousScreen = screen;

		screen = 7;

		titleIndex = 1;

		String sex = MNGMIDlet.getMyPassport().gender == 0 ? "男" : "女";
		Calendar calendar;
		calendar = Calendar.getInstance();
		calendar.setTime(MNGMIDlet.getMyPassport().loginTime);
		System.out.println("Calendar:" + MNGMIDlet.getMyPassport().loginTime);

		setText(
				"游戏ID:$"
						+ MNGMIDlet.getMyPassport().accountId
						+ "$昵称：$"
						+ MNGMIDlet.getMyPassport().nickname + "$性别：$" + sex
						+ "$手机号码：$" + MNGMIDlet.getMyPassport().userName
						+ "$当前游戏积分:$"
						+ MNGMIDlet.getMyPassport().score + " 分");

		setPopupMenu(myInfoMenu);

		if (Key.Codes.back == Key.Codes.leftSoft) {

			setSoftKeys(1, 2);
		} else {
			setSoftKeys(2, 1);
		}

		popupShown = false;

		popupCursor = 0;
	}

	/**
	 * Tries to load the room module before the splash. The second splash image's path comes from
	 * the Cover application property.
	 */
	public final void showSplash() {

		startTransition();
		screen = 0;

		loadRoom();

		try {
			splashImages[0] = Image.createImage("/PlatformImage/slash.png");
			splashImages[1] = Image.createImage(midlet.getAppProperty("Cover"));
		} catch (IOException e) {
			e.printStackTrace();
		}

		splashIndex = 0;
		animFrame = 0;
	}

	/**
	 * Loads only the login images and always starts on the first item.
	 */
	public final void showLoginMenu() {
		startTransition();
		releaseImages();
		previousScreen = screen;
		screen = 1;

		loginIndex = 0;
		animFrame = 0;

		try {
			if (partImage == null) {
				partImage = Image.createImage("/PlatformImage/part1.png");
			}
			if (bgImage == null) {
				bgImage = Image.createImage("/PlatformImage/bg.png");
			}
			if (loginMenuImage == null) {
				loginMenuImage = Image.createImage("/PlatformImage/font2.png");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		bgSprite = new Sprite(bgImage);

	}

	/**
	 * Shows the info page; infoKeyReleased acts on id, and the bottom half of error.png is drawn.
	 */
	public final void showInfo(int id, String message) {
		startTransition();
		releaseImages();

		screen = 15;

		infoId = id;
		errorText = message;

		try {
			errorImage = Image.createImage("/PlatformImage/error.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

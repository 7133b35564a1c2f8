/*
 * A pre-battle lobby screen that first loads its images and waits for balance data, map data and
 * the player's own record from the server, then runs a set of sub-screens chosen by screenState:
 * room, map select, ammo setting, team config, army description, ammo shop, player info and help.
 * Each frame, processing() takes at most one packet into handleMessage and eases the side panel,
 * info box, soft-key buttons, pop-up menu and chat ticker toward their targets. switchScreen only
 * records pendingAction and starts the slide-out; the new screen's enter method runs once
 * everything is off screen. render() draws the current state and onKeyPressed routes keys to one
 * handler per screen, both sharing the static game state in BattleState, MapData and RedWarCanvas.
 * init() fills the text tables before run() performs the blocking load, and processing() and
 * render() do nothing until run() sets initialized.
 */
package jalrator;

import com.si.mng.communication.mobile.CommunicatorHolder;
import com.si.mng.communication.mobile.MobilePacket;
import com.si.mng.gamelogic.Communicator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so that run() can block while loading and waiting for server data; until it
 * finishes, processing() and render() return at once because initialized is still false.
 */
public final class PrepareScreen implements Runnable {
    private Image ammoBulletIcon;
    private Image ammoBulletBoxIcon;
    private Image ammoCurrentUbiIcon;
    private Image ammoBuyIcon;
    private Image ammoConsumeIcon;
    private Image ammoPriceIcon;
    private Image ammoStockGreyIcon;
    private Image ammoUbiIcon;
    private Image ammoNumberFrame;
    private Image ammoUnitIcon;
    private Image backgroundImage;
    private Image bulletCursorImage;
    private Image bulletImage;
    /**
     * Vertical offset that centres a button icon inside the 17-pixel button frame; setButtonIds
     * derives it from the height of button image 0 and applies it to every button.
     */
    private int buttonIconOffsetY;
    private int buttonFrameHeight;
    private int bottomBarHeight;
    private Image[] buttonImages;
    /**
     * Target state for the two soft-key buttons: true makes processing() slide them onto the
     * screen, false slides them off, and the screen switch waits until both are fully off.
     */
    private boolean buttonsVisible;
    private int bottomBarY;
    /**
     * Set once a buy request is sent; while it is set, the ammo shop dialog ignores keys unless a
     * server notice is also pending.
     */
    private boolean purchasePending;
    private Communicator communicator;
    private String[] helpLines;
    public static Image cursorXImage;
    public static Image cursorYImage;
    private Image dialogCornerImage;
    private Image[] disabledMenuImages;
    /**
     * Number of requested map files received so far; once it equals the length of
     * downloadMapNames, the downloaded maps are merged with the bundled ones by loadLocalMaps.
     */
    private int mapDownloadIndex;
    private String armsPath;
    private String mapPathPrefix;
    /**
     * Set while the leave-confirmation dialog is open, or after directExitGame has been called, so
     * that a repeated back key neither reopens the dialog nor exits twice.
     */
    private boolean leaveRequested;
    /**
     * Set by the room-parameter message; when true, map select offers only the first map of each
     * type and a failed ammo configuration still returns to the room.
     */
    public static boolean newbieRoomFlag;
    private Painter offscreenGraphics;
    /**
     * Guided walkthrough step: 0 means no guide, 1 means the guide chains screens together, and 2
     * means the closing hint is shown in the room. run() sets it to 1 for players who are not
     * spectating.
     */
    private int guideStep;
    private Image[] headImages;
    private Image headBackgroundImage;
    private String[] helpPages;
    private Image[] helpChoosedTitleImages;
    private Image helpChoosedTitleBgImage;
    private Image helpFrameImage = null;
    private Image[] helpNochoosedTitleImages;
    private Image helpNochoosedTitleBgImage = null;
    private Image holeBigImage;
    private Image holeSmallImage;
    private String savedLeftLabel;
    private int leftButtonIconOffsetX;
    private Image leftButtonFrameImage;
    private int leftButtonWidth;
    private int leftSlideStep;
    /**
     * Index into buttonImages for the left soft-key button; 12 means no button, and both draw
     * methods skip that value.
     */
    private int leftButtonIndex;
    private int leftButtonSlideWidth;
    private int leftButtonX;
    /**
     * Panel sizes indexed by screenState; index 2 is never used as a state, but the arrays are
     * sized so that screen 8 can be indexed.
     */
    private int[] panelHeights;
    private Image leftFrameImage;
    private boolean panelVisible;
    private int[] panelWidths;
    /**
     * Current per-frame movement of the side panel; processing() halves the remaining distance
     * into it each frame.
     */
    private int panelSlideStep;
    private boolean initialized;
    private boolean exitPending;
    private boolean friendAddPending;
    private Image[] mapNameImages;
    /**
     * Number of description lines that fit on one page, derived from the font height in
     * enterArmyDescription.
     */
    private int descLinesPerPage;
    private int itemsPerPage;
    private Image menuBgImage;
    private Image menuCursorImage;
    /**
     * Horizontal offsets from the screen centre for the two menu cursor images, one on each side
     * of the highlighted item.
     */
    private final int[] cursorOffsets;
    // 0: scrolling down, 1: scrolling up, 2: idle
    private int menuSlideState;
    private int menuFrameColor;
    private int menuHeight;
    /**
     * Position in the current menuTable row where visibleMenu starts; visibleMenu[2], the centred
     * slot, is the item that confirm acts on.
     */
    private int menuRotateIndex;
    /**
     * Rotation to use the next time a menu opens, or -1 for the default; it lets a submenu's back
     * entry return to the main menu with the entry that opened the submenu centred.
     */
    private int pendingMenuRotation;
    private boolean menuOpen;
    private Image[] menuImages;
    private int menuSlideStep;
    private int menuSlideOffset;
    /**
     * Menu rows: row 0 is the main menu and rows 1 and 2 are submenus. Each value indexes
     * menuImages and selects a case in handleRoomKey, and value 12 is the entry that returns to
     * row 0.
     */
    private int[][] menuTable;
    /**
     * Five consecutive entries of the open menu row, wrapping around, drawn 26 pixels apart; slot
     * 2 is the centred, selectable one.
     */
    private int[] visibleMenu;
    private int menuWidthStep;
    private int menuHeightStep;
    /**
     * Row of menuTable to show, or -1 for none; setting it and calling closeMenu makes
     * processing() reopen the menu with that row once it has shrunk to 50x30.
     */
    private int selectedMenu;
    private int menuWidth;
    private int menuX;
    private int menuY;
    private int messageHeight;
    private Image messageImage;
    private int scrollStep;
    private int scrollY;
    private Font font;
    private boolean connectionLost;
    private Image number15Image;
    private Image number7Image;
    private Image number7RedImage;
    private Image[] number8Images;
    /**
     * Per-digit or per-unit counts being edited. In the ammo screens it holds four digits
     * (thousands, hundreds, tens, units); in team config it holds nine unit counts. It is set to
     * null after a formation is confirmed.
     */
    private int[] ammoCounts;
    private final int[] headPanelTops;
    private int mapPreviewX;
    private int mapPreviewY;
    private final int[] cornerXOffsets;
    private final int[] cornerYOffsets;
    private final int nameBarX;
    private int mapFrameColor;
    private int tipX;
    private int tipY;
    private int pageIndex;
    private final int[] headOffsetX;
    private final int[] headOffsetY;
    private final int[] rankIconOffsetX;
    private final int[] rankIconOffsetY;
    private Image soldierIcon;
    public static Image gangIcon;
    private Image generalIcon;
    private Image jiaoIcon;
    private Image rankIcon;
    private Image nicknameIcon;
    private Image shangIcon;
    private Image shaoIcon;
    private Image shiIcon;
    private Image weiIcon;
    private Image xiaIcon;
    public static Image xingIcon;
    private Image recordIcon;
    private Image zhongIcon;
    private Image[][] rankFrameImages;
    public static Image[] levelBadgeImages;
    /**
     * Reconnect progress while connectionLost is set: 0 asks whether to reconnect, 1 is waiting
     * for the reconnect, and 2 means it failed. Any of the three lets back give up.
     */
    private int connectState;
    private String savedRightLabel;
    private int rightButtonIconOffsetX;
    private Image rightButtonFrameImage;
    private int rightButtonWidth;
    private int rightFrameOffsetX;
    private int rightSlideStep;
    private int rightButtonIndex;
    private int rightButtonSlideWidth;
    private int rightButtonX;
    private Image rightFrameBottomImage;
    private int infoBoxHeight;
    private boolean infoBoxVisible;
    private Image rightFrameSideImage;
    private int infoBoxWidth;
    private int infoBoxX;
    private int infoBoxSlideStep;
    private Image roomIcon;
    private int descVisibleLines;
    /**
     * Active sub-screen: 0 room, 1 map select, 3 set ammo, 4 team config, 5 army description, 6
     * ammo shop, 7 player info, 8 help. It indexes panelWidths, panelHeights and, except for 8,
     * titleImages.
     */
    private int screenState;
    private Image selectedMapImage;
    private Image[] selectedMapNameImages;
    private String selectedMapSize;
    private Image[] menuActiveImages;
    private int selectedRow;
    /**
     * Number of list rows shown at once, or number of editable digits in the ammo screens.
     */
    private int rowCount;
    /**
     * First item shown in scrolling lists; in help it counts whole pages of itemsPerPage lines.
     */
    private int scrollOffset;
    /**
     * Set while a server-pushed notice is shown; showDialog then saves the dialog it replaces so
     * that closeDialog can restore it, and most key handling reduces to closing the notice with
     * back.
     */
    private boolean messageDialogPending;
    private boolean configSuccess;
    /**
     * Ammo configuration progress: 0 idle (the intro dialog can be closed), 1 waiting for the
     * server reply (no key closes the dialog), 2 reply shown (back closes it and may leave the
     * screen).
     */
    private int configState;
    private Image storedAmmoIcon;
    private Image ammoBoxIcon;
    private Image enemyAmmoIcon;
    private Image myAmmoIcon;
    private Image setAmmoNumberFrame;
    private Image soundOffIcon;
    private Image soundOnIcon;
    /**
     * Stored ammo not yet assigned to the field in the set-ammo screen; raising a digit takes its
     * place value from here and lowering one returns it.
     */
    private int remainingAmmo;
    /**
     * Frame count since initialization; drawScrollingText uses it as the marquee position.
     */
    private int frameCounter;
    private Image tableIcon;
    private Image teamDanJiaIcon;
    private Image teamDianIcon;
    private Image teamShuLiangIcon;
    private Image teamWuZiIcon;
    private Image teamCursorLeftIcon;
    private Image teamCursorRightIcon;
    private Image[] armyIcons;
    /**
     * Map key "type_number" to parsed MapData while maps are loading; it exists only when init()
     * found no maps loaded, and loadLocalMaps drops it after filling MapData.objects.
     */
    private Hashtable mapCache;
    /**
     * Index into tipImages for the hint shown under the map in the room; message handling and
     * sendReady set it according to who must act next.
     */
    public static int tipIndex;
    private String savedText;
    private String[] dialogLines;
    private Image[] tipImages;
    /**
     * Whether a dialog was open when a notice or disconnect dialog replaced it; closeDialog
     * reopens the saved text and labels.
     */
    private boolean savedDialogOpen;
    /**
     * One colour per nested rounded rectangle of the dialog body; entry i is inset by i pixels, so
     * four entries give a three-pixel border.
     */
    private final int[] dialogBorderColors;
    private final int[] dialogButtonColors;
    private int dialogHeight;
    private String dialogBtLeft;
    private int dialogBtLH;
    private int dialogBtLW;
    private int dialogBtLX;
    private int dialogBtLY;
    private String dialogBtRight;
    private int dialogBtRH;
    private int dialogBtRW;
    private int dialogBtRX;
    private int dialogBtRY;
    private int dialogWidth;
    private int dialogX;
    private int dialogY;
    private boolean dialogOpen;
    private Image titleFrameImage;
    private int titleOffsetX;
    private int titleOffsetY;
    private Image[] titleImages;
    private int panelOffsetX;
    private int panelOffsetY;
    /**
     * Coins the ammo shop purchase costs, derived from the four digits and MapData.ammoPerCoin.
     */
    private int purchaseCount;
    private int descPageCount;
    private int descLineCount;
    private int itemCount;
    /**
     * Screen to enter once the slide-out finishes, or -1; the key handlers switch screens only
     * while it is -1, so a second switch cannot start during a slide.
     */
    private int pendingAction;
    /**
     * Selected map type in map select, 0 or 1, which picks the row of MapData.objects and the name
     * images.
     */
    private int mapTypeIndex;
    private String[] wrappedDescLines;
    private String[] armyDescriptions;
    private String[] armyNames;
    private String[] downloadMapNames;
    /**
     * Points available in team config; they are earned only by removing units and spent by adding
     * them.
     */
    private int pointsLeft;

    /**
     * Sets layout constants; the images are loaded later by loadImages, so nothing here may draw.
     */
    public PrepareScreen() {
        this.helpChoosedTitleBgImage = null;
        this.helpNochoosedTitleImages = new Image[3];
        this.helpChoosedTitleImages = new Image[3];
        this.bottomBarHeight = 23;
        this.bottomBarY = 172;
        this.rightFrameOffsetX = 18;
        this.buttonFrameHeight = 17;
        this.panelWidths = new int[]{77, 77, 163, 163, 163, 163, 163, 163, 163};
        this.panelHeights = new int[]{130, 130, 130, 130, 130, 130, 130, 130, 130};
        this.infoBoxWidth = 85;
        this.infoBoxHeight = 160;
        this.menuOpen = false;
        this.menuFrameColor = 10806404;
        this.cursorOffsets = new int[]{-67, 41};
        this.mapPreviewX = 38;
        this.mapPreviewY = 51;
        this.mapFrameColor = 5134146;
        this.headPanelTops = new int[]{2, 78};
        // Centres the 73-pixel name bar in the info box and shifts it 3 pixels left: (85 - 73) / 2
        // - 3 = 3.
        this.nameBarX = (this.infoBoxWidth - 73) / 2 - 3;
        this.cornerXOffsets = new int[]{2, 2, 69, 69};
        this.cornerYOffsets = new int[]{3, 13, 3, 13};
        this.headOffsetX = new int[]{5, 5};
        this.headOffsetY = new int[]{4, 68};
        this.rankIconOffsetX = new int[]{37, 73};
        this.rankIconOffsetY = new int[]{1, 1};
        this.dialogBorderColors = new int[]{4408636, 2105119, 8816772, 5856088};
        this.dialogButtonColors = new int[]{4408636, 2105119, 4803655, 5856088};
        this.mapPathPrefix = "/map/";
        this.buttonsVisible = false;
        this.selectedMenu = -1;
        this.menuTable = new int[][]{{0, 1, 2, 11, 4, 5, 6}, {7, 8, 12}, {9, 10, 12}};
        this.visibleMenu = new int[5];
        this.menuSlideState = 2;
        this.pendingMenuRotation = -1;
        this.selectedRow = 0;
        this.scrollOffset = 0;
        this.mapTypeIndex = 0;
        this.frameCounter = 0;
        // In MIDP, these constants select the proportional face, plain style and medium size.
        this.font = Font.getFont(64, 0, 0);
        this.initialized = false;
        this.pendingAction = -1;
        this.dialogOpen = false;
        this.purchasePending = false;
        this.exitPending = false;
        this.leaveRequested = false;
        this.messageDialogPending = false;
        this.friendAddPending = false;
        this.connectionLost = false;
        this.configSuccess = false;
        if (BattleState.debugEnabled) {
            System.out.println(" constract PrepareScreen ");
        }
        this.communicator = RedWarGameLogic.comm;
    }

    /**
     * The amount is kept as four digits, thousands to units, read as ammoCounts[0]*1000 + [1]*100
     * + [2]*10 + [3]. Left and right move among rows 0 to 2 only; row 2, the tens digit, steps by
     * ammoPerCoin/10, so the amount is always a multiple of ten. The cost is the amount divided by
     * ammoPerCoin.
     */
    private void handleAmmoShopKey(int keyCode) {
        if (!this.dialogOpen) {
            if (keyCode == Key.Codes.up) {
                if (this.selectedRow == this.rowCount - 2) {
                    // The tens digit wraps rather than overflowing: if ammoPerCoin were 50, the
                    // step is 5, so 0 becomes 5, and 5 becomes 5 again because 5 + 5 is not below
                    // 10.
                    this.ammoCounts[this.selectedRow] = this.ammoCounts[this.selectedRow] + MapData.ammoPerCoin / 10 < 10 ? this.ammoCounts[this.selectedRow] + MapData.ammoPerCoin / 10 : MapData.ammoPerCoin / 10;
                } else if (this.ammoCounts[this.selectedRow] < 9) {
                    this.ammoCounts[this.selectedRow]++;
                }
                // Integer division rounds the cost down; with ammoPerCoin 50, digits {0,1,5,0}
                // make 150 ammo, which costs 3 coins.
                this.purchaseCount = (this.ammoCounts[0] * 1000 + this.ammoCounts[1] * 100 + this.ammoCounts[2] * 10 + this.ammoCounts[3]) / MapData.ammoPerCoin;
                // If the player cannot afford it, the amount is clamped to what all the coins buy
                // and split back into digits: with 2 coins and ammoPerCoin 50, the total is 100,
                // giving digits {0,1,0,0} and a cost of 2.
                if (this.purchaseCount > BattleState.myPlayer.coins) {
                    int total = (int) BattleState.myPlayer.coins * MapData.ammoPerCoin;
                    this.ammoCounts[0] = total / 1000;
                    int rest = total - this.ammoCounts[0] * 1000;
                    this.ammoCounts[1] = rest / 100;
                    rest -= this.ammoCounts[1] * 100;
                    this.ammoCounts[2] = rest / 10;
                    rest -= this.ammoCounts[2] * 10;
                    this.ammoCounts[3] = rest;
                    this.purchaseCount = (int) BattleState.myPlayer.coins;
                }
            } else if (keyCode == Key.Codes.down) {
                if (this.selectedRow == this.rowCount - 2) {
                    this.ammoCounts[this.selectedRow] = this.ammoCounts[this.selectedRow] - MapData.ammoPerCoin / 10 < 0 ? 0 : this.ammoCounts[this.selectedRow] - MapData.ammoPerCoin / 10;
                } else if (this.ammoCounts[this.selectedRow] > 0) {
                    this.ammoCounts[this.selectedRow]--;
                }
                this.purchaseCount = (this.ammoCounts[0] * 1000 + this.ammoCounts[1] * 100 + this.ammoCounts[2] * 10 + this.ammoCounts[3]) / MapData.ammoPerCoin;
            } else if (keyCode == Key.Codes.left) {
                if (this.selectedRow > 0) {
                    this.selectedRow--;
                }
            } else if (keyCode == Key.Codes.right) {
                if (this.selectedRow < this.rowCount - 2) {
                    this.selectedRow++;
                }
            } else {
                // Any key other than confirm and the four directions ends here; only back with no
                // switch pending leaves for the room.
                if (keyCode != Key.Codes.confirm) {
                    if (keyCode == Key.Codes.back && this.pendingAction == -1) {
                        this.switchScreen(0);
                    }
                    return;
                }
                // A zero cost sends nothing. Otherwise the request is sent and a button-less
                // waiting dialog is shown, which no key in the branch below can close.
                if (this.purchaseCount > 0) {
                    this.sendBuyAmmo(this.purchaseCount);
                    this.purchasePending = true;
                    this.showDialog(BattleState.messages[39], null, null);
                }
            }
        } else {
            // Without a pending notice or purchase, back cancels the whole selection and closes
            // the dialog.
            if (!this.messageDialogPending && !this.purchasePending) {
                if (keyCode == Key.Codes.back) {
                    this.purchaseCount = 0;
                    for (int i = 0; i < this.ammoCounts.length; i++) {
                        this.ammoCounts[i] = 0;
                    }
                    this.closeDialog();
                    return;
                }
                return;
            }
            if (this.messageDialogPending && keyCode == Key.Codes.back) {
                this.closeDialog();
                this.messageDialogPending = false;
            }
        }
    }

    /**
     * Re-enters team config on return from the army description without resetting the rows, scroll
     * or unit counts, unlike enterTeamConfig; processing() picks it when the pending action is 4
     * and the current screen is 5.
     */
    private void enterArmyDeploy() {
        this.screenState = 4;
        this.showPanel();
        this.showInfoBox();
        // Button pairs are swapped according to which soft key is confirm, so each button image
        // appears above the key that triggers it.
        if (Key.Codes.confirm == Key.Codes.leftSoft) {
            this.setButtonIds(7, 2);
        } else {
            this.setButtonIds(2, 7);
        }
    }

    /**
     * Up and down move the highlight inside the visible rows and scroll only at an edge; left and
     * right switch between map types 0 and 1. Fire or confirm copies the chosen map into
     * BattleState and announces it to the server. Back returns to the room.
     */
    private void handleMapKey(int keyCode) {
        if (this.dialogOpen) {
            if (keyCode == Key.Codes.back) {
                this.closeDialog();
                this.messageDialogPending = false;
            }
            return;
        }
        if (keyCode == Key.Codes.up) {
            if (this.selectedRow > 0) {
                this.selectedRow--;
            } else if (this.scrollOffset > 0) {
                this.scrollOffset--;
            }
        } else if (keyCode == Key.Codes.down) {
            if (this.selectedRow < this.rowCount - 1) {
                this.selectedRow++;
            } else if (this.selectedRow + this.scrollOffset < this.itemCount - 1) {
                this.scrollOffset++;
            }
        } else if (keyCode == Key.Codes.left) {
            if (this.mapTypeIndex > 0) {
                this.mapTypeIndex = 0;
                this.selectedRow = 0;
                this.scrollOffset = 0;
                // In a newbie room, only the first map of the type is offered, whatever the map
                // count.
                if (newbieRoomFlag) {
                    this.rowCount = 1;
                    this.itemCount = 1;
                } else {
                    this.rowCount = Math.min(this.itemsPerPage, MapData.objects[this.mapTypeIndex].length);
                    this.itemCount = MapData.objects[this.mapTypeIndex].length;
                }
            }
        } else if (keyCode == Key.Codes.right) {
            if (this.mapTypeIndex == 0) {
                this.mapTypeIndex = 1;
                this.selectedRow = 0;
                this.scrollOffset = 0;
                if (newbieRoomFlag) {
                    this.rowCount = 1;
                    this.itemCount = 1;
                } else {
                    this.rowCount = Math.min(this.itemsPerPage, MapData.objects[this.mapTypeIndex].length);
                    this.itemCount = MapData.objects[this.mapTypeIndex].length;
                }
            }
        } else if (keyCode != Key.Codes.fire && keyCode != Key.Codes.confirm) {
            if (keyCode == Key.Codes.back) {
                if (this.guideStep == 1) {
                    if (this.pendingAction == -1) {
                        this.guideStep = 0;
                        this.switchScreen(0);
                    }
                } else if (this.pendingAction == -1) {
                    this.switchScreen(0);
                }
            }
        } else if (this.pendingAction == -1) {
            BattleState.selectedSide = this.mapTypeIndex;
            BattleState.selectedIndex = this.selectedRow + this.scrollOffset;
            // The selected map's cells are copied row by row into a new height x width array, so
            // later changes to BattleState.mapTiles do not touch the MapData cells.
            BattleState.mapTiles = new byte[MapData.objects[this.mapTypeIndex][this.selectedRow + this.scrollOffset].height][MapData.objects[this.mapTypeIndex][this.selectedRow + this.scrollOffset].width];
            for (int i = 0; i < MapData.objects[this.mapTypeIndex][this.selectedRow + this.scrollOffset].height; i++) {
                for (int j = 0; j < MapData.objects[this.mapTypeIndex][this.selectedRow + this.scrollOffset].width; j++) {
                    BattleState.mapTiles[i][j] = MapData.objects[this.mapTypeIndex][this.selectedRow + this.scrollOffset].cells[i][j];
                }
            }
            // sendMapSelection sets the same side and index again, resets both formations to the
            // map default and renders the room preview.
            this.sendMapSelection(BattleState.selectedSide, BattleState.selectedIndex);
            // During the guide, the host goes on to team config after choosing a map instead of
            // returning to the room.
            if (this.guideStep == 1) {
                if (this.pendingAction == -1) {
                    this.switchScreen(4);
                }
            } else if (this.pendingAction == -1) {
                this.switchScreen(0);
            }
        }
        // After any direction key, the preview image and its "width x height" caption are rebuilt
        // from the item under the highlight.
        if (keyCode == Key.Codes.up || keyCode == Key.Codes.down || keyCode == Key.Codes.left || keyCode == Key.Codes.right) {
            this.selectedMapImage = MapData.renderMap(this.mapTypeIndex, MapData.objects[this.mapTypeIndex][this.selectedRow + this.scrollOffset].cells);
            this.selectedMapSize = new StringBuffer().append(MapData.objects[this.mapTypeIndex][this.selectedRow + this.scrollOffset].width).append("x").append(MapData.objects[this.mapTypeIndex][this.selectedRow + this.scrollOffset].height).toString();
        }
    }

    /**
     * Builds a packet with two string fields, a message type and the count as a decimal string,
     * and sends it at once.
     */
    private void sendBuyAmmo(int count) {
        MobilePacket msg = this.communicator.newPacket();
        msg.putString("\u6d88\u606f\u7c7b\u578b", "\u8d2d\u4e70\u5f39\u836f");
        msg.putString("\u8d2d\u4e70\u6570\u91cf", new StringBuffer().append(count).append("").toString());
        msg.send();
        this.purchasePending = true;
    }

    /**
     * Starts the buttons' slide-out from their on-screen resting places; processing() moves them
     * by half the remaining distance each frame until they are fully off screen.
     */
    private void hideButtons(int leftIndex, int rightIndex) {
        this.leftButtonIndex = leftIndex;
        this.rightButtonIndex = rightIndex;
        this.buttonsVisible = false;
        this.leftButtonX = 0;
        this.rightButtonX = RedWarCanvas.viewWidth - this.rightButtonSlideWidth;
        this.bottomBarY = RedWarCanvas.viewHeight - this.bottomBarHeight - 5;
        this.leftSlideStep = this.leftButtonSlideWidth / 2;
        this.rightSlideStep = (RedWarCanvas.viewWidth - this.rightButtonX) / 2;
    }

    /**
     * Starts the panel's slide-out from x offset 0 toward -(6 + width), the position at which
     * processing() treats it as hidden.
     */
    private void hidePanel() {
        this.panelVisible = false;
        this.panelOffsetX = 0;
        this.panelSlideStep = (6 + this.panelWidths[this.screenState]) / 2;
    }

    /**
     * Sets the menu to its full 145x107 size with menuOpen false, so processing() shrinks it
     * toward 50x30 by halving steps; at 50x30, handleRoomKey treats the menu as closed.
     */
    private void closeMenu() {
        this.menuOpen = false;
        this.menuWidth = 145;
        this.menuHeight = 107;
        this.menuX = (RedWarCanvas.viewWidth - this.menuWidth) / 2;
        this.menuY = (RedWarCanvas.viewHeight - this.menuHeight) / 2;
        this.menuWidthStep = 47;
        this.menuHeightStep = 38;
    }

    /**
     * infoBoxWidth + (88 - infoBoxWidth) always equals 88, so the box starts its slide-out 88
     * pixels from the right edge with a 44-pixel step.
     */
    private void hideInfoBox() {
        this.infoBoxVisible = false;
        this.infoBoxX = RedWarCanvas.viewWidth - (this.infoBoxWidth + (88 - this.infoBoxWidth));
        this.infoBoxSlideStep = (this.infoBoxWidth + (88 - this.infoBoxWidth)) / 2;
    }

    private void closeDialog() {
        this.dialogOpen = false;
        // Clearing the labels makes drawDialogBox draw no buttons if a dialog is restored without
        // them.
        this.dialogBtLeft = null;
        this.dialogBtRight = null;
        // restore the dialog that was showing before the current one
        if ((this.connectionLost || this.messageDialogPending) && this.savedDialogOpen) {
            this.showDialog(this.savedText, this.savedLeftLabel, this.savedRightLabel);
            this.savedDialogOpen = false;
            this.savedText = null;
            this.savedLeftLabel = null;
            this.savedRightLabel = null;
        }
    }

    /**
     * Reads ten string fields and parses the numeric ones; Integer.parseInt and Long.parseLong
     * throw NumberFormatException if a field is absent or not a number. The literal text "null"
     * for the formation is turned into a real null.
     */
    public static GameRecord parsePlayer(MobilePacket msg) {
        String name = msg.getString("\u73a9\u5bb6\u540d\u5b57");
        long ammo = Long.parseLong(msg.getString("\u5f39\u836f\u6570"));
        long ammoOnField = Long.parseLong(msg.getString("\u4e0a\u573a\u5f39\u836f\u6570"));
        int wins = Integer.parseInt(msg.getString("\u80dc\u8bb0\u5f55"));
        int losses = Integer.parseInt(msg.getString("\u8d1f\u8bb0\u5f55"));
        int experience = Integer.parseInt(msg.getString("\u7ecf\u9a8c\u503c"));
        long coins = Long.parseLong(msg.getString("U\u5e01\u6570"));
        int level = Integer.parseInt(msg.getString("\u73a9\u5bb6\u7b49\u7ea7"));
        String formation = msg.getString("\u9635\u578b");
        int gender = Integer.parseInt(msg.getString("\u6027\u522b"));
        if (formation.equals("null")) {
            formation = null;
        }
        return new GameRecord(name, ammo, ammoOnField, wins, losses, experience, coins, level, formation, gender);
    }

    /**
     * Releases this screen's image fields and then the images MapData holds.
     */
    public final void cleanup() {
        this.clearResources();
        MapData.releaseImages();
    }

    /**
     * Skips images that failed to load, so a missing picture leaves a gap instead of stopping the
     * frame.
     */
    private void drawImageIfNotNull(Image image, int x, int y, int anchor) {
        if (image != null) {
            this.offscreenGraphics.drawImage(image, x, y, anchor);
        }
    }

    /**
     * The reply arrives later as a type 9 packet that handleMessage recognises by this path and
     * stores in RedWarCanvas.armsData, which the loading loop waits for.
     */
    private void requestArmsData() {
        if (BattleState.debugEnabled) {
            System.out.println("\u83b7\u53d6\u5e73\u8861\u6027\u6587\u4ef6");
        }
        this.armsPath = "/map/arms.bin";
        this.communicator.requestResource(this.armsPath);
    }

    /**
     * Acknowledges each map choice received from the server, sent before the choice is validated.
     */
    private void sendMapReceived() {
        MobilePacket msg = this.communicator.newPacket();
        msg.putString("\u6d88\u606f\u7c7b\u578b", "\u6536\u5230\u5730\u56fe\u4fe1\u606f");
        msg.send();
    }

    /**
     * Fills MapData.objects[0] and [1] in two passes. The first pass walks keys type_1, type_2 ...
     * for type 0 and then type 1, keeping maps already downloaded and reading the rest from
     * /map/<key>.bin; the first missing number ends a type. The second pass copies each type's
     * consecutive keys into an array.
     */
    private void loadLocalMaps() {
        if (BattleState.debugEnabled) {
            System.out.println("\u8bfb\u53d6\u672c\u5730\u5730\u56fe");
        }
        int mapType = 0;
        int mapNumber = 1;
        while (true) {
            String key = new StringBuffer().append(mapType).append("_").append(mapNumber).toString();
            // A downloaded map already in the cache takes precedence over the bundled file with
            // the same key.
            if (this.mapCache.containsKey(key)) {
                mapNumber++;
                continue;
            }
            InputStream stream = getClass().getResourceAsStream(new StringBuffer().append("/map/").append(key).append(".bin").toString());
            if (stream != null) {
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    for (int b; (b = stream.read()) != -1; bytes.write(b)) {
                    }
                    stream.close();
                    byte[] data = bytes.toByteArray();
                    if (BattleState.debugEnabled) {
                        System.out.println(new StringBuffer().append("mapName:").append(key).toString());
                    }
                    this.mapCache.put(key, MapData.parse(data));
                    mapNumber++;
                    continue;
                } catch (IOException e) {
                    e.printStackTrace();
                    continue;
                }
            }
            // After type 0 runs out, the scan restarts at number 1 for type 1; after type 1 runs
            // out, the scan ends.
            if (mapType != 0) {
                break;
            }
            mapType = 1;
            mapNumber = 1;
        }
        for (int type = 0; type < 2; type++) {
            int count = 1;
            StringBuffer keyBuffer = new StringBuffer(new StringBuffer().append(type).append("_1").toString());
            while (this.mapCache.containsKey(keyBuffer.toString())) {
                if (BattleState.debugEnabled) {
                    System.out.println(new StringBuffer().append("key:").append(keyBuffer.toString()).toString());
                }
                count++;
                keyBuffer.setLength(2); // keeps the type and "_" before the number
                keyBuffer.append(count);
            }
            // count ends as the first missing number, so the array holds count - 1 maps: keys 0_1,
            // 0_2 and 0_3 give count 4 and an array of 3.
            MapData.objects[type] = new MapData[count - 1];
            int number = 1;
            StringBuffer fillBuffer = new StringBuffer(new StringBuffer().append(type).append("_1").toString());
            // A gap in numbering ends the copy, so maps after a missing number are not listed.
            while (this.mapCache.containsKey(fillBuffer.toString())) {
                MapData.objects[type][number - 1] = (MapData) this.mapCache.get(fillBuffer.toString());
                number++;
                fillBuffer.setLength(2); // keeps the type and "_" before the number
                fillBuffer.append(number);
            }
        }
        // Dropping the cache leaves MapData.objects as the only place the maps are stored; init()
        // recreates the cache only when type 0 is still unloaded.
        this.mapCache = null;
    }

    /**
     * Sends the local map version; the server answers with a list message, handled in
     * handleMessage, that either names maps to download or lets the bundled maps load.
     */
    private void requestUpdate() {
        if (BattleState.debugEnabled) {
            System.out.println("\u83b7\u53d6\u66f4\u65b0");
        }
        MobilePacket msg = this.communicator.newPacket();
        msg.putString("\u6d88\u606f\u7c7b\u578b", "\u66f4\u65b0");
        msg.putString("\u7528\u6237\u7248\u672c\u53f7", new StringBuffer().append(MapData.mapVersion).append("").toString());
        msg.send();
    }

    /**
     * Left and right switch among the three help pages and rewrap the text; up and down scroll by
     * whole pages of itemsPerPage lines, not single lines.
     */
    private void handleHelpKey(int keyCode) {
        if (this.dialogOpen) {
            if (keyCode == Key.Codes.back) {
                this.closeDialog();
                this.messageDialogPending = false;
            }
            return;
        }
        if (keyCode == Key.Codes.up) {
            if (this.scrollOffset > 0) {
                this.scrollOffset--;
            }
            return;
        }
        if (keyCode == Key.Codes.down) {
            // Scrolls only while lines remain past the current page: with 14 lines and 6 per page,
            // the offset goes 0, 1, 2 and stops, because 14 - 3 * 6 is negative.
            if (this.itemCount - (this.scrollOffset + 1) * this.itemsPerPage > 0) {
                this.scrollOffset++;
            }
            return;
        }
        if (keyCode == Key.Codes.left) {
            if (this.pageIndex > 0) {
                this.pageIndex--;
                this.scrollOffset = 0;
                // Text is wrapped to 128 pixels, the width the help panel's text column leaves.
                this.helpLines = Tools.TextWrapper.wrapText(this.helpPages[this.pageIndex], 128, this.font);
                this.itemCount = this.helpLines.length;
            }
            return;
        }
        if (keyCode == Key.Codes.right) {
            if (this.pageIndex < 2) {
                this.pageIndex++;
                this.scrollOffset = 0;
                this.helpLines = Tools.TextWrapper.wrapText(this.helpPages[this.pageIndex], 128, this.font);
                this.itemCount = this.helpLines.length;
            }
            return;
        }
        if (keyCode == Key.Codes.back && this.pendingAction == -1) {
            this.switchScreen(0);
        }
    }

    /**
     * Fills the help pages and army name and description tables from BattleState.messages and
     * resets the map download state; it must run before run(), which relies on mapCache when maps
     * are missing.
     */
    public final void init() {
        if (BattleState.debugEnabled) {
            System.out.println("  PrepareScreen  init");
        }
        this.helpPages = new String[]{BattleState.messages[13], BattleState.messages[14], BattleState.messages[15]};
        String[] menuLabels = {BattleState.messages[16], BattleState.messages[17], BattleState.messages[18], BattleState.messages[19], BattleState.messages[20], BattleState.messages[21], BattleState.messages[22]};
        this.armyNames = new String[]{BattleState.messages[72], BattleState.messages[73], BattleState.messages[74], BattleState.messages[75], BattleState.messages[76], BattleState.messages[77], BattleState.messages[78], BattleState.messages[79],
                BattleState.messages[80]};
        this.armyDescriptions = new String[]{BattleState.messages[81], BattleState.messages[82], BattleState.messages[83], BattleState.messages[84], BattleState.messages[85], BattleState.messages[86], BattleState.messages[87], BattleState.messages[88],
                BattleState.messages[89]};
        this.mapDownloadIndex = 0;
        this.armsPath = null;
        // The cache is created only when no maps are loaded, since only then will loadLocalMaps or
        // a download use it.
        if (MapData.objects[0] == null) {
            this.mapCache = new Hashtable<>();
        }
        this.selectedMenu = -1;
        this.menuOpen = false;
        // Starts the menu at its collapsed 50x30 size, which the room screen reads as "menu
        // closed".
        this.menuWidth = 50;
        this.menuHeight = 30;
    }

    /**
     * Keys go first to the reconnect flow, then to a pending exit, then to a pending server
     * notice, and only then to the active screen's handler; NUM0 then also opens chat unless the
     * player is spectating.
     */
    public final void onKeyPressed(int keyCode) {
        RedWarCanvas.debugStage = new StringBuffer().append("on PrepareScreen ").append(this.screenState).append(" keyPressed ").append(keyCode).toString();
        if (this.connectionLost) {
            // In state 0, confirm starts a reconnect and shows a waiting dialog. In states 0, 1
            // and 2, back leaves the switch and gives up the connection; every other key is
            // ignored.
            switch (this.connectState) {
                case 0:
                    if (keyCode == Key.Codes.confirm) {
                        RedWarGameLogic.doConnected();
                        this.connectState = 1;
                        // The single button label is placed on whichever soft key is back, so the
                        // key that gives up sits under it.
                        this.showDialog("\u6b63\u5728\u91cd\u8fde\uff0c\u8bf7\u7a0d\u5019", Key.Codes.back == Key.Codes.rightSoft ? null : "\u9000\u51fa\u6e38\u620f", Key.Codes.back == Key.Codes.rightSoft ? "\u9000\u51fa\u6e38\u620f" : null);
                        return;
                    }
                    if (keyCode == Key.Codes.back) {
                        break;
                    }
                    return;
                case 1:
                    if (keyCode == Key.Codes.back) {
                        break;
                    }
                    return;
                case 2:
                    if (keyCode == Key.Codes.back) {
                        break;
                    }
                    return;
                default:
                    return;
            }
            RedWarGameLogic.giveUpConnected();
            return;
        }
        if (this.exitPending) {
            // Once exitPending is set by an error or game-started message, only back does
            // anything, and it exits once.
            if (keyCode == Key.Codes.back && !this.leaveRequested) {
                RedWarGameLogic.directExitGame();
                this.leaveRequested = true;
            }
            return;
        }
        if (this.messageDialogPending) {
            if (keyCode == Key.Codes.back) {
                this.closeDialog();
                this.messageDialogPending = false;
            }
            return;
        }
        switch (this.screenState) {
            case 0:
                this.handleRoomKey(keyCode);
                break;
            case 1:
                this.handleMapKey(keyCode);
                break;
            case 3:
                this.handleSetAmmoKey(keyCode);
                break;
            case 4:
                this.handleTeamKey(keyCode);
                break;
            case 5:
                this.handleArmyDescKey(keyCode);
                break;
            case 6:
                this.handleAmmoShopKey(keyCode);
                break;
            case 7:
                this.handlePlayerInfoKey(keyCode);
                break;
            case 8:
                this.handleHelpKey(keyCode);
                break;
            default:
                break;
        }
        // BattleState.paused marks a spectator; spectators cannot open chat from here.
        if (!BattleState.paused && keyCode == Key.Codes.NUM0) {
            RedWarCanvas.openChat();
        }
    }

    /**
     * Loads prepare.pack into ImageCache, copies each needed image into a field, builds the rank
     * table from those icons and clears the cache. An IOException is only printed, so later draws
     * rely on drawImageIfNotNull to skip images that were never set.
     */
    private void loadImages() {
        System.gc();
        if (BattleState.debugEnabled) {
            System.out.println(new StringBuffer().append("\u8bfb\u53d6\u8d44\u6e90").append(Runtime.getRuntime().freeMemory()).toString());
        }
        try {
            ImageCache.loadPack("/image/", "prepare.pack");
            RedWarCanvas.setStatusText("\u6b63\u5728\u89e3\u538b\u56fe\u7247\u8d44\u6e90");
            MapData.loadImages();
            this.messageImage = ImageCache.getImage("message");
            this.dialogCornerImage = ImageCache.getImage("ding");
            this.backgroundImage = ImageCache.getImage("bg");
            this.holeBigImage = ImageCache.getImage("hole_b");
            this.holeSmallImage = ImageCache.getImage("hole_s");
            this.titleImages = new Image[8];
            for (int i = 0; i < 8; i++) {
                this.titleImages[i] = ImageCache.getImage(new StringBuffer().append("title_").append(i).append("").toString());
            }
            this.titleFrameImage = ImageCache.getImage("titleFrame");
            this.leftFrameImage = ImageCache.getImage("leftFrame");
            this.buttonImages = new Image[12];
            for (int i = 0; i < this.buttonImages.length; i++) {
                this.buttonImages[i] = ImageCache.getImage(new StringBuffer().append("button_").append(i).append("").toString());
            }
            this.leftButtonFrameImage = ImageCache.getImage("leftButtonFrame");
            this.rightButtonFrameImage = ImageCache.getImage("rightButtonFrame");
            this.rightFrameSideImage = ImageCache.getImage("rightFrameSide");
            this.rightFrameBottomImage = ImageCache.getImage("rightFrameBottom");
            this.number7Image = ImageCache.getImage("number_7");
            this.number7RedImage = ImageCache.getImage("number_7_red");
            this.number8Images = new Image[2];
            for (int i = 0; i < 2; i++) {
                this.number8Images[i] = ImageCache.getImage(new StringBuffer().append("number_8_").append(i).append("").toString());
            }
            this.number15Image = ImageCache.getImage("number_15");
            this.mapNameImages = new Image[4];
            for (int i = 0; i < 4; i++) {
                this.mapNameImages[i] = ImageCache.getImage(new StringBuffer().append("mapName_").append(i).append("").toString());
            }
            this.selectedMapNameImages = new Image[2];
            for (int i = 0; i < 2; i++) {
                this.selectedMapNameImages[i] = ImageCache.getImage(new StringBuffer().append("selectedMapName_").append(i).append("").toString());
            }
            this.headImages = new Image[2];
            for (int i = 0; i < 2; i++) {
                this.headImages[i] = ImageCache.getImage(new StringBuffer().append("head_").append(i).append("").toString());
            }
            cursorXImage = ImageCache.getImage("cursorX");
            cursorYImage = ImageCache.getImage("cursorY");
            this.bulletCursorImage = ImageCache.getImage("bulletCursor");
            this.menuImages = new Image[13];
            for (int i = 0; i < this.menuImages.length; i++) {
                this.menuImages[i] = ImageCache.getImage(new StringBuffer().append("menu_").append(i).append("_0").toString());
            }
            this.menuActiveImages = new Image[13];
            for (int i = 0; i < this.menuActiveImages.length; i++) {
                // Menu item 4 has no active image; drawMenuPanel shows the sound on or off icon
                // for that item instead.
                if (i != 4) {
                    this.menuActiveImages[i] = ImageCache.getImage(new StringBuffer().append("menu_").append(i).append("_1").toString());
                }
            }
            this.disabledMenuImages = new Image[3];
            for (int i = 0; i < this.disabledMenuImages.length; i++) {
                this.disabledMenuImages[i] = ImageCache.getImage(new StringBuffer().append("disableMenu_").append(i).append("").toString());
            }
            this.soundOnIcon = ImageCache.getImage("soundOn");
            this.soundOffIcon = ImageCache.getImage("soundOff");
            this.menuCursorImage = ImageCache.getImage("menuCursor");
            this.menuBgImage = ImageCache.getImage("menuBG");
            this.bulletImage = ImageCache.getImage("bullet");
            this.tipImages = new Image[5];
            for (int i = 0; i < 5; i++) {
                this.tipImages[i] = ImageCache.getImage(new StringBuffer().append("tip_").append(i).append("").toString());
            }
            this.headBackgroundImage = ImageCache.getImage("head_bg");
            this.roomIcon = ImageCache.getImage("roomIco");
            this.tableIcon = ImageCache.getImage("tableIco");
            this.ammoCurrentUbiIcon = ImageCache.getImage("ammoShop_DangQianUBi");
            this.ammoBulletIcon = ImageCache.getImage("ammoShop_DanYao");
            this.ammoBulletBoxIcon = ImageCache.getImage("ammoShop_DanYaoXiang");
            this.ammoBuyIcon = ImageCache.getImage("ammoShop_GouJin");
            this.ammoConsumeIcon = ImageCache.getImage("ammoShop_HaoFei");
            this.ammoPriceIcon = ImageCache.getImage("ammoShop_JiaGe");
            this.ammoStockGreyIcon = ImageCache.getImage("ammoShop_KuCunDanYao_g");
            ImageCache.getImage("ammoShop_KuCunDanYao");
            ImageCache.getImage("ammoShop_line");
            this.ammoNumberFrame = ImageCache.getImage("ammoShop_numberFrame");
            this.ammoUbiIcon = ImageCache.getImage("ammoShop_UBi");
            this.ammoUnitIcon = ImageCache.getImage("ammoShop_unit");
            this.teamCursorLeftIcon = ImageCache.getImage("team_cursorLeft");
            this.teamCursorRightIcon = ImageCache.getImage("team_cursorRight");
            this.teamDanJiaIcon = ImageCache.getImage("team_DanJia");
            this.teamDianIcon = ImageCache.getImage("team_Dian");
            this.teamShuLiangIcon = ImageCache.getImage("team_ShuLiang");
            this.teamWuZiIcon = ImageCache.getImage("team_WuZi");
            this.armyIcons = new Image[9];
            for (int i = 0; i < this.armyIcons.length; i++) {
                this.armyIcons[i] = ImageCache.getImage(new StringBuffer().append("army_").append(i).append("_1_0").toString());
            }
            this.storedAmmoIcon = ImageCache.getImage("setAmmo_KunCunDanYao");
            this.myAmmoIcon = ImageCache.getImage("setAmmo_myAmmo");
            this.enemyAmmoIcon = ImageCache.getImage("setAmmo_enemyAmmo");
            this.setAmmoNumberFrame = ImageCache.getImage("setAmmo_numberFrame");
            this.ammoBoxIcon = ImageCache.getImage("setAmmo_Xiang");
            this.soldierIcon = ImageCache.getImage("playerInfo_Bing");
            ImageCache.getImage("playerInfo_Fu");
            gangIcon = ImageCache.getImage("playerInfo_Gang");
            this.generalIcon = ImageCache.getImage("playerInfo_Jiang");
            this.jiaoIcon = ImageCache.getImage("playerInfo_Jiao");
            this.rankIcon = ImageCache.getImage("playerInfo_JunXian");
            this.nicknameIcon = ImageCache.getImage("playerInfo_NiCheng");
            this.shangIcon = ImageCache.getImage("playerInfo_Shang");
            this.shaoIcon = ImageCache.getImage("playerInfo_Shao");
            ImageCache.getImage("playerInfo_Sheng");
            this.shiIcon = ImageCache.getImage("playerInfo_Shi");
            this.weiIcon = ImageCache.getImage("playerInfo_Wei");
            this.xiaIcon = ImageCache.getImage("playerInfo_Xia");
            xingIcon = ImageCache.getImage("playerInfo_Xing");
            this.recordIcon = ImageCache.getImage("playerInfo_ZhanJi");
            this.zhongIcon = ImageCache.getImage("playerInfo_Zhong");
            levelBadgeImages = new Image[3];
            for (int i = 0; i < 3; i++) {
                levelBadgeImages[i] = ImageCache.getImage(new StringBuffer().append("playerInfo_LevelBG_").append(i).append("").toString());
            }
            // two title characters per military rank
            this.rankFrameImages = new Image[12][2];
            // Row index equals player level (0 to 11), and drawPlayerInfo draws both images of the
            // row side by side.
            this.rankFrameImages[0][0] = this.shiIcon;
            this.rankFrameImages[0][1] = this.soldierIcon;
            this.rankFrameImages[1][0] = this.xiaIcon;
            this.rankFrameImages[1][1] = this.shiIcon;
            this.rankFrameImages[2][0] = this.zhongIcon;
            this.rankFrameImages[2][1] = this.shiIcon;
            this.rankFrameImages[3][0] = this.shangIcon;
            this.rankFrameImages[3][1] = this.shiIcon;
            this.rankFrameImages[4][0] = this.shaoIcon;
            this.rankFrameImages[4][1] = this.weiIcon;
            this.rankFrameImages[5][0] = this.zhongIcon;
            this.rankFrameImages[5][1] = this.weiIcon;
            this.rankFrameImages[6][0] = this.shangIcon;
            this.rankFrameImages[6][1] = this.weiIcon;
            this.rankFrameImages[7][0] = this.shaoIcon;
            this.rankFrameImages[7][1] = this.jiaoIcon;
            this.rankFrameImages[8][0] = this.zhongIcon;
            this.rankFrameImages[8][1] = this.jiaoIcon;
            this.rankFrameImages[9][0] = this.shangIcon;
            this.rankFrameImages[9][1] = this.jiaoIcon;
            this.rankFrameImages[10][0] = this.shaoIcon;
            this.rankFrameImages[10][1] = this.generalIcon;
            this.rankFrameImages[11][0] = this.shangIcon;
            this.rankFrameImages[11][1] = this.generalIcon;
            this.helpFrameImage = ImageCache.getImage("help_frameImg");
            this.helpNochoosedTitleBgImage = ImageCache.getImage("help_nochoosedTitle_bg_Img");
            this.helpChoosedTitleBgImage = ImageCache.getImage("help_choosedTitle_bg_Img");
            for (int i = 0; i < 3; i++) {
                this.helpNochoosedTitleImages[i] = ImageCache.getImage(new StringBuffer().append("help_nochoosedTitle_Img_").append(i).append("").toString());
            }
            for (int i = 0; i < 3; i++) {
                this.helpChoosedTitleImages[i] = ImageCache.getImage(new StringBuffer().append("help_choosedTitle_Img_").append(i).append("").toString());
            }
            RedWarCanvas.setStatusText("\u6b63\u5728\u6e05\u7a7a\u4e34\u65f6\u6587\u4ef6");
            // Cleared only after every image has been copied into a field, so the screen keeps
            // working from its own references.
            ImageCache.clearCache();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches by packet type: 9 carries requested files (balance data or maps), 0 carries game
     * messages with a string type field, 10 a system notice, 1 and 2 chat lines, and 11 reports a
     * lost connection.
     */
    private void handleMessage(MobilePacket msg) {
        if (BattleState.debugEnabled) {
            System.out.println(new StringBuffer().append("type:").append(msg.getType()).toString());
        }
        if (msg.getType() == 9) {
            // A type 9 packet without the balance-data path is a map file; the loop finds the
            // first requested map name whose path the packet contains and handles only that one.
            if (msg.findValue("/map/arms.bin".getBytes()) == null) {
                int index = 0;
                while (index < this.downloadMapNames.length) {
                    if (msg.findValue(new StringBuffer().append(this.mapPathPrefix).append(this.downloadMapNames[index]).append(".bin").toString().getBytes()) == null) {
                        index++;
                        continue;
                    }
                    if (BattleState.debugEnabled) {
                        System.out.println(new StringBuffer().append("save map ").append(this.downloadMapNames[index]).toString());
                    }
                    // The map is stored under the name from the server list, so downloaded maps
                    // are used only if those names follow the "type_number" keys that
                    // loadLocalMaps looks up.
                    MapData map = MapData.parse(msg.findValue(new StringBuffer().append(this.mapPathPrefix).append(this.downloadMapNames[index]).append(".bin").toString().getBytes()));
                    if (map != null) {
                        this.mapCache.put(this.downloadMapNames[index], map);
                    }
                    // The counter advances even when parsing fails, so one bad file cannot keep
                    // the download from finishing.
                    this.mapDownloadIndex++;
                    break;
                }
                if (this.downloadMapNames != null && this.mapDownloadIndex == this.downloadMapNames.length) {
                    this.loadLocalMaps();
                }
                return;
            }
            // The balance data is kept globally, which ends the loading loop's first wait
            // condition, and is passed to BattleState to load.
            RedWarCanvas.armsData = msg.findValue("/map/arms.bin".getBytes());
            BattleState.loadGameData(RedWarCanvas.armsData);
        } else if (msg.getType() == 0) {
            // Any message carrying an id is acknowledged by echoing that id back before it is
            // handled.
            if (msg.getString("id") != null) {
                MobilePacket reply = this.communicator.newPacket();
                reply.putString("\u6d88\u606f\u7c7b\u578b", "\u786e\u8ba4");
                reply.putString("id", msg.getString("id"));
                System.out.println(new StringBuffer().append("\u6536\u5230ID\u4e3a:").append(msg.getString("id")).toString());
                reply.send();
            }
            String type = msg.getString("\u6d88\u606f\u7c7b\u578b");
            RedWarCanvas.debugStage = new StringBuffer().append("on PrepareScreen message ").append(msg.getString("\u6d88\u606f\u7c7b\u578b")).toString();
            if (BattleState.debugEnabled) {
                System.out.println(new StringBuffer().append("\u6536\u5230").append(type).append("\u6d88\u606f").toString());
            }
            // Map list reply: if the server's version differs from MapData.mapVersion, every
            // listed map is requested and loading waits for them; otherwise the bundled maps are
            // loaded at once.
            if (type.equals("\u66f4\u65b0\u5217\u8868")) {
                this.mapDownloadIndex = 0;
                String version = msg.getString("\u7cfb\u7edf\u7248\u672c\u53f7");
                String mapsList = msg.getString("\u5730\u56fe\u5217\u8868");
                if (BattleState.debugEnabled) {
                    System.out.println(new StringBuffer().append("version:").append(version).toString());
                }
                if (BattleState.debugEnabled) {
                    System.out.println(new StringBuffer().append("list:").append(mapsList).toString());
                }
                if (Integer.parseInt(version) != MapData.mapVersion) {
                    StringBuffer map = new StringBuffer();
                    Vector mapV = new Vector<>();
                    // Each name must end with ':'; text after the last colon is dropped. For
                    // example, "0_5:1_3:" yields the names 0_5 and 1_3.
                    for (int i = 0; i < mapsList.length(); i++) {
                        if (mapsList.charAt(i) == ':') {
                            if (BattleState.debugEnabled) {
                                System.out.println(new StringBuffer().append("map:").append(map.toString()).toString());
                            }
                            mapV.addElement(map.toString());
                            map.delete(0, map.length());
                        } else {
                            map.append(mapsList.charAt(i));
                        }
                    }
                    this.downloadMapNames = new String[mapV.size()];
                    for (int i = 0; i < mapV.size(); i++) {
                        this.downloadMapNames[i] = (String) mapV.elementAt(i);
                    }
                    for (int i = 0; i < this.downloadMapNames.length; i++) {
                        String mapPath = new StringBuffer().append(this.mapPathPrefix).append(this.downloadMapNames[i]).append(".bin").toString();
                        if (BattleState.debugEnabled) {
                            System.out.println(new StringBuffer().append("\u83b7\u53d6\u8d44\u6e90:").append(mapPath).toString());
                        }
                        this.communicator.requestResource(mapPath);
                    }
                    return;
                }
                this.loadLocalMaps();
                return;
            }
            // Ammo configuration reply: on failure, the digits and remaining stock are restored
            // from the player record. In both cases the server's reason is shown and configState
            // becomes 2, so back in handleSetAmmoKey can leave the screen.
            if (type.equals("\u914d\u7f6e\u5f39\u836f\u53cd\u9988")) {
                String reason = msg.getString("\u539f\u56e0");
                String result = msg.getString("\u53cd\u9988");
                if (result.equals("\u6210\u529f")) {
                    this.configSuccess = true;
                } else {
                    this.configSuccess = false;
                    // Splits the field ammo into digits: 2375 becomes {2, 3, 7, 5}.
                    int total = (int) BattleState.myPlayer.ammoOnField;
                    this.ammoCounts[0] = total / 1000;
                    int rest = total - this.ammoCounts[0] * 1000;
                    this.ammoCounts[1] = rest / 100;
                    rest -= this.ammoCounts[1] * 100;
                    this.ammoCounts[2] = rest / 10;
                    rest -= this.ammoCounts[2] * 10;
                    this.ammoCounts[3] = rest;
                    this.remainingAmmo = (int) BattleState.myPlayer.storedAmmo;
                }
                // The close label goes on whichever soft key is back, and the other side stays
                // empty.
                this.showDialog(reason, Key.Codes.back == Key.Codes.leftSoft ? "\u5173\u95ed" : null, Key.Codes.back == Key.Codes.leftSoft ? null : "\u5173\u95ed");
                this.configState = 2;
                return;
            }
            // Player record: spectators get no record and are marked paused. A host record goes to
            // otherTeam and a guest record to lastTeam; a record with the player's own title
            // replaces myPlayer, and any other record becomes the opponent.
            if (type.equals("\u73a9\u5bb6\u4fe1\u606f")) {
                String side = msg.getString("\u73a9\u5bb6\u89d2\u8272");
                GameRecord player = null;
                if (!side.equals("\u89c2\u6218\u8005")) {
                    player = parsePlayer(msg);
                    if (BattleState.debugEnabled) {
                        System.out.println(new StringBuffer().append("\u6536\u5230").append(side).append(player.title).append("\u7684\u8d44\u6599").toString());
                        System.out.println(new StringBuffer().append("team:").append(player.formation).toString());
                        if (BattleState.otherTeam != null) {
                            System.out.println(new StringBuffer().append("master:").append(BattleState.otherTeam.title).toString());
                            System.out.println(new StringBuffer().append("masterTeam:").append(BattleState.otherTeam.formation).toString());
                        }
                        if (BattleState.lastTeam != null) {
                            System.out.println(new StringBuffer().append("guest:").append(BattleState.lastTeam.title).toString());
                            System.out.println(new StringBuffer().append("guestTeam:").append(BattleState.lastTeam.formation).toString());
                        }
                    }
                } else {
                    BattleState.paused = true;
                    if (BattleState.debugEnabled) {
                        System.out.println("\u6211\u662f\u89c2\u6218\u8005");
                    }
                }
                if (side.equals("\u623f\u4e3b")) {
                    // When the new host is the former guest, the guest slot is cleared and the
                    // room buttons are restored.
                    if (BattleState.lastTeam != null && BattleState.lastTeam.title.equals(player.title)) {
                        BattleState.lastTeam = null;
                        this.setButtonIds(Key.Codes.confirm == Key.Codes.leftSoft ? 0 : 9, Key.Codes.confirm == Key.Codes.leftSoft ? 9 : 0);
                    }
                    BattleState.otherTeam = player;
                } else if (side.equals("\u623f\u5ba2")) {
                    BattleState.lastTeam = player;
                }
                if (!BattleState.paused) {
                    // The first record received while myPlayer is null is taken as the player's
                    // own.
                    if (BattleState.myPlayer == null) {
                        BattleState.myPlayer = player;
                    } else if (player.title.equals(BattleState.myPlayer.title)) {
                        BattleState.myPlayer = player;
                    } else {
                        BattleState.opponent = player;
                    }
                }
                // Spectators stop here after choosing the waiting hint when no map is selected.
                if (BattleState.paused) {
                    if (BattleState.selectedSide == -1) {
                        tipIndex = 1;
                    }
                    return;
                }
                // For the player's own record, the hint depends on the role and on whether a map
                // exists: a host without a map gets tip 0 and a guest without one gets tip 1.
                if (player.title.equals(BattleState.myPlayer.title)) {
                    if (side.equals("\u623f\u4e3b")) {
                        if (BattleState.selectedSide != -1) {
                            if (BattleState.debugEnabled) {
                                System.out.println(new StringBuffer().append("\u6211\u662f\u623f\u4e3b\uff0c\u5df2\u6709\u5730\u56fe").append(BattleState.selectedSide).append("_").append(BattleState.selectedIndex).toString());
                            }
                            return;
                        }
                        tipIndex = 0;
                    } else if (side.equals("\u623f\u5ba2")) {
                        if (BattleState.selectedSide == -1) {
                            tipIndex = 1;
                            return;
                        }
                        if (BattleState.debugEnabled) {
                            System.out.println(new StringBuffer().append("\u6211\u662f\u623f\u5ba2\uff0c\u5df2\u6709\u5730\u56fe").append(BattleState.selectedSide).append("_").append(BattleState.selectedIndex).toString());
                        }
                    }
                }
                return;
            }
            // A player left: the matching references are cleared along with the ready flags; the
            // host leaving also resets BattleState.
            if (type.equals("\u73a9\u5bb6\u9000\u51fa")) {
                String name = msg.getString("\u73a9\u5bb6\u540d\u5b57");
                if (BattleState.debugEnabled) {
                    System.out.println(new StringBuffer().append("\u73a9\u5bb6").append(name).append("\u79bb\u5f00").toString());
                }
                if (!BattleState.paused && BattleState.opponent != null && name.equals(BattleState.opponent.title)) {
                    BattleState.opponent = null;
                }
                if (BattleState.otherTeam != null && name.equals(BattleState.otherTeam.title)) {
                    BattleState.otherTeam = null;
                    BattleState.actionCount = 0;
                    BattleState.reset();
                }
                if (BattleState.lastTeam != null && name.equals(BattleState.lastTeam.title)) {
                    BattleState.lastTeam = null;
                    BattleState.actionIndex = 0;
                }
                return;
            }
            // A player is ready: their formation is stored and the host's ready flag is
            // actionCount, the guest's actionIndex; drawRoomInfo draws a frame around ready
            // players.
            if (type.equals("\u51c6\u5907\u6218\u6597")) {
                String rule = msg.getString("\u6392\u5175\u5e03\u9635");
                String user = msg.getString("\u73a9\u5bb6\u540d\u5b57");
                if (BattleState.debugEnabled) {
                    System.out.println(new StringBuffer().append(user).append("\u7684\u9635\u5f62\u4e3a:").append(rule).toString());
                }
                if (BattleState.otherTeam.title.equals(user)) {
                    BattleState.otherTeam.formation = rule;
                    BattleState.actionCount = 1;
                } else if (BattleState.lastTeam.title.equals(user)) {
                    BattleState.lastTeam.formation = rule;
                    BattleState.actionIndex = 1;
                }
                if (BattleState.debugEnabled) {
                    if (BattleState.otherTeam != null) {
                        System.out.println(new StringBuffer().append("master:").append(BattleState.otherTeam.title).toString());
                        System.out.println(new StringBuffer().append("masterTeam:").append(BattleState.otherTeam.formation).toString());
                    }
                    if (BattleState.lastTeam != null) {
                        System.out.println(new StringBuffer().append("guest:").append(BattleState.lastTeam.title).toString());
                        System.out.println(new StringBuffer().append("guestTeam:").append(BattleState.lastTeam.formation).toString());
                    }
                }
                tipIndex = 4;
                return;
            }
            // Map chosen by the host: after validation, both teams take the message's formation as
            // their default, ammo on the field goes back to storage, ready flags are cleared and
            // the room preview is rebuilt.
            if (type.equals("\u5730\u56fe\u9009\u62e9")) {
                this.sendMapReceived();
                int mapIndex = Integer.parseInt(msg.getString("\u5730\u56fe\u7f16\u53f7"));
                int mapType = Integer.parseInt(msg.getString("\u5730\u56fe\u7c7b\u578b"));
                // isValidMapRef accepts any non-negative index while the map type is not loaded
                // yet, so a choice that arrives during loading is kept.
                if (!this.isValidMapRef(mapType, mapIndex)) {
                    return;
                }
                BattleState.selectedIndex = mapIndex;
                BattleState.selectedSide = mapType;
                String defMap = msg.getString("\u9635\u578b");
                if (BattleState.debugEnabled) {
                    System.out.println(new StringBuffer().append("\u6536\u5230\u5730\u56fe").append(BattleState.selectedSide).append("_").append(BattleState.selectedIndex).toString());
                    System.out.println(new StringBuffer().append("\u9ed8\u8ba4\u9635\u5f62\u4e3a").append(defMap).toString());
                }
                if (BattleState.otherTeam != null) {
                    BattleState.otherTeam.formation = defMap;
                    if (BattleState.otherTeam.ammoOnField > 0L) {
                        BattleState.otherTeam.storedAmmo += BattleState.otherTeam.ammoOnField;
                        BattleState.otherTeam.ammoOnField = 0L;
                    }
                }
                if (BattleState.lastTeam != null) {
                    BattleState.lastTeam.formation = defMap;
                    if (BattleState.lastTeam.ammoOnField > 0L) {
                        BattleState.lastTeam.storedAmmo += BattleState.lastTeam.ammoOnField;
                        BattleState.lastTeam.ammoOnField = 0L;
                    }
                }
                // When maps are not loaded yet, no preview is built here; processing() renders it
                // once MapData.objects is filled.
                if (MapData.objects[0] != null) {
                    BattleState.initMapState();
                    BattleState.mapImage = MapData.renderMap(BattleState.selectedSide, MapData.objects[BattleState.selectedSide][BattleState.selectedIndex].cells);
                    this.pointsLeft = 0;
                    if (this.screenState == 4) {
                        // In team config, the formation's digits are written straight into the
                        // unit counts: "213" sets the first three units to 2, 1 and 3.
                        int length = defMap.length();
                        for (int i = 0; i < length && i < this.ammoCounts.length; i++) {
                            this.ammoCounts[i] = Integer.parseInt(defMap.substring(i, i + 1));
                        }
                    } else if (this.screenState == 3) {
                        this.ammoCounts[0] = 0;
                        int rest = 0 - this.ammoCounts[0] * 1000;
                        this.ammoCounts[1] = rest / 100;
                        rest -= this.ammoCounts[1] * 100;
                        this.ammoCounts[2] = rest / 10;
                        rest -= this.ammoCounts[2] * 10;
                        this.ammoCounts[3] = rest;
                        this.remainingAmmo = (int) BattleState.myPlayer.storedAmmo;
                    }
                }
                // A guest who was ready gets the room buttons back, because the map change cleared
                // the ready flags below.
                if (!BattleState.paused && BattleState.myPlayer == BattleState.lastTeam && BattleState.actionIndex == 1) {
                    this.setButtonIds(Key.Codes.confirm == Key.Codes.leftSoft ? 0 : 9, Key.Codes.confirm == Key.Codes.leftSoft ? 9 : 0);
                }
                BattleState.actionCount = 0;
                BattleState.actionIndex = 0;
                tipIndex = 2;
                // During the guide, a guest in the room is told to continue, with two labelled
                // buttons.
                if (this.guideStep == 1 && this.screenState == 0) {
                    this.showNotice("\u623f\u4e3b\u5df2\u9009\u62e9\u597d\u5730\u56fe\uff0c\u8bf7\u6309'\u4e0b\u4e00\u6b65'\u8fdb\u5165\u5bfc\u5411",
                            "\u9000\u51fa", "\u4e0b\u4e00\u6b65");
                }
                return;
            }
            if (type.equals("\u8d2d\u4e70\u5f39\u836f\u53cd\u9988")) {
                return;
            }
            // Battle start: the white and black teams are assigned by comparing the names with the
            // host's title, the player's side and turn are set (myTurn only for white), and the
            // canvas switches to the battle screen. Spectators view from side 0.
            if (type.equals("\u6218\u6597\u5f00\u59cb")) {
                String whitePlayer = msg.getString("\u767d\u8272\u73a9\u5bb6");
                String blackPlayer = msg.getString("\u9ed1\u8272\u73a9\u5bb6");
                String spawnPoint = msg.getString("\u51fa\u751f\u70b9");
                BattleState.ammoFee = Integer.parseInt(msg.getString("\u8fd0\u8d39"));
                BattleState.bornPoint = spawnPoint;
                if (BattleState.debugEnabled) {
                    if (BattleState.otherTeam != null) {
                        System.out.println(new StringBuffer().append("master:").append(BattleState.otherTeam.title).toString());
                        System.out.println(new StringBuffer().append("masterTeam:").append(BattleState.otherTeam.formation).toString());
                    }
                    if (BattleState.lastTeam != null) {
                        System.out.println(new StringBuffer().append("guest:").append(BattleState.lastTeam.title).toString());
                        System.out.println(new StringBuffer().append("guestTeam:").append(BattleState.lastTeam.formation).toString());
                    }
                }
                if (whitePlayer.equals(BattleState.otherTeam.title)) {
                    BattleState.whiteTeam = BattleState.otherTeam;
                    BattleState.blackTeam = BattleState.lastTeam;
                } else if (blackPlayer.equals(BattleState.otherTeam.title)) {
                    BattleState.blackTeam = BattleState.otherTeam;
                    BattleState.whiteTeam = BattleState.lastTeam;
                }
                if (!BattleState.paused) {
                    boolean isWhite;
                    if (whitePlayer.equals(BattleState.myPlayer.title)) {
                        if (BattleState.debugEnabled) {
                            System.out.println("\u6211\u662f\u767d\u65b9");
                        }
                        BattleState.viewSide = 0;
                        isWhite = true;
                    } else {
                        if (BattleState.debugEnabled) {
                            System.out.println("\u6211\u662f\u9ed1\u65b9");
                        }
                        BattleState.viewSide = 1;
                        isWhite = false;
                    }
                    BattleState.myTurn = isWhite;
                } else {
                    BattleState.viewSide = 0;
                    BattleState.myTurn = true;
                }
                RedWarCanvas.requestBattleScreen();
                return;
            }
            // Room parameter: newbieRoomFlag is true only when the parameter equals one literal
            // value.
            if (type.equals("\u623f\u95f4\u53c2\u6570")) {
                String roomType = msg.getString("\u53c2\u6570");
                newbieRoomFlag = roomType.equals("\u65b0\u624b\u623f\u95f4");
                return;
            }
            // Server logic error: the description is shown after a fixed prefix and exitPending
            // makes the next back key exit.
            if (type.equals("\u903b\u8f91\u5f02\u5e38")) {
                if (BattleState.debugEnabled) {
                    System.out.println(new StringBuffer().append("\u539f\u56e0:").append(msg.getString("\u5f02\u5e38\u63cf\u8ff0")).toString());
                }
                this.showDialog(new StringBuffer().append(BattleState.messages[47]).append(msg.getString("\u5f02\u5e38\u63cf\u8ff0")).toString(), Key.Codes.back == Key.Codes.leftSoft ? BattleState.messages[3] : null, Key.Codes.back == Key.Codes.leftSoft ? null : BattleState.messages[3]);
                this.exitPending = true;
                return;
            }
            if (type.equals("\u804a\u5929")) {
                String speak = msg.getString("\u804a\u5929\u5185\u5bb9");
                RedWarCanvas.addChatMessage(speak);
                this.startMessageScroll();
                return;
            }
            // Every other type is ignored except one, which shows the explanation and then, like
            // the error branch, exits on back.
            if (!type.equals("\u6e38\u620f\u5df2\u7ecf\u5f00\u59cb\u4e86")) {
                return;
            }
            this.showDialog(msg.getString("\u8bf4\u660e"), Key.Codes.back == Key.Codes.leftSoft ? BattleState.messages[3] : null, Key.Codes.back == Key.Codes.leftSoft ? null : BattleState.messages[3]);
            this.exitPending = true;
        } else if (msg.getType() == 10) {
            String message = msg.getString("700");
            if (message != null) {
                this.messageDialogPending = true;
                this.showDialog(message, Key.Codes.back == Key.Codes.leftSoft ? BattleState.messages[28] : null, Key.Codes.back == Key.Codes.leftSoft ? null : BattleState.messages[28]);
            }
        } else if (msg.getType() == 1 || msg.getType() == 2) {
            String user = msg.getString("2");
            String message = msg.getString("120");
            RedWarCanvas.addChatMessage(new StringBuffer().append(user).append("\u8bf4:").append(message).toString());
            this.startMessageScroll();
        } else if (msg.getType() == 11) {
            System.out.println("\u7f51\u7edc\u65ad\u8fde");
            this.connectionLost = true;
            this.connectState = 0;
            this.showDialog("\u7f51\u7edc\u65ad\u8fde\uff0c\u662f\u5426\u8981\u91cd\u8fde\uff1f", Key.Codes.back == Key.Codes.rightSoft ? "\u662f" : "\u5426", Key.Codes.back == Key.Codes.rightSoft ? "\u5426" : "\u662f");
        }
    }

    // button index 12 means that no button is shown on that side
    private void setButtonIds(int leftIndex, int rightIndex) {
        this.leftButtonIndex = leftIndex;
        this.rightButtonIndex = rightIndex;
        if (this.leftButtonIndex != 12) {
            // The button body is the icon width plus 10 pixels of padding, and the slide width
            // adds 8 more for the frame image. The button starts one slide width off screen to the
            // left and enters in half steps.
            this.leftButtonWidth = this.buttonImages[this.leftButtonIndex].getWidth() + 10;
            this.leftButtonSlideWidth = this.leftButtonWidth + 8;
            this.leftButtonIconOffsetX = 5;
            this.leftButtonX = -this.leftButtonSlideWidth;
            this.leftSlideStep = this.leftButtonSlideWidth / 2;
        }
        if (this.rightButtonIndex != 12) {
            this.rightButtonWidth = this.buttonImages[this.rightButtonIndex].getWidth() + 10;
            this.rightButtonIconOffsetX = 5;
            // The right button starts just past the right edge; processing() slides it in until it
            // rests at viewWidth - rightButtonSlideWidth.
            this.rightButtonX = RedWarCanvas.viewWidth;
            this.rightSlideStep = this.rightButtonSlideWidth / 2;
            if (this.rightButtonFrameImage != null) {
                // Places the frame image so that its right edge extends 8 pixels past the button
                // body, and makes the slide width cover the body plus the frame.
                this.rightFrameOffsetX = this.rightButtonWidth - this.rightButtonFrameImage.getWidth() + 8;
                this.rightButtonSlideWidth = this.rightFrameOffsetX + this.rightButtonFrameImage.getWidth();
            } else {
                System.out.println("rightButtonFrameImg==null!");
            }
        }
        this.buttonsVisible = true;
        this.bottomBarY = RedWarCanvas.viewHeight - this.bottomBarHeight - 5;
        // Every icon is centred using the height of button image 0, which assumes all button
        // images share that height.
        this.buttonIconOffsetY = (this.buttonFrameHeight - this.buttonImages[0].getHeight()) / 2;
    }

    /**
     * Like showDialog, but the box sits just above the bottom buttons instead of centred, and the
     * dialog it replaces is never saved.
     */
    private void showNotice(String text, String left, String right) {
        this.dialogOpen = true;
        this.dialogWidth = RedWarCanvas.viewWidth - 28;
        this.dialogLines = Tools.TextWrapper.wrapText(text, this.dialogWidth - 18, this.font);
        // Height counts the lines, 4-pixel gaps between them and 18 pixels of padding: 3 lines at
        // font height 16 give 48 + 8 + 18 = 74.
        this.dialogHeight = this.dialogLines.length * this.font.getHeight() + (this.dialogLines.length - 1) * 4 + 18;
        this.dialogBtLeft = left;
        if (this.dialogBtLeft != null) {
            this.dialogBtLW = this.font.stringWidth(this.dialogBtLeft) + 12;
            this.dialogBtLH = this.font.getHeight() + 8;
            this.dialogBtLX = 2;
            this.dialogBtLY = RedWarCanvas.viewHeight - 2 - this.dialogBtLH;
        }
        this.dialogBtRight = right;
        if (this.dialogBtRight != null) {
            this.dialogBtRW = this.font.stringWidth(this.dialogBtRight) + 12;
            this.dialogBtRH = this.font.getHeight() + 8;
            this.dialogBtRX = RedWarCanvas.viewWidth - this.dialogBtRW - 2;
            this.dialogBtRY = RedWarCanvas.viewHeight - 2 - this.dialogBtRH;
        }
        this.dialogX = (RedWarCanvas.viewWidth - this.dialogWidth) / 2;
        this.dialogY = RedWarCanvas.viewHeight - 2 - this.dialogBtRH - this.dialogHeight - 5;
    }

    private void showPanel() {
        this.panelVisible = true;
        // Starts fully hidden at -(6 + width) and slides in with a first step of half the width.
        this.panelOffsetX = -(6 + this.panelWidths[this.screenState]);
        this.panelSlideStep = this.panelWidths[this.screenState] / 2;
        // Help draws its own tabbed title and titleImages has only 8 entries, so screen 8 gets no
        // title offset.
        if (this.screenState != 8) {
            // Centres the title image inside the 76x15 title strip that drawPanelFrame outlines.
            this.titleOffsetX = (76 - this.titleImages[this.screenState].getWidth()) / 2;
            this.titleOffsetY = (15 - this.titleImages[this.screenState].getHeight()) / 2;
        }
    }

    /**
     * Chooses a starting rotation, fills the five visible slots and starts the menu growing from
     * 50x30. The default rotation, row length - 2, puts the row's first entry in the centre slot:
     * for row 0 it is 5, giving slots {5, 6, 0, 1, 2}.
     */
    private void openMenu(int menu) {
        this.selectedMenu = menu;
        // A rotation left by a submenu's back entry centres the item that opened that submenu:
        // rotation 0 centres item 2 and rotation 3 centres item 5.
        if (this.pendingMenuRotation != -1) {
            this.menuRotateIndex = this.pendingMenuRotation;
            this.pendingMenuRotation = -1;
        } else {
            this.menuRotateIndex = this.menuTable[this.selectedMenu].length - 2;
        }
        for (int i = 0; i < this.visibleMenu.length; i++) {
            this.visibleMenu[i] = this.menuTable[this.selectedMenu][(this.menuRotateIndex + i) % this.menuTable[this.selectedMenu].length];
        }
        this.menuSlideOffset = 0;
        this.menuOpen = true;
        this.menuWidth = 50;
        this.menuHeight = 30;
        this.menuX = (RedWarCanvas.viewWidth - this.menuWidth) / 2;
        this.menuY = (RedWarCanvas.viewHeight - this.menuHeight) / 2;
        this.menuWidthStep = 47;
        this.menuHeightStep = 38;
        // While the menu is open, the buttons show the pair of images also used by the other
        // screens, placed by which soft key is confirm.
        if (Key.Codes.leftSoft == Key.Codes.confirm) {
            this.leftButtonIndex = 7;
            this.rightButtonIndex = 2;
        } else {
            this.leftButtonIndex = 2;
            this.rightButtonIndex = 7;
        }
    }

    /**
     * The ticker starts just below the screen, with a first step of half its height; processing()
     * moves it up while unread chat exists.
     */
    private void startMessageScroll() {
        this.messageHeight = this.messageImage.getHeight();
        this.scrollY = RedWarCanvas.viewHeight;
        this.scrollStep = this.messageHeight / 2;
    }

    private void showInfoBox() {
        this.infoBoxVisible = true;
        // Starts past the right edge; processing() slides it left until it rests 88 pixels from
        // the edge.
        this.infoBoxX = RedWarCanvas.viewWidth;
        this.infoBoxSlideStep = (this.infoBoxWidth + (88 - this.infoBoxWidth)) / 2;
    }

    /**
     * Lays out a centred dialog with optional soft-key buttons. When a notice is pending or
     * connectState is 0, it first records the dialog it replaces so closeDialog can reopen it.
     * connectState starts at 0, so this saving happens on every call until a reconnect attempt
     * changes it.
     */
    private void showDialog(String text, String left, String right) {
        if (this.messageDialogPending || this.connectState == 0) {
            this.savedDialogOpen = this.dialogOpen;
            if (this.dialogOpen) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < this.dialogLines.length; i++) {
                    // The saved text is the wrapped lines joined without separators; restoring
                    // wraps it again at the same width.
                    sb.append(this.dialogLines[i]);
                }
                this.savedText = sb.toString();
                this.savedLeftLabel = this.dialogBtLeft;
                this.savedRightLabel = this.dialogBtRight;
                System.out.println(new StringBuffer().append("before:").append(this.savedText).toString());
            }
        }
        this.dialogOpen = true;
        this.dialogWidth = RedWarCanvas.viewWidth - 28;
        this.dialogLines = Tools.TextWrapper.wrapText(text, this.dialogWidth - 18, this.font);
        this.dialogHeight = this.dialogLines.length * this.font.getHeight() + (this.dialogLines.length - 1) * 4 + 18;
        this.dialogX = (RedWarCanvas.viewWidth - this.dialogWidth) / 2;
        this.dialogY = (RedWarCanvas.viewHeight - this.dialogHeight) / 2;
        this.dialogBtLeft = left;
        if (this.dialogBtLeft != null) {
            this.dialogBtLW = this.font.stringWidth(this.dialogBtLeft) + 12;
            this.dialogBtLH = this.font.getHeight() + 8;
            this.dialogBtLX = 2;
            // Buttons sit 2 pixels above the bottom edge and 2 pixels in from the side, sized to
            // their label plus 12 pixels of width and 8 of height.
            this.dialogBtLY = RedWarCanvas.viewHeight - 2 - this.dialogBtLH;
        }
        this.dialogBtRight = right;
        if (this.dialogBtRight != null) {
            this.dialogBtRW = this.font.stringWidth(this.dialogBtRight) + 12;
            this.dialogBtRH = this.font.getHeight() + 8;
            this.dialogBtRX = RedWarCanvas.viewWidth - this.dialogBtRW - 2;
            this.dialogBtRY = RedWarCanvas.viewHeight - 2 - this.dialogBtRH;
        }
    }

    /**
     * Positions are relative to the panel's content origin (panelOffsetX + 6, panelOffsetY + 37),
     * so the whole layout moves with the panel slide.
     */
    private void drawAmmoShop(Painter g) {
        this.drawPanelFrame(g);
        this.drawLeftButton(g);
        this.drawRightButton(g);
        int x = this.panelOffsetX + 6;
        int y = this.panelOffsetY + 37;
        this.drawImageIfNotNull(this.ammoPriceIcon, x + 32, y + 5, g.TOP | g.LEFT);
        this.drawImageIfNotNull(this.ammoUnitIcon, x + 66, y + 5, g.TOP | g.LEFT);
        this.drawNumber(g, this.number7Image, MapData.ammoPerCoin, x + 101, y + 7);
        this.drawImageIfNotNull(this.ammoBulletBoxIcon, x + 114, y + 5, g.TOP | g.LEFT);
        this.drawImageIfNotNull(this.ammoBuyIcon, x + 20, y + 43, g.TOP | g.LEFT);
        this.drawImageIfNotNull(this.ammoBulletIcon, x + 113, y + 43, g.TOP | g.LEFT);
        int frameX = x + 48;
        int frameY = y + 40;
        this.drawImageIfNotNull(this.ammoNumberFrame, frameX, frameY, g.TOP | g.LEFT);
        // Digits sit 12 pixels apart inside the number frame, matching the cursor position
        // computed just below.
        for (int i = 0; i < this.rowCount; i++) {
            this.drawNumber(g, this.number15Image, this.ammoCounts[i], frameX + 7 + i * 12, frameY + 3);
        }
        int cursorX = frameX + 7 + this.selectedRow * 12;
        int cursorY = frameY + 3;
        // cursorYImage holds an up arrow over a down arrow. The first clip shows its top half 10
        // pixels above the digit; the second shows its bottom half just below the digit, by
        // drawing the image half its height higher inside a clip that starts at cursorY + 19.
        g.setClip(cursorX + 0, cursorY - 10, cursorYImage.getWidth(), cursorYImage.getHeight() / 2);
        this.drawImageIfNotNull(cursorYImage, cursorX + 0, cursorY - 10, g.TOP | g.LEFT);
        g.setClip(cursorX + 0, cursorY + 19, cursorYImage.getWidth(), cursorYImage.getHeight() / 2);
        this.drawImageIfNotNull(cursorYImage, cursorX + 0, cursorY + 19 - cursorYImage.getHeight() / 2, g.TOP | g.LEFT);
        g.setClip(0, 0, RedWarCanvas.viewWidth, RedWarCanvas.viewHeight);
        int costX = x + 48;
        int costY = y + 71;
        this.drawImageIfNotNull(this.ammoConsumeIcon, costX, costY, g.TOP | g.LEFT);
        this.drawImageIfNotNull(this.ammoUbiIcon, costX + 25, costY + 0, g.TOP | g.LEFT);
        this.drawNumber(g, this.number7Image, this.purchaseCount, costX + 60, costY + 4);
        int stockX = x + 3;
        int stockY = y + 100;
        this.drawImageIfNotNull(this.ammoStockGreyIcon, stockX, stockY, g.TOP | g.LEFT);
        this.drawNumber(g, this.number7Image, (int) BattleState.myPlayer.storedAmmo, stockX + 51, stockY + 4);
        int coinX = x + 89;
        int coinY = y + 100;
        this.drawImageIfNotNull(this.ammoCurrentUbiIcon, coinX, coinY, g.TOP | g.LEFT);
        this.drawNumber(g, this.number7Image, (int) BattleState.myPlayer.coins, coinX + 50, coinY + 3);
    }

    /**
     * Draws the highlighted map's name, number and framed preview in the panel, and the list of
     * map numbers in the info box with the highlight's row marked; arrow halves show where
     * scrolling or a type switch is possible.
     */
    private void drawMapSelect(Painter g) {
        this.drawPanelFrame(g);
        this.drawInfoBox(g);
        this.drawLeftButton(g);
        this.drawRightButton(g);
        int x = this.panelOffsetX + 6;
        int y = this.panelOffsetY + 37;
        int nameX = x + 15;
        int nameY = y + 6;
        this.drawImageIfNotNull(this.mapNameImages[this.mapTypeIndex + 2], nameX, nameY, g.TOP | g.LEFT);
        // Map numbers are 1-based and padded to three digits, so index 0 with offset 0 shows
        // "001".
        this.drawNumberPadded(g, this.number8Images[1], this.selectedRow + this.scrollOffset + 1, nameX + 24, nameY + 2, 3);
        this.drawImageIfNotNull(this.selectedMapImage, x + this.mapPreviewX, y + this.mapPreviewY, g.VCENTER | g.HCENTER);
        g.setColor(this.mapFrameColor);
        // The frame is drawn 3 pixels outside the preview on every side.
        g.drawRect(x + this.mapPreviewX - this.selectedMapImage.getWidth() / 2 - 3, y + this.mapPreviewY - this.selectedMapImage.getHeight() / 2 - 3, this.selectedMapImage.getWidth() + 6 - 1,
                this.selectedMapImage.getHeight() + 6 - 1);
        g.setColor(12236164);
        g.setFont(this.font);
        g.drawString(this.selectedMapSize, x + 36, y + 88, g.TOP | g.HCENTER);
        if (this.scrollOffset > 0) {
            g.setClip(this.infoBoxX + 35, 26, cursorYImage.getWidth(), cursorYImage.getHeight() / 2);
            this.drawImageIfNotNull(cursorYImage, this.infoBoxX + 35, 26, g.TOP | g.LEFT);
        }
        // The down arrow appears only while maps exist beyond the last visible row.
        if (this.rowCount + this.scrollOffset < MapData.objects[this.mapTypeIndex].length) {
            g.setClip(this.infoBoxX + 35, 145, cursorYImage.getWidth(), cursorYImage.getHeight() / 2);
            this.drawImageIfNotNull(cursorYImage, this.infoBoxX + 35, 145 - cursorYImage.getHeight() / 2, g.TOP | g.LEFT);
        }
        // For type 1, the right half of cursorXImage is shown at the box's left edge; for type 0,
        // its left half is shown at the right edge. Each marks the side to which the type can
        // switch.
        if (this.mapTypeIndex > 0) {
            g.setClip(this.infoBoxX + 3, 153, cursorXImage.getWidth() / 2, cursorXImage.getHeight());
            this.drawImageIfNotNull(cursorXImage, this.infoBoxX + 3 - cursorXImage.getWidth() / 2, 153, g.TOP | g.LEFT);
        } else {
            g.setClip(this.infoBoxX + 63, 153, cursorXImage.getWidth() / 2, cursorXImage.getHeight());
            this.drawImageIfNotNull(cursorXImage, this.infoBoxX + 63, 153, g.TOP | g.LEFT);
        }
        g.setClip(0, 0, RedWarCanvas.viewWidth, RedWarCanvas.viewHeight);
        // Rows are 17 pixels apart from y 38; the highlighted row uses the alternate name image at
        // index type + 2 and the second digit strip.
        for (int i = 0; i < this.rowCount; i++) {
            if (this.selectedRow != i) {
                this.drawImageIfNotNull(this.mapNameImages[this.mapTypeIndex], this.infoBoxX + 21, 38 + i * 17, g.TOP | g.LEFT);
                this.drawNumberPadded(g, this.number8Images[0], i + this.scrollOffset + 1, this.infoBoxX + 21 + 24, 38 + i * 17 + 2, 3);
            } else {
                this.drawImageIfNotNull(this.mapNameImages[this.mapTypeIndex + 2], this.infoBoxX + 21, 38 + i * 17, g.TOP | g.LEFT);
                this.drawNumberPadded(g, this.number8Images[1], i + this.scrollOffset + 1, this.infoBoxX + 21 + 24, 38 + i * 17 + 2, 3);
            }
        }
        this.drawImageIfNotNull(this.bulletCursorImage, this.infoBoxX + 21 - 13, 38 + this.selectedRow * 17 + 2, g.TOP | g.LEFT);
    }

    /**
     * Tiles the background image in a 2x2 grid at half-screen steps, then adds the hole images at
     * fixed pixel positions.
     */
    private void drawBackground(Painter g) {
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                this.drawImageIfNotNull(this.backgroundImage, i * RedWarCanvas.viewWidth / 2, j * RedWarCanvas.viewHeight / 2, g.TOP | g.LEFT);
            }
        }
        this.drawImageIfNotNull(this.holeSmallImage, 150, 0, g.LEFT | g.TOP);
        this.drawImageIfNotNull(this.holeSmallImage, 128, 0, g.LEFT | g.TOP);
        this.drawImageIfNotNull(this.holeSmallImage, 110, 10, g.LEFT | g.TOP);
        this.drawImageIfNotNull(this.holeSmallImage, 55, 162, g.LEFT | g.TOP);
        this.drawImageIfNotNull(this.holeBigImage, 85, 168, g.LEFT | g.TOP);
    }

    private void drawHelpPanel(Painter g) {
        g.setColor(7827555);
        g.setClip(this.panelOffsetX + 6, this.panelOffsetY + 15, 156, 162);
        // A 3x3 grid of overlay tiles, clipped to the 156x162 text box, shades the area behind the
        // text.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                if (RedWarCanvas.overlayImage != null) {
                    this.drawImageIfNotNull(RedWarCanvas.overlayImage, this.panelOffsetX + 6 + RedWarCanvas.overlayImage.getWidth() * i, this.panelOffsetY + 15 + RedWarCanvas.overlayImage.getHeight() * j, g.LEFT | g.TOP);
                }
            }
        }
        g.setClip(0, 0, RedWarCanvas.viewWidth, RedWarCanvas.viewHeight);
        // Every edge is drawn as two adjacent lines for a 2-pixel border; the top edge starts at x
        // 53, leaving room for the title frame.
        g.drawLine(this.panelOffsetX + 53, this.panelOffsetY + 15, this.panelOffsetX + 6 + 156, this.panelOffsetY + 15);
        g.drawLine(this.panelOffsetX + 53, this.panelOffsetY + 15 + 1, this.panelOffsetX + 6 + 156, this.panelOffsetY + 15 + 1);
        g.drawLine(this.panelOffsetX + 6, this.panelOffsetY + 15 + 162, this.panelOffsetX + 6 + 156, this.panelOffsetY + 15 + 162);
        g.drawLine(this.panelOffsetX + 6, this.panelOffsetY + 15 + 162 + 1, this.panelOffsetX + 6 + 156, this.panelOffsetY + 15 + 162 + 1);
        g.drawLine(this.panelOffsetX + 6, this.panelOffsetY + 15, this.panelOffsetX + 6, this.panelOffsetY + 15 + 162);
        g.drawLine(this.panelOffsetX + 6 + 1, this.panelOffsetY + 15, this.panelOffsetX + 6 + 1, this.panelOffsetY + 15 + 162);
        g.drawLine(this.panelOffsetX + 6 + 156, this.panelOffsetY + 15, this.panelOffsetX + 6 + 156, this.panelOffsetY + 15 + 162);
        g.drawLine(this.panelOffsetX + 6 + 1 + 156, this.panelOffsetY + 15, this.panelOffsetX + 6 + 1 + 156, this.panelOffsetY + 15 + 162);
        int page = this.pageIndex;
        // Tabs sit 16 pixels apart from x 79. On page 0, only tabs 1 and 2 are drawn unselected
        // because the selected tab covers tab 0; on other pages all three are drawn and the
        // selected tab is drawn over its slot.
        if (page != 0) {
            for (int i = 0; i < 3; i++) {
                this.drawImageIfNotNull(this.helpNochoosedTitleBgImage, this.panelOffsetX + 79 + i * 16, this.panelOffsetY, g.LEFT | g.TOP);
                this.drawImageIfNotNull(this.helpNochoosedTitleImages[i], this.panelOffsetX + 79 + 5 + i * 16, this.panelOffsetY + 3, g.LEFT | g.TOP);
            }
        } else {
            this.drawImageIfNotNull(this.helpNochoosedTitleBgImage, this.panelOffsetX + 79 + 32, this.panelOffsetY, g.LEFT | g.TOP);
            this.drawImageIfNotNull(this.helpNochoosedTitleImages[1], this.panelOffsetX + 79 + 32 + 5, this.panelOffsetY + 3, g.LEFT | g.TOP);
            this.drawImageIfNotNull(this.helpNochoosedTitleBgImage, this.panelOffsetX + 79 + 16, this.panelOffsetY, g.LEFT | g.TOP);
            this.drawImageIfNotNull(this.helpNochoosedTitleImages[2], this.panelOffsetX + 79 + 16 + 5, this.panelOffsetY + 3, g.LEFT | g.TOP);
        }
        this.drawImageIfNotNull(this.helpChoosedTitleBgImage, this.panelOffsetX + 78 + page * 16, this.panelOffsetY, g.LEFT | g.TOP);
        this.drawImageIfNotNull(this.helpChoosedTitleImages[page], this.panelOffsetX + 78 + page * 16 + 5, this.panelOffsetY + 3, g.LEFT | g.TOP);
        this.drawImageIfNotNull(this.titleFrameImage, this.panelOffsetX, this.panelOffsetY, g.LEFT | g.TOP);
        this.drawImageIfNotNull(this.helpFrameImage, this.panelOffsetX, this.panelOffsetY + 15, g.LEFT | g.TOP);
        g.setColor(12236164);
        for (int i = 0; i < this.itemsPerPage && i + this.scrollOffset * this.itemsPerPage < this.itemCount; i++) {
            g.drawString(this.helpLines[i + this.scrollOffset * this.itemsPerPage], this.panelOffsetX + 7 + 16, this.panelOffsetY + 18 + 20 + this.font.getHeight() * i, g.LEFT | g.TOP);
        }
        if (this.scrollOffset > 0) {
            g.setClip(this.panelOffsetX + 84, this.panelOffsetY + 19, 11, 6);
            this.drawImageIfNotNull(cursorYImage, this.panelOffsetX + 84, this.panelOffsetY + 19, g.LEFT | g.TOP);
        }
        // The arrows use the same tests as handleHelpKey, so an arrow is shown exactly when that
        // key would scroll.
        if (this.itemCount - (this.scrollOffset + 1) * this.itemsPerPage > 0) {
            g.setClip(this.panelOffsetX + 84, this.panelOffsetY + 161, 11, 6);
            this.drawImageIfNotNull(cursorYImage, this.panelOffsetX + 84, this.panelOffsetY + 161 - 6, g.LEFT | g.TOP);
        }
    }

    private void drawLeftButton(Painter g) {
        if (this.leftButtonIndex != 12) {
            g.setClip(0, 0, RedWarCanvas.viewWidth, RedWarCanvas.viewHeight);
            g.setColor(12955780);
            // The rounded outline is offset 8 right and 3 down from the frame image and is as wide
            // as the button body computed in setButtonIds.
            g.drawRoundRect(this.leftButtonX + 8, this.bottomBarY + 3, this.leftButtonWidth, this.buttonFrameHeight, 2, 2);
            this.drawImageIfNotNull(this.leftButtonFrameImage, this.leftButtonX, this.bottomBarY, g.TOP | g.LEFT);
            this.drawImageIfNotNull(this.buttonImages[this.leftButtonIndex], this.leftButtonX + 8 + this.leftButtonIconOffsetX, this.bottomBarY + 3 + this.buttonIconOffsetY, g.TOP | g.LEFT);
        }
    }

    private void drawPanelFrame(Painter g) {
        g.setClip(0, 0, RedWarCanvas.viewWidth, RedWarCanvas.viewHeight);
        g.setColor(7827555);
        // Two nested rectangles form a 2-pixel border; the clip then keeps the overlay tiles
        // inside it.
        g.drawRect(this.panelOffsetX + 6, this.panelOffsetY + 37, this.panelWidths[this.screenState], this.panelHeights[this.screenState]);
        g.drawRect(this.panelOffsetX + 6 + 1, this.panelOffsetY + 37 + 1, this.panelWidths[this.screenState] - 2, this.panelHeights[this.screenState] - 2);
        g.setClip(this.panelOffsetX + 6 + 2, this.panelOffsetY + 37 + 2, this.panelWidths[this.screenState] - 3, this.panelHeights[this.screenState] - 3);
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                if (RedWarCanvas.overlayImage != null) {
                    this.drawImageIfNotNull(RedWarCanvas.overlayImage, this.panelOffsetX + 6 + 2 + RedWarCanvas.overlayImage.getWidth() * i, this.panelOffsetY + 37 + 2 + RedWarCanvas.overlayImage.getHeight() * j, g.LEFT | g.TOP);
                }
            }
        }
        g.setClip(0, 0, RedWarCanvas.viewWidth, RedWarCanvas.viewHeight);
        g.setColor(7959144);
        // Outlines the 76x15 title strip in which showPanel centred the title image.
        g.drawRoundRect(this.panelOffsetX + 5, this.panelOffsetY + 10, 76, 15, 3, 3);
        this.drawImageIfNotNull(this.titleFrameImage, this.panelOffsetX, this.panelOffsetY, g.TOP | g.LEFT);
        this.drawImageIfNotNull(this.titleImages[this.screenState], this.panelOffsetX + 5 + this.titleOffsetX, this.panelOffsetY + 10 + this.titleOffsetY, g.TOP | g.LEFT);
        this.drawImageIfNotNull(this.leftFrameImage, this.panelOffsetX + 0, this.panelOffsetY + 18, g.TOP | g.LEFT);
    }

    /**
     * level / 4 picks one of three badge backgrounds and level % 4 picks the insignia: 0 gives one
     * gangIcon and one xingIcon, 1 two gangIcons and one xingIcon, 2 two and two, 3 two and three.
     * For example, level 6 uses background 1 with two of each.
     */
    private void drawLevelBadge(Painter g, int x, int y, int level) {
        g.setColor(16759296);
        // A filled rectangle one pixel larger on every side frames the badge.
        g.fillRect(x - 1, y - 1, levelBadgeImages[level / 4].getWidth() + 2, levelBadgeImages[level / 4].getHeight() + 2);
        this.drawImageIfNotNull(levelBadgeImages[level / 4], x, y, g.TOP | g.LEFT);
        int stars = level % 4;
        int gangW = gangIcon.getWidth();
        int xingW = xingIcon.getWidth();
        // xingIcon is centred vertically in the badge, while gangIcon is aligned to its top.
        int xingY = y + (levelBadgeImages[level / 4].getHeight() - xingIcon.getHeight()) / 2;
        switch (stars) {
            case 0:
                this.drawImageIfNotNull(gangIcon, x + 1, y, g.TOP | g.LEFT);
                this.drawImageIfNotNull(xingIcon, x + gangW + 2, xingY, g.TOP | g.LEFT);
                break;
            case 1:
                this.drawImageIfNotNull(gangIcon, x + 1, y, g.TOP | g.LEFT);
                this.drawImageIfNotNull(gangIcon, x + gangW + 2, y, g.TOP | g.LEFT);
                this.drawImageIfNotNull(xingIcon, x + gangW * 2 + 3, xingY, g.TOP | g.LEFT);
                break;
            case 2:
                this.drawImageIfNotNull(gangIcon, x + 1, y, g.TOP | g.LEFT);
                this.drawImageIfNotNull(gangIcon, x + gangW + 2, y, g.TOP | g.LEFT);
                this.drawImageIfNotNull(xingIcon, x + gangW * 2 + 3, xingY, g.TOP | g.LEFT);
                this.drawImageIfNotNull(xingIcon, x + gangW * 2 + 3 + xingW + 1, xingY, g.TOP | g.LEFT);
                break;
            case 3:
                this.drawImageIfNotNull(gangIcon, x + 1, y, g.TOP | g.LEFT);
                this.drawImageIfNotNull(gangIcon, x + gangW + 2, y, g.TOP | g.LEFT);
                this.drawImageIfNotNull(xingIcon, x + gangW * 2 + 3, xingY, g.TOP | g.LEFT);
                this.drawImageIfNotNull(xingIcon, x + gangW * 2 + 3 + xingW + 1, xingY, g.TOP | g.LEFT);
                this.drawImageIfNotNull(xingIcon, x + gangW * 2 + 3 + (xingW + 1) * 2, xingY, g.TOP | g.LEFT);
                break;
            default:
                return;
        }
    }

    /**
     * Shades the whole screen with a 4x4 grid of overlay tiles, fills the growing or shrinking box
     * with tiled background and a double border, and draws items only once the box reaches full
     * size.
     */
    private void drawMenuPanel(Painter g) {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                if (RedWarCanvas.overlayImage != null) {
                    this.drawImageIfNotNull(RedWarCanvas.overlayImage, RedWarCanvas.overlayImage.getWidth() * i, RedWarCanvas.overlayImage.getHeight() * j, g.LEFT | g.TOP);
                }
            }
        }
        g.setClip(0, 0, RedWarCanvas.viewWidth, RedWarCanvas.viewHeight);
        // One extra tile covers the remainder: width 145 with a 40-pixel tile needs 145 / 40 + 1 =
        // 4 tiles, 160 pixels in all.
        int repeat = this.menuWidth / this.menuBgImage.getWidth() + 1;
        g.setClip(this.menuX, this.menuY, this.menuWidth, this.menuHeight);
        for (int i = 0; i < repeat; i++) {
            this.drawImageIfNotNull(this.menuBgImage, this.menuX + i * this.menuBgImage.getWidth(), this.menuY, g.TOP | g.LEFT);
        }
        g.setClip(0, 0, RedWarCanvas.viewWidth, RedWarCanvas.viewHeight);
        g.setColor(this.menuFrameColor);
        g.drawRect(this.menuX, this.menuY, this.menuWidth, this.menuHeight);
        g.drawRect(this.menuX - 1, this.menuY - 1, this.menuWidth + 2, this.menuHeight + 2);
        if (this.menuWidth == 145 && this.menuHeight == 107) {
            // Items are clipped to a 63-pixel window starting 22 pixels below the top, so the
            // outer slots show only partly.
            g.setClip(this.menuX, this.menuY + 22, this.menuWidth, 63);
            int itemY = this.menuY + 22 - 15 - this.menuImages[0].getHeight();
            // While sliding, every row is shifted by menuSlideOffset, up for state 0 and down for
            // state 1, until processing() rotates the slots and resets the state to 2.
            if (this.menuSlideState == 0) {
                itemY -= this.menuSlideOffset;
            } else if (this.menuSlideState == 1) {
                itemY += this.menuSlideOffset;
            }
            for (int i = 0; i < this.visibleMenu.length; i++) {
                // When idle, slot 2 is skipped here because it is drawn below with its active,
                // disabled or sound image.
                if (this.menuSlideState != 2 || this.menuSlideState == 2 && i != 2) {
                    this.drawImageIfNotNull(this.menuImages[this.visibleMenu[i]], RedWarCanvas.viewWidth / 2, itemY + i * 26, g.TOP | g.HCENTER);
                }
            }
            if (this.menuSlideState == 2) {
                int item = this.visibleMenu[2];
                // Items 0 and 2 appear disabled until a map is selected, and item 1 unless the
                // player is the host; handleRoomKey ignores confirm on them under the same
                // conditions.
                if (item == 0 || item == 2) {
                    this.drawImageIfNotNull(BattleState.selectedIndex == -1 ? this.disabledMenuImages[item] : this.menuActiveImages[item], RedWarCanvas.viewWidth / 2, this.menuY + 53, g.VCENTER | g.HCENTER);
                } else if (item == 1) {
                    this.drawImageIfNotNull(BattleState.otherTeam != BattleState.myPlayer ? this.disabledMenuImages[item] : this.menuActiveImages[item], RedWarCanvas.viewWidth / 2, this.menuY + 53, g.VCENTER | g.HCENTER);
                } else if (item == 4) {
                    this.drawImageIfNotNull(BattleState.soundOn ? this.soundOnIcon : this.soundOffIcon, RedWarCanvas.viewWidth / 2, this.menuY + 53, g.VCENTER | g.HCENTER);
                } else {
                    this.drawImageIfNotNull(this.menuActiveImages[item], RedWarCanvas.viewWidth / 2, this.menuY + 53, g.VCENTER | g.HCENTER);
                }
            }
            // The two cursors move 3 pixels outward while the list slides.
            int offset = this.menuSlideState != 2 ? 3 : 0;
            int cursorY = this.menuY + 53;
            for (int i = 0; i < 2; i++) {
                if (i == 0) {
                    this.drawImageIfNotNull(this.menuCursorImage, this.cursorOffsets[i] + RedWarCanvas.viewWidth / 2 - offset, cursorY, g.VCENTER | g.LEFT);
                } else {
                    this.drawImageIfNotNull(this.menuCursorImage, this.cursorOffsets[i] + RedWarCanvas.viewWidth / 2 + offset, cursorY, g.VCENTER | g.LEFT);
                }
            }
        }
        // The title frame and bottom decoration are clipped to the box, so they appear in step
        // with the box as it grows.
        g.setClip(this.menuX - 4, this.menuY - 9, this.menuWidth - 4, this.menuHeight - 9);
        this.drawImageIfNotNull(this.titleFrameImage, this.menuX - 4, this.menuY - 9, g.TOP | g.LEFT);
        int bottomX = this.menuX + this.menuWidth - 84;
        int bottomY = this.menuY + this.menuHeight - 5;
        g.setClip(this.menuX, bottomY, this.menuWidth, 13);
        this.drawImageIfNotNull(this.rightFrameBottomImage, bottomX, bottomY, g.TOP | g.LEFT);
    }

    /**
     * Draws the chat ticker centred horizontally at scrollY, on the shared painter rather than a
     * passed-in one.
     */
    private void drawScrollMessage() {
        this.offscreenGraphics.setClip(0, 0, RedWarCanvas.viewWidth, RedWarCanvas.viewHeight);
        this.drawImageIfNotNull(this.messageImage, RedWarCanvas.viewWidth / 2, this.scrollY, this.offscreenGraphics.TOP | this.offscreenGraphics.HCENTER);
    }

    /**
     * The number image is a strip of ten glyphs, 0 to 9, of equal width. The loop counts digits,
     * then draws each one by clipping a single glyph cell and shifting the strip left by digit *
     * width, with 1 pixel between glyphs. For 305, base ends at 1000 and yields 3, 0, 5; zero
     * still draws one "0" because of the do-while.
     */
    private void drawNumber(Painter g, Image numberImage, int number, int x, int y) {
        int len = 0;
        int base = 1;
        do {
            len++;
            base *= 10;
        } while (number / base != 0);
        int digitWidth = numberImage.getWidth() / 10;
        int height = numberImage.getHeight();
        for (int i = 0; i < len; i++) {
            base /= 10;
            int digit = number / base;
            number -= digit * base;
            g.setClip(x + i * (digitWidth + 1), y, digitWidth, height);
            this.drawImageIfNotNull(numberImage, x + i * (digitWidth + 1) - digit * digitWidth, y, g.TOP | g.LEFT);
        }
        g.setClip(0, 0, RedWarCanvas.viewWidth, RedWarCanvas.viewHeight);
    }

    /**
     * Same glyph drawing, but it fills len places with leading zeros: 7 with len 3 draws "007".
     */
    private void drawNumberPadded(Painter g, Image numberImage, int number, int x, int y, int len) {
        int numLen = 0;
        int base = 1;
        do {
            numLen++;
            base *= 10;
        } while (number / base != 0);
        int digitWidth = numberImage.getWidth() / 10;
        int height = numberImage.getHeight();
        for (int i = 0; i < len; i++) {
            int digit;
            if (i >= len - numLen) {
                base /= 10;
                digit = number / base;
                number -= digit * base;
            } else {
                digit = 0;
            }
            g.setClip(x + i * (digitWidth + 1), y, digitWidth, height);
            this.drawImageIfNotNull(numberImage, x + i * (digitWidth + 1) - digit * digitWidth, y, g.TOP | g.LEFT);
        }
        g.setClip(0, 0, RedWarCanvas.viewWidth, RedWarCanvas.viewHeight);
    }

    /**
     * Same glyph drawing, centred on (x, y): 12 with 6-pixel glyphs starts 6 pixels left of x and
     * half the glyph height above y.
     */
    private void drawNumberCentered(Painter g, Image numberImage, int number, int x, int y) {
        int len = 0;
        int base = 1;
        do {
            len++;
            base *= 10;
        } while (number / base != 0);
        int digitWidth = numberImage.getWidth() / 10;
        int height = numberImage.getHeight();
        int left = x - digitWidth * len / 2;
        int top = y - height / 2;
        for (int i = 0; i < len; i++) {
            base /= 10;
            int digit = number / base;
            number -= digit * base;
            g.setClip(left + i * (digitWidth + 1), top, digitWidth, height);
            this.drawImageIfNotNull(numberImage, left + i * (digitWidth + 1) - digit * digitWidth, top, g.TOP | g.LEFT);
        }
        g.setClip(0, 0, RedWarCanvas.viewWidth, RedWarCanvas.viewHeight);
    }

    /**
     * Draws up to two player cards, the host from otherTeam and the guest from lastTeam, each with
     * portrait (indexed by gender), level badge, scrolling name, two rank images for the level and
     * win count; an empty slot is skipped.
     */
    private void drawPlayerInfo(Painter g) {
        this.drawPanelFrame(g);
        this.drawLeftButton(g);
        this.drawRightButton(g);
        int x = this.panelOffsetX + 6;
        int y = this.panelOffsetY + 37;
        int level = -1;
        String name = null;
        int head = -1;
        int wins = 0;
        for (int i = 0; i < 2; i++) {
            if (i == 0 && BattleState.otherTeam != null) {
                level = BattleState.otherTeam.level;
                name = BattleState.otherTeam.title;
                head = BattleState.otherTeam.gender;
                wins = BattleState.otherTeam.wins;
            } else if (i == 1 && BattleState.lastTeam != null) {
                level = BattleState.lastTeam.level;
                name = BattleState.lastTeam.title;
                head = BattleState.lastTeam.gender;
                wins = BattleState.lastTeam.wins;
            }
            if (i == 0 && BattleState.otherTeam != null || i == 1 && BattleState.lastTeam != null) {
                int headX = x + this.headOffsetX[i];
                int headY = y + this.headOffsetY[i];
                this.drawImageIfNotNull(this.headBackgroundImage, headX, headY, g.TOP | g.LEFT);
                this.drawImageIfNotNull(this.headImages[head], headX + 4, headY + 5, g.TOP | g.LEFT);
                this.drawLevelBadge(g, headX + 29, headY + 41, level);
                int nameX = headX + 56;
                int nameY = headY + 4;
                this.drawImageIfNotNull(this.nicknameIcon, nameX, nameY, g.TOP | g.LEFT);
                g.setColor(12236164);
                // Spaces are appended so that, when the name scrolls, its copies are separated.
                this.drawScrollingText(g, new StringBuffer().append(name).append("   ").toString(), nameX + 31, nameY + 0, 60, this.font);
                int rankX = nameX + 0;
                int rankY = nameY + 17;
                this.drawImageIfNotNull(this.rankIcon, rankX, rankY, g.TOP | g.LEFT);
                for (int j = 0; j < 2; j++) {
                    this.drawImageIfNotNull(this.rankFrameImages[level][j], rankX + this.rankIconOffsetX[j], rankY + this.rankIconOffsetY[j], g.TOP | g.LEFT);
                }
                int recordX = rankX + 0;
                int recordY = rankY + 17;
                this.drawImageIfNotNull(this.recordIcon, recordX, recordY, g.TOP | g.LEFT);
                this.drawNumberCentered(g, this.number7Image, wins, recordX + 63, recordY + 4);
            }
        }
    }

    /**
     * Top of the info box: room and table numbers. The panel shows the chosen map's name, number
     * and framed preview, or, with no map, only the hint centred in the panel; spectators never
     * see the hint. The info box shows both player slots.
     */
    private void drawRoomInfo(Painter g) {
        this.drawPanelFrame(g);
        this.drawInfoBox(g);
        this.drawLeftButton(g);
        this.drawRightButton(g);
        int x = this.panelOffsetX + 6;
        int y = this.panelOffsetY + 37;
        this.drawImageIfNotNull(this.roomIcon, this.infoBoxX + 9, 4, g.TOP | g.LEFT);
        this.drawNumber(g, this.number7Image, RedWarGameLogic.roomNum, this.infoBoxX + 9 + 19, 5);
        this.drawImageIfNotNull(this.tableIcon, this.infoBoxX + 37, 4, g.TOP | g.LEFT);
        this.drawNumber(g, this.number7Image, RedWarGameLogic.tableNum, this.infoBoxX + 37 + 21, 5);
        if (BattleState.mapImage != null) {
            int nameX = x + 21;
            int nameY = y + 7;
            if (this.mapNameImages != null && BattleState.selectedSide >= 0) {
                this.drawImageIfNotNull(this.mapNameImages[BattleState.selectedSide + 2], nameX, nameY, g.TOP | g.LEFT);
                // The number is placed 3 pixels after the width of the unhighlighted name image
                // and centred on its height, while the highlighted image at side + 2 is drawn.
                this.drawNumberPadded(g, this.number8Images[1], BattleState.selectedIndex + 1, nameX + this.mapNameImages[BattleState.selectedSide].getWidth() + 3, nameY + (this.mapNameImages[BattleState.selectedSide].getHeight() - this.number8Images[1].getHeight()) / 2,
                        3);
            }
            this.drawImageIfNotNull(BattleState.mapImage, x + this.mapPreviewX, y + this.mapPreviewY, g.VCENTER | g.HCENTER);
            g.setColor(this.mapFrameColor);
            g.drawRect(x + this.mapPreviewX - BattleState.mapImage.getWidth() / 2 - 3, y + this.mapPreviewY - BattleState.mapImage.getHeight() / 2 - 3, BattleState.mapImage.getWidth() + 6 - 1,
                    BattleState.mapImage.getHeight() + 6 - 1);
            if (!BattleState.paused) {
                this.tipX = x + (this.panelWidths[0] - this.tipImages[tipIndex].getWidth()) / 2;
                // The hint starts 5 pixels below the preview frame's bottom edge.
                this.tipY = y + this.mapPreviewY - BattleState.mapImage.getHeight() / 2 - 3 + (BattleState.mapImage.getHeight() + 6) + 5;
                this.drawImageIfNotNull(this.tipImages[tipIndex], this.tipX, this.tipY, g.TOP | g.LEFT);
            }
        } else if (!BattleState.paused) {
            this.tipX = x + (this.panelWidths[0] - this.tipImages[tipIndex].getWidth()) / 2;
            this.tipY = y + (this.panelHeights[0] - this.tipImages[tipIndex].getHeight()) / 2;
            this.drawImageIfNotNull(this.tipImages[tipIndex], this.tipX, this.tipY, g.TOP | g.LEFT);
        }
        for (int i = 0; i < 2; i++) {
            int headX = this.infoBoxX + 6;
            int headY = 16 + this.headPanelTops[i];
            this.drawImageIfNotNull(this.headBackgroundImage, headX, headY, g.TOP | g.LEFT);
            g.setColor(3031074);
            g.fillRoundRect(this.infoBoxX + this.nameBarX, headY + 57, 73, 18, 3, 3);
            g.setColor(6048304);
            g.drawRoundRect(this.infoBoxX + this.nameBarX, headY + 57, 73, 18, 3, 3);
            int barX = this.infoBoxX + this.nameBarX;
            int barY = headY + 57;
            // Four 2x2 dots mark the name bar corners at the offsets in cornerXOffsets and
            // cornerYOffsets, each with a 1x1 dot of a second colour in its top-left pixel.
            for (int j = 0; j < 4; j++) {
                g.setColor(1582351);
                g.fillRect(barX + this.cornerXOffsets[j], barY + this.cornerYOffsets[j], 2, 2);
                g.setColor(8359285);
                g.fillRect(barX + this.cornerXOffsets[j], barY + this.cornerYOffsets[j], 1, 1);
            }
            int bulletX = headX + 55;
            int bulletY = headY + 33;
            this.drawImageIfNotNull(this.bulletImage, bulletX, bulletY, g.TOP | g.LEFT);
            int head = -1;
            int ammo = -1;
            int level = -1;
            String name = null;
            int ready = 0;
            if (i == 0 && BattleState.otherTeam != null) {
                head = BattleState.otherTeam.gender;
                ammo = (int) BattleState.otherTeam.ammoOnField;
                name = BattleState.otherTeam.title;
                level = BattleState.otherTeam.level;
                if (BattleState.actionCount == 1) {
                    ready = 1;
                }
            } else if (i == 1 && BattleState.lastTeam != null) {
                head = BattleState.lastTeam.gender;
                ammo = (int) BattleState.lastTeam.ammoOnField;
                name = BattleState.lastTeam.title;
                level = BattleState.lastTeam.level;
                if (BattleState.actionIndex == 1) {
                    ready = 1;
                }
            }
            // A slot is filled only when a record exists for it; otherwise only its background,
            // name bar and bullet icon are drawn.
            if (head != -1 && ammo != -1 && name != null && level != -1) {
                this.drawImageIfNotNull(this.headImages[head], headX + 4, headY + 5, g.TOP + g.LEFT);
                // A ready player gets corner brackets: eight segments that leave a 34-pixel gap
                // centred on each side. With a 50-pixel background, each segment runs 8 pixels
                // from the corner.
                if (ready != 0) {
                    g.setColor(7585662);
                    g.drawLine(headX, headY, headX + (this.headBackgroundImage.getWidth() - 34) / 2, headY);
                    g.drawLine(headX, headY, headX, headY + (this.headBackgroundImage.getHeight() - 34) / 2);
                    g.drawLine(headX + (this.headBackgroundImage.getWidth() - 34) / 2 + 34, headY, headX + this.headBackgroundImage.getWidth(), headY);
                    g.drawLine(headX + this.headBackgroundImage.getWidth(), headY, headX + this.headBackgroundImage.getWidth(), headY + (this.headBackgroundImage.getHeight() - 34) / 2);
                    g.drawLine(headX, headY + (this.headBackgroundImage.getHeight() - 34) / 2 + 34, headX, headY + this.headBackgroundImage.getHeight());
                    g.drawLine(headX, headY + this.headBackgroundImage.getHeight(), headX + (this.headBackgroundImage.getWidth() - 34) / 2, headY + this.headBackgroundImage.getHeight());
                    g.drawLine(headX + this.headBackgroundImage.getWidth(), headY + (this.headBackgroundImage.getHeight() - 34) / 2 + 34, headX + this.headBackgroundImage.getWidth(), headY + this.headBackgroundImage.getHeight());
                    g.drawLine(headX + this.headBackgroundImage.getWidth(), headY + this.headBackgroundImage.getHeight(), headX + (this.headBackgroundImage.getWidth() - 34) / 2 + 34, headY + this.headBackgroundImage.getHeight());
                }
                this.drawNumber(g, this.number7Image, ammo, bulletX + 0, bulletY + 14);
                // Names wider than 73 - 2 * 2 = 69 pixels scroll; shorter ones are centred in the
                // bar.
                int nameWidth = 73 - this.cornerXOffsets[0] * 2;
                g.setColor(12236164);
                if (this.font.stringWidth(name) > nameWidth) {
                    this.drawScrollingText(g, new StringBuffer().append(name).append("  ").toString(), barX + this.cornerXOffsets[0], barY, nameWidth, this.font);
                } else {
                    g.drawString(name, barX + this.cornerXOffsets[0] + nameWidth / 2, barY, g.TOP | g.HCENTER);
                }
                this.drawLevelBadge(g, headX + 29, headY + 41, level);
            }
        }
    }

    private void drawRightButton(Painter g) {
        if (this.rightButtonIndex != 12) {
            g.setClip(0, 0, RedWarCanvas.viewWidth, RedWarCanvas.viewHeight);
            g.setColor(12955780);
            g.drawRoundRect(this.rightButtonX, this.bottomBarY + 3, this.rightButtonWidth, this.buttonFrameHeight, 2, 2);
            this.drawImageIfNotNull(this.rightButtonFrameImage, this.rightButtonX + this.rightFrameOffsetX, this.bottomBarY, g.TOP | g.LEFT);
            this.drawImageIfNotNull(this.buttonImages[this.rightButtonIndex], this.rightButtonX + this.rightButtonIconOffsetX, this.bottomBarY + 3 + this.buttonIconOffsetY, g.TOP | g.LEFT);
        }
    }

    /**
     * Draws the 85x160 box at y 16 with a double border and shaded interior, plus its side and
     * bottom decorations; the box's x comes from the slide in processing().
     */
    private void drawInfoBox(Painter g) {
        g.setClip(0, 0, RedWarCanvas.viewWidth, RedWarCanvas.viewHeight);
        g.setColor(7827555);
        g.drawRect(this.infoBoxX, 16, this.infoBoxWidth, this.infoBoxHeight);
        g.drawRect(this.infoBoxX + 1, 17, this.infoBoxWidth - 2, this.infoBoxHeight - 2);
        g.setClip(this.infoBoxX + 2, 18, this.infoBoxWidth - 3, this.infoBoxHeight - 3);
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                if (RedWarCanvas.overlayImage != null) {
                    this.drawImageIfNotNull(RedWarCanvas.overlayImage, this.infoBoxX + 2 + RedWarCanvas.overlayImage.getWidth() * i, 18 + RedWarCanvas.overlayImage.getHeight() * j, g.LEFT | g.TOP);
                }
            }
        }
        g.setClip(0, 0, RedWarCanvas.viewWidth, RedWarCanvas.viewHeight);
        this.drawImageIfNotNull(this.rightFrameSideImage, this.infoBoxX + 76, 103, g.TOP | g.LEFT);
        this.drawImageIfNotNull(this.rightFrameBottomImage, this.infoBoxX + 2, 168, g.TOP | g.LEFT);
    }

    /**
     * Shows the four field-ammo digits 19 pixels apart with the arrow cursor, the opponent's field
     * ammo when known and positive, and the remaining stored ammo in a small box in the info box
     * column.
     */
    private void drawSetAmmo(Painter g) {
        this.drawPanelFrame(g);
        this.drawLeftButton(g);
        this.drawRightButton(g);
        int x = this.panelOffsetX + 6;
        int y = this.panelOffsetY + 37;
        this.drawImageIfNotNull(this.myAmmoIcon, x + 32, y + 16, g.TOP | g.LEFT);
        this.drawImageIfNotNull(this.setAmmoNumberFrame, x + 28, y + 48, g.TOP | g.LEFT);
        for (int i = 0; i < this.rowCount; i++) {
            this.drawNumber(g, this.number15Image, this.ammoCounts[i], x + 28 + 20 + i * 19, y + 48 + 5);
        }
        int cursorX = x + 28 + 20 + this.selectedRow * 19;
        int cursorY = y + 48 + 5;
        g.setClip(cursorX + 0, cursorY - 10, cursorYImage.getWidth(), cursorYImage.getHeight() / 2);
        this.drawImageIfNotNull(cursorYImage, cursorX + 0, cursorY - 10, g.TOP | g.LEFT);
        g.setClip(cursorX + 0, cursorY + 19, cursorYImage.getWidth(), cursorYImage.getHeight() / 2);
        this.drawImageIfNotNull(cursorYImage, cursorX + 0, cursorY + 19 - cursorYImage.getHeight() / 2, g.TOP | g.LEFT);
        int enemyX = x + 37;
        int enemyY = y + 102;
        g.setClip(enemyX - 7, enemyY - 4, 124, 16);
        g.setColor(7892840);
        g.drawRect(enemyX - 7, enemyY - 4, 125, 17);
        g.setClip(0, 0, RedWarCanvas.viewWidth, RedWarCanvas.viewHeight);
        this.drawImageIfNotNull(this.enemyAmmoIcon, enemyX, enemyY, g.TOP | g.LEFT);
        int enemyAmmo = -1;
        // The opponent is whichever of host and guest the player is not.
        if (BattleState.myPlayer == BattleState.otherTeam && BattleState.lastTeam != null) {
            enemyAmmo = (int) BattleState.lastTeam.ammoOnField;
        } else if (BattleState.myPlayer == BattleState.lastTeam && BattleState.otherTeam != null) {
            enemyAmmo = (int) BattleState.otherTeam.ammoOnField;
        }
        if (enemyAmmo > 0) {
            this.drawNumber(g, this.number7Image, enemyAmmo, enemyX + this.enemyAmmoIcon.getWidth() + 2, enemyY + 2);
        }
        int boxX = this.infoBoxX + 20;
        g.setColor(7827555);
        g.drawRoundRect(boxX, 4, 53, 29, 3, 3);
        g.setClip(boxX + 1, 5, 51, 27);
        if (RedWarCanvas.overlayImage != null) {
            this.drawImageIfNotNull(RedWarCanvas.overlayImage, boxX + 1, 5, g.LEFT | g.TOP);
        }
        g.setClip(0, 0, RedWarCanvas.viewWidth, RedWarCanvas.viewHeight);
        this.drawImageIfNotNull(this.storedAmmoIcon, boxX + 1, 5, g.TOP | g.LEFT);
        this.drawNumber(g, this.number7Image, this.remainingAmmo, boxX + 3, 21);
        this.drawImageIfNotNull(this.ammoBoxIcon, boxX + 39, 19, g.TOP | g.LEFT);
    }

    /**
     * Lists three of the nine units at a time, 32 pixels apart, with each unit's cost from
     * Unit.statsTable column 9 and its count; the remaining points sit in a box in the info box
     * column.
     */
    private void drawTeamConfig(Painter g) {
        this.drawPanelFrame(g);
        this.drawLeftButton(g);
        this.drawRightButton(g);
        int x = this.panelOffsetX + 6;
        int y = this.panelOffsetY + 37;
        if (this.scrollOffset > 0) {
            g.setClip(x + 29, y + 10, cursorYImage.getWidth(), cursorYImage.getHeight() / 2);
            this.drawImageIfNotNull(cursorYImage, x + 29, y + 10, g.TOP | g.LEFT);
        }
        if (this.rowCount + this.scrollOffset < this.itemCount) {
            g.setClip(x + 29, y + 120, cursorYImage.getWidth(), cursorYImage.getHeight() / 2);
            this.drawImageIfNotNull(cursorYImage, x + 29, y + 120 - cursorYImage.getHeight() / 2, g.TOP | g.LEFT);
        }
        g.setClip(0, 0, RedWarCanvas.viewWidth, RedWarCanvas.viewHeight);
        int priceX = x + 61;
        int priceY = y + 10;
        this.drawImageIfNotNull(this.teamDanJiaIcon, priceX, priceY, g.TOP | g.LEFT);
        int countX = priceX + 54;
        int countY = priceY + 0;
        this.drawImageIfNotNull(this.teamShuLiangIcon, countX, countY, g.TOP | g.LEFT);
        for (int i = 0; i < this.rowCount; i++) {
            this.drawImageIfNotNull(this.armyIcons[i + this.scrollOffset], x + 25, y + 19 + 32 * i, g.TOP | g.LEFT);
            int costX = priceX + 0;
            int costY = priceY + 25 + i * 32;
            // A cost is drawn red when it exceeds the points left, meaning that unit cannot be
            // added now.
            this.drawNumber(g, this.pointsLeft < Unit.statsTable[i + this.scrollOffset][9] ? this.number7RedImage : this.number7Image, Unit.statsTable[i + this.scrollOffset][9], costX, costY);
            this.drawImageIfNotNull(this.teamDianIcon, costX + 13, costY - 3, g.TOP | g.LEFT);
            int amountX = countX + 11;
            int amountY = countY + 24 + i * 32;
            // ammoCounts is null after a formation is confirmed while the screen slides out, so
            // counts are skipped then.
            if (this.ammoCounts != null) {
                this.drawNumber(g, this.number7Image, this.ammoCounts[i + this.scrollOffset], amountX, amountY);
            }
            this.drawImageIfNotNull(this.teamCursorLeftIcon, amountX - 15, amountY - 1, g.TOP | g.LEFT);
            this.drawImageIfNotNull(this.teamCursorRightIcon, amountX + 9, amountY - 1, g.TOP | g.LEFT);
        }
        int armyX = x + 25;
        int armyY = y + 19 + 32 * this.selectedRow;
        this.drawImageIfNotNull(this.bulletCursorImage, armyX - 18, armyY + 6, g.TOP | g.LEFT);
        int boxX = this.infoBoxX + 20;
        g.setColor(7827555);
        g.drawRoundRect(boxX, 8, 64, 17, 3, 3);
        g.setClip(boxX + 1, 9, 62, 15);
        if (RedWarCanvas.overlayImage != null) {
            this.drawImageIfNotNull(RedWarCanvas.overlayImage, boxX + 1, 9, g.LEFT | g.TOP);
        }
        g.setClip(0, 0, RedWarCanvas.viewWidth, RedWarCanvas.viewHeight);
        int pointsX = boxX + 3;
        this.drawImageIfNotNull(this.teamWuZiIcon, pointsX, 10, g.TOP | g.LEFT);
        this.drawNumber(g, this.number7Image, this.pointsLeft, pointsX + 32, 13);
        this.drawImageIfNotNull(this.teamDianIcon, boxX + 48, 10, g.TOP | g.LEFT);
    }

    /**
     * Text that fits is drawn once inside the clip. Otherwise it scrolls left by frameCounter
     * modulo its width, and a second copy follows when the first ends inside the box. With a
     * 100-pixel string in a 60-pixel box: at frame 130 one copy starts 30 pixels left; at frame
     * 170 it starts 70 pixels left and the second copy starts 30 pixels in.
     */
    private void drawScrollingText(Painter g, String s, int x, int y, int width, Font f) {
        int sw;
        if ((sw = f.stringWidth(s)) < width) {
            g.setClip(x, y, width, f.getHeight());
            g.drawString(s, x, y, g.TOP | g.LEFT);
        } else {
            int textX = x - this.frameCounter % sw;
            g.setClip(x, y, width, f.getHeight());
            g.drawString(s, textX, y, g.TOP | g.LEFT);
            int nextX;
            if ((nextX = textX + sw) < x + width) {
                g.drawString(s, nextX, y, g.TOP | g.LEFT);
            }
        }
        g.setClip(0, 0, RedWarCanvas.viewWidth, RedWarCanvas.viewHeight);
    }

    private void drawDialogBox(Painter g) {
        g.setClip(0, 0, RedWarCanvas.viewWidth, RedWarCanvas.viewHeight);
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                if (RedWarCanvas.overlayImage != null) {
                    this.drawImageIfNotNull(RedWarCanvas.overlayImage, i * RedWarCanvas.overlayImage.getWidth(), j * RedWarCanvas.overlayImage.getHeight(), g.TOP | g.LEFT);
                }
            }
        }
        for (int i = 0; i < this.dialogBorderColors.length; i++) {
            g.setColor(this.dialogBorderColors[i]);
            // Each layer is inset by one more pixel and its corner arc shrinks from 4 to 1, so the
            // layers form a shaded edge.
            g.fillRoundRect(this.dialogX + i, this.dialogY + i, this.dialogWidth - 2 * i, this.dialogHeight - 2 * i, this.dialogBorderColors.length - i, this.dialogBorderColors.length - i);
        }
        g.setFont(this.font);
        g.setColor(12444902);
        int textX = this.dialogX + 9;
        int textY = this.dialogY + 9;
        for (int i = 0; i < this.dialogLines.length; i++) {
            g.drawString(this.dialogLines[i], textX, textY + i * (this.font.getHeight() + 4), g.TOP | g.LEFT);
        }
        this.drawImageIfNotNull(this.dialogCornerImage, this.dialogX + 5, this.dialogY + 9, g.TOP | g.LEFT);
        this.drawImageIfNotNull(this.dialogCornerImage, this.dialogX + 5, this.dialogY + this.dialogHeight - 9, g.BOTTOM | g.LEFT);
        this.drawImageIfNotNull(this.dialogCornerImage, this.dialogX + this.dialogWidth - 5, this.dialogY + 9, g.TOP | g.RIGHT);
        this.drawImageIfNotNull(this.dialogCornerImage, this.dialogX + this.dialogWidth - 5, this.dialogY + this.dialogHeight - 9, g.BOTTOM | g.RIGHT);
        if (this.dialogBtLeft != null) {
            for (int i = 0; i < this.dialogButtonColors.length; i++) {
                g.setColor(this.dialogButtonColors[i]);
                g.fillRoundRect(this.dialogBtLX + i, this.dialogBtLY + i, this.dialogBtLW - i * 2, this.dialogBtLH - i * 2, this.dialogButtonColors.length - i, this.dialogButtonColors.length - i);
            }
            g.setColor(12444902);
            g.drawString(this.dialogBtLeft, this.dialogBtLX + 6, this.dialogBtLY + 4, g.TOP | g.LEFT);
        }
        if (this.dialogBtRight != null) {
            for (int i = 0; i < this.dialogButtonColors.length; i++) {
                g.setColor(this.dialogButtonColors[i]);
                g.fillRoundRect(this.dialogBtRX + i, this.dialogBtRY + i, this.dialogBtRW - i * 2, this.dialogBtRH - i * 2, this.dialogButtonColors.length - i, this.dialogButtonColors.length - i);
            }
            g.setColor(12444902);
            g.drawString(this.dialogBtRight, this.dialogBtRX + 6, this.dialogBtRY + 4, g.TOP | g.LEFT);
        }
    }

    /**
     * Shows the selected unit's icon and name and one page of its wrapped description; arrows
     * appear when there are pages above or below.
     */
    private void drawArmyDescription(Painter g) {
        this.drawPanelFrame(g);
        this.drawLeftButton(g);
        this.drawRightButton(g);
        int x = this.panelOffsetX + 6;
        int y = this.panelOffsetY + 37;
        this.drawImageIfNotNull(this.armyIcons[this.selectedRow + this.scrollOffset], x + 10, y + 10, g.TOP | g.LEFT);
        g.setColorRGB(255, 255, 255);
        g.setFont(this.font);
        g.drawString(this.armyNames[this.selectedRow + this.scrollOffset], x + 37, y + 13, g.TOP | g.LEFT);
        for (int i = 0; i < this.descVisibleLines; i++) {
            g.drawString(this.wrappedDescLines[i + this.pageIndex * this.descLinesPerPage], x + 5, y + 46 + i * this.font.getHeight() + 1, g.TOP | g.LEFT);
        }
        if (this.pageIndex > 0) {
            g.setClip(x + 75, y + 35, cursorYImage.getWidth(), cursorYImage.getHeight() / 2);
            this.drawImageIfNotNull(cursorYImage, x + 75, y + 35, g.TOP | g.LEFT);
        }
        if (this.pageIndex < this.descPageCount - 1) {
            g.setClip(x + 75, y + 120, cursorYImage.getWidth(), cursorYImage.getHeight() / 2);
            this.drawImageIfNotNull(cursorYImage, x + 75, y + 120 - cursorYImage.getHeight() / 2, g.TOP | g.LEFT);
        }
    }

    /**
     * Only back has an effect here: it closes an open dialog, or, with no dialog, returns to the
     * room.
     */
    private void handlePlayerInfoKey(int keyCode) {
        if (this.dialogOpen) {
            if (keyCode == Key.Codes.back) {
                this.closeDialog();
                this.messageDialogPending = false;
            }
            return;
        }
        if (keyCode == Key.Codes.back && this.pendingAction == -1) {
            this.switchScreen(0);
        }
    }

    /**
     * Spectators can only ask to leave and confirm it. For players, open dialogs are handled
     * first: the guide choice, the final hint, a notice, the friend prompt and the leave
     * confirmation. After that, keys open the menu, close it, slide it, or act on its centred
     * item.
     */
    private void handleRoomKey(int keyCode) {
        if (BattleState.paused) {
            if (!this.leaveRequested) {
                if (keyCode == Key.Codes.back) {
                    this.showDialog(BattleState.messages[23], Key.Codes.back == Key.Codes.leftSoft ? BattleState.messages[28] : BattleState.messages[27], Key.Codes.back == Key.Codes.leftSoft ? BattleState.messages[27] : BattleState.messages[28]);
                    this.leaveRequested = true;
                }
            } else {
                // With the leave dialog open, confirm exits the game and back dismisses it.
                if (keyCode != Key.Codes.confirm) {
                    if (keyCode == Key.Codes.back) {
                        this.closeDialog();
                        this.leaveRequested = false;
                    }
                    return;
                }
                RedWarGameLogic.directExitGame();
                this.closeDialog();
            }
            return;
        }
        if (this.dialogOpen) {
            // The guide's choice notice: the left soft key ends the guide. The right soft key
            // continues it, sending the host to map select and a guest to team config, or, if no
            // map is chosen yet, replacing the notice with a waiting message.
            if (this.guideStep == 1) {
                if (keyCode == Key.Codes.leftSoft) {
                    this.guideStep = 0;
                    this.closeDialog();
                } else {
                    if (keyCode != Key.Codes.rightSoft) {
                        return;
                    }
                    if (BattleState.myPlayer == BattleState.otherTeam) {
                        if (this.pendingAction == -1) {
                            this.switchScreen(1);
                        }
                    } else {
                        if (BattleState.mapImage == null) {
                            this.showNotice("\u6b63\u7b49\u5f85\u623f\u4e3b\u9009\u62e9\u5730\u56fe,\u63090\u952e\u53ef\u8fdb\u5165\u804a\u5929\u6a21\u5f0f\u4e0e\u623f\u4e3b\u5bf9\u8bdd",
                                    "\u9000\u51fa", null);
                            return;
                        }
                        if (this.pendingAction == -1) {
                            this.switchScreen(4);
                        }
                    }
                }
            } else {
                // Step 2's hint dialog only closes with back, which also ends the guide.
                if (this.guideStep == 2) {
                    if (keyCode == Key.Codes.back) {
                        this.guideStep = 0;
                        this.closeDialog();
                    }
                    return;
                }
                if (!this.leaveRequested) {
                    if (this.messageDialogPending) {
                        if (keyCode == Key.Codes.back) {
                            this.closeDialog();
                            this.messageDialogPending = false;
                        }
                        return;
                    }
                    // A dialog opened from menu item 10 lands here: confirm adds the opponent as a
                    // friend and shows a result dialog whose back key clears friendAddPending.
                    if (!this.friendAddPending) {
                        if (keyCode != Key.Codes.confirm) {
                            if (keyCode == Key.Codes.back) {
                                this.closeDialog();
                            }
                            return;
                        }
                        System.out.println(new StringBuffer().append("guideState:").append(this.guideStep).toString());
                        CommunicatorHolder.getMobileCommunicator().addFriend(BattleState.opponent.title);
                        this.showDialog("\u6dfb\u52a0\u597d\u53cb\u6210\u529f", Key.Codes.back == Key.Codes.leftSoft ? "\u5173\u95ed" : null, Key.Codes.back == Key.Codes.leftSoft ? null : "\u5173\u95ed");
                        this.friendAddPending = true;
                    } else if (keyCode == Key.Codes.back) {
                        this.friendAddPending = false;
                        this.closeDialog();
                    }
                } else {
                    if (keyCode == Key.Codes.confirm) {
                        RedWarGameLogic.directExitGame();
                        this.closeDialog();
                        return;
                    }
                    if (keyCode == Key.Codes.back) {
                        this.closeDialog();
                        this.leaveRequested = false;
                    }
                }
            }
            return;
        }
        // With the menu closed and fully shrunk, confirm opens the main menu unless the player is
        // already ready, and back asks to leave.
        if (!this.menuOpen && this.menuWidth == 50 && this.menuHeight == 30) {
            if (keyCode != Key.Codes.confirm) {
                if (keyCode == Key.Codes.back && !this.leaveRequested) {
                    this.showDialog(BattleState.messages[23], Key.Codes.back == Key.Codes.leftSoft ? BattleState.messages[28] : BattleState.messages[27], Key.Codes.back == Key.Codes.leftSoft ? BattleState.messages[27] : BattleState.messages[28]);
                    this.leaveRequested = true;
                }
                return;
            }
            // The host's ready flag is actionCount and the guest's is actionIndex; once ready, the
            // menu cannot be opened.
            if (BattleState.myPlayer == BattleState.otherTeam && BattleState.actionCount == 0 || BattleState.myPlayer == BattleState.lastTeam && BattleState.actionIndex == 0) {
                this.openMenu(0);
            }
        } else if (this.menuOpen && this.menuWidth == 145 && this.menuHeight == 107 && this.menuSlideState == 2) {
            if (keyCode == Key.Codes.back) {
                this.selectedMenu = -1;
                this.closeMenu();
                if (Key.Codes.leftSoft == Key.Codes.confirm) {
                    this.leftButtonIndex = 0;
                    this.rightButtonIndex = 9;
                } else {
                    this.leftButtonIndex = 9;
                    this.rightButtonIndex = 0;
                }
                return;
            }
            if (keyCode == Key.Codes.up) {
                // Both directions start a slide with a 13-pixel first step, half the 26-pixel row
                // spacing; processing() rotates the slots when the slide ends.
                this.menuSlideState = 1;
                this.menuSlideOffset = 0;
                this.menuSlideStep = 13;
                return;
            }
            if (keyCode == Key.Codes.down) {
                this.menuSlideState = 0;
                this.menuSlideOffset = 0;
                this.menuSlideStep = 13;
                return;
            }
            if (keyCode == Key.Codes.fire || keyCode == Key.Codes.confirm) {
                // Acts on the item in the centre slot. The cases that return leave the menu as it
                // is or have closed it themselves; cases 5 and 12 fall through to the closeMenu
                // below.
                switch (this.visibleMenu[2]) {
                    case 0:
                        if (BattleState.selectedIndex != -1) {
                            this.sendReady();
                            this.selectedMenu = -1;
                            this.closeMenu();
                            // After readying, the button on the confirm side is removed (index
                            // 12), since confirm can no longer open the menu.
                            if (Key.Codes.confirm == Key.Codes.leftSoft) {
                                this.leftButtonIndex = 12;
                                this.rightButtonIndex = 9;
                            } else {
                                if (Key.Codes.confirm != Key.Codes.rightSoft) {
                                    return;
                                }
                                this.leftButtonIndex = 9;
                                this.rightButtonIndex = 12;
                            }
                        }
                        return;
                    case 1:
                        if (BattleState.myPlayer == BattleState.otherTeam) {
                            if (this.pendingAction == -1) {
                                this.switchScreen(1);
                            }
                        }
                        return;
                    case 2:
                        if (BattleState.selectedIndex != -1) {
                            // Opening submenu 1 works by closing the menu; processing() reopens it
                            // with row 1 once it has shrunk.
                            this.selectedMenu = 1;
                            this.closeMenu();
                        }
                        return;
                    case 3:
                        if (this.pendingAction == -1) {
                            this.switchScreen(6);
                        }
                        return;
                    case 4:
                        // Toggles background music; a failure to stop or start it is only printed.
                        if (BattleState.soundOn) {
                            BattleState.soundOn = false;
                            try {
                                SoundPlayer.MidiPlayer.stop();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                        BattleState.soundOn = true;
                        try {
                            SoundPlayer.MidiPlayer.play(0, "/sound/prebg.mid");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return;
                    case 5:
                        this.selectedMenu = 2;
                        break;
                    case 6:
                        if (this.pendingAction == -1) {
                            this.switchScreen(8);
                        }
                        return;
                    case 7:
                        if (this.pendingAction == -1) {
                            this.switchScreen(3);
                        }
                        return;
                    case 8:
                        if (this.pendingAction == -1) {
                            this.switchScreen(4);
                        }
                        return;
                    case 9:
                        RedWarCanvas.openChat();
                        return;
                    case 10:
                        if (BattleState.opponent != null) {
                            this.showDialog(new StringBuffer().append(BattleState.messages[36]).append(BattleState.opponent.title).append(BattleState.messages[37]).toString(), Key.Codes.back == Key.Codes.leftSoft ? BattleState.messages[33] : BattleState.messages[32], Key.Codes.back == Key.Codes.leftSoft ? BattleState.messages[32] : BattleState.messages[33]);
                        }
                        return;
                    case 11:
                        if (this.pendingAction == -1) {
                            this.switchScreen(7);
                        }
                        return;
                    case 12:
                        // The back entry returns to the main menu, centring the item that opened
                        // the current submenu and restoring the room buttons.
                        if (this.selectedMenu == 1) {
                            this.pendingMenuRotation = 0;
                        } else if (this.selectedMenu == 2) {
                            this.pendingMenuRotation = 3;
                        }
                        this.selectedMenu = 0;
                        if (Key.Codes.leftSoft == Key.Codes.confirm) {
                            this.leftButtonIndex = 0;
                            this.rightButtonIndex = 9;
                        } else {
                            this.leftButtonIndex = 9;
                            this.rightButtonIndex = 0;
                        }
                        break;
                    default:
                        return;
                }
                this.closeMenu();
            }
        }
    }

    /**
     * Per frame: while the connection is lost, only the reconnect state is polled. Otherwise,
     * after initialization, it advances the ticker, handles at most one packet, eases the menu,
     * panel, info box and buttons, enters a pending screen once everything has slid out, and
     * builds a map preview that could not be built earlier.
     */
    public final void processing() {
        RedWarCanvas.debugStage = new StringBuffer().append("on PrepareScreen ").append(this.screenState).append(" processing ").toString();
        if (this.connectionLost) {
            // A result of -1 means the reconnect failed and 1 means it succeeded; any other value
            // keeps waiting.
            int state = RedWarGameLogic.isConnected();
            if (state == -1) {
                System.out.println("\u91cd\u8fde\u5931\u8d25");
                this.connectState = 2;
                this.showDialog("\u91cd\u8fde\u5931\u8d25\uff0c\u8bf7\u9000\u51fa\u6e38\u620f\u518d\u8bd5", Key.Codes.back == Key.Codes.rightSoft ? null : "\u9000\u51fa\u6e38\u620f", Key.Codes.back == Key.Codes.rightSoft ? "\u9000\u51fa\u6e38\u620f" : null);
                return;
            }
            if (state == 1) {
                this.closeDialog();
                this.connectionLost = false;
            }
            return;
        }
        if (!this.initialized) {
            return;
        }
        this.frameCounter++;
        if (RedWarCanvas.hasUnreadChat) {
            // The ticker eases up by halving the remaining distance and snaps to its resting place
            // once the step is 4 or less. With height 200 and message height 20: 200, 190, 185,
            // then snap to 180.
            if (this.scrollY > RedWarCanvas.viewHeight - this.messageHeight && this.scrollStep > 4) {
                this.scrollY -= this.scrollStep;
                this.scrollStep = (this.scrollY - (RedWarCanvas.viewHeight - this.messageHeight)) / 2;
            } else {
                this.scrollY = RedWarCanvas.viewHeight - this.messageHeight;
                this.scrollStep = 0;
            }
        }
        MobilePacket message = this.communicator.receivePacket();
        if (message != null) {
            this.handleMessage(message);
        }
        if (this.menuOpen) {
            // Growth halves the remaining gap each frame and snaps when the step is 4 or less:
            // width 50, 97, 121, 133, 139, then 145; height 30, 68, 87, 97, 102, then 107.
            if (this.menuWidth < 145 && this.menuWidthStep > 4) {
                this.menuWidth += this.menuWidthStep;
                this.menuWidthStep = (145 - this.menuWidth) / 2;
            } else {
                this.menuWidth = 145;
            }
            if (this.menuHeight < 107 && this.menuHeightStep > 4) {
                this.menuHeight += this.menuHeightStep;
                this.menuHeightStep = (107 - this.menuHeight) / 2;
            } else {
                this.menuHeight = 107;
            }
            // A slide eases toward the 26-pixel row spacing (0, 13, 19, then done), and then the
            // slots rotate by one and the state returns to idle.
            if (this.menuWidth == 145 && this.menuHeight == 107 && this.menuSlideState != 2) {
                if (this.menuSlideOffset < 26 && this.menuSlideStep > 4) {
                    this.menuSlideOffset += this.menuSlideStep;
                    this.menuSlideStep = (26 - this.menuSlideOffset) / 2;
                } else {
                    if (this.menuSlideState == 0) {
                        // Down rotates forward, so the item below the centre becomes centred; up
                        // rotates backward, wrapping from 0 to the row's last index.
                        this.menuRotateIndex = (this.menuRotateIndex + 1) % this.menuTable[this.selectedMenu].length;
                        this.rotateVisibleMenu();
                    } else if (this.menuSlideState == 1) {
                        this.menuRotateIndex = (this.menuRotateIndex > 0 ? this.menuRotateIndex : this.menuTable[this.selectedMenu].length) - 1;
                        this.rotateVisibleMenu();
                    }
                    this.menuSlideState = 2;
                }
            }
        } else {
            // Shrinking from 145x107 uses the steps closeMenu set: width 145, 98, 74, 62, 56, then
            // 50.
            if (this.menuWidth > 50 && this.menuWidthStep > 4) {
                this.menuWidth -= this.menuWidthStep;
                this.menuWidthStep = (this.menuWidth - 50) / 2;
            } else {
                this.menuWidth = 50;
            }
            if (this.menuHeight > 30 && this.menuHeightStep > 4) {
                this.menuHeight -= this.menuHeightStep;
                this.menuHeightStep = (this.menuHeight - 30) / 2;
            } else {
                this.menuHeight = 30;
            }
            // Reopens the menu when a row was chosen while it closed; this is how submenus replace
            // one another.
            if (this.menuWidth == 50 && this.menuHeight == 30 && this.selectedMenu >= 0) {
                this.openMenu(this.selectedMenu);
            }
        }
        this.menuX = (RedWarCanvas.viewWidth - this.menuWidth) / 2;
        this.menuY = (RedWarCanvas.viewHeight - this.menuHeight) / 2;
        // The panel eases toward offset 0 when shown and toward -(6 + width) when hidden, each
        // step half the remaining distance.
        if (this.panelVisible) {
            if (this.panelOffsetX < 0) {
                this.panelOffsetX += this.panelSlideStep;
                this.panelSlideStep = -this.panelOffsetX / 2;
            } else {
                this.panelOffsetX = 0;
            }
        } else if (this.panelOffsetX > -(6 + this.panelWidths[this.screenState]) && this.panelSlideStep > 4) {
            this.panelOffsetX -= this.panelSlideStep;
            this.panelSlideStep = (this.panelOffsetX + 6 + this.panelWidths[this.screenState]) / 2;
        } else {
            this.panelOffsetX = -(6 + this.panelWidths[this.screenState]);
        }
        if (this.infoBoxVisible) {
            // The info box rests 88 pixels from the right edge when shown and just past the edge
            // when hidden.
            if (this.infoBoxX > RedWarCanvas.viewWidth - (this.infoBoxWidth + (88 - this.infoBoxWidth)) && this.infoBoxSlideStep > 4) {
                this.infoBoxX -= this.infoBoxSlideStep;
                this.infoBoxSlideStep = (this.infoBoxX - (RedWarCanvas.viewWidth - (this.infoBoxWidth + (88 - this.infoBoxWidth)))) / 2;
            } else {
                this.infoBoxX = RedWarCanvas.viewWidth - (this.infoBoxWidth + (88 - this.infoBoxWidth));
            }
        } else if (this.infoBoxX < RedWarCanvas.viewWidth && this.infoBoxSlideStep > 4) {
            this.infoBoxX += this.infoBoxSlideStep;
            this.infoBoxSlideStep = (RedWarCanvas.viewWidth - this.infoBoxX) / 2;
        } else {
            this.infoBoxX = RedWarCanvas.viewWidth;
        }
        if (this.buttonsVisible) {
            // Buttons ease the same way: a 50-pixel slide width enters as -50, -25, -13, -7, then
            // snaps to 0.
            if (this.leftButtonX < 0 && this.leftSlideStep > 4) {
                this.leftButtonX = this.leftButtonX + this.leftSlideStep;
            } else {
                this.leftButtonX = 0;
            }
            if (this.rightButtonX > RedWarCanvas.viewWidth - this.rightButtonSlideWidth && this.rightSlideStep > 4) {
                this.rightButtonX = this.rightButtonX - this.rightSlideStep;
            } else {
                this.rightButtonX = RedWarCanvas.viewWidth - this.rightButtonSlideWidth;
            }
            this.leftSlideStep = -this.leftButtonX / 2;
            this.rightSlideStep = (this.rightButtonX - (RedWarCanvas.viewWidth - this.rightButtonSlideWidth)) / 2;
        } else {
            if (this.leftButtonX > -this.leftButtonSlideWidth && this.leftSlideStep > 4) {
                this.leftButtonX = this.leftButtonX - this.leftSlideStep;
            } else {
                this.leftButtonX = -this.leftButtonSlideWidth;
            }
            if (this.rightButtonX < RedWarCanvas.viewWidth && this.rightSlideStep > 4) {
                this.rightButtonX = this.rightButtonX + this.rightSlideStep;
            } else {
                this.rightButtonX = RedWarCanvas.viewWidth;
            }
            this.leftSlideStep = (this.leftButtonSlideWidth + this.leftButtonX) / 2;
            this.rightSlideStep = (RedWarCanvas.viewWidth - this.rightButtonX) / 2;
        }
        // once everything has slid out, switch to the pending screen
        if (!this.panelVisible && !this.infoBoxVisible && !this.buttonsVisible && this.panelOffsetX == -(6 + this.panelWidths[this.screenState]) && this.infoBoxX == RedWarCanvas.viewWidth && this.leftButtonX == -this.leftButtonSlideWidth && this.rightButtonX == RedWarCanvas.viewWidth) {
            // A pending action of 4 from the army description returns through enterArmyDeploy so
            // the unit counts are kept; from elsewhere it starts team config fresh.
            switch (this.pendingAction) {
                case 0:
                    this.enterMainMenu();
                    break;
                case 1:
                    this.enterMapSelect();
                    break;
                case 3:
                    this.enterSetAmmo();
                    break;
                case 4:
                    if (this.screenState == 5) {
                        this.enterArmyDeploy();
                        break;
                    }
                    this.enterTeamConfig();
                    break;
                case 5:
                    this.enterArmyDescription();
                    break;
                case 6:
                    this.enterAmmoShop();
                    break;
                case 7:
                    this.enterPlayerInfo();
                    break;
                case 8:
                    this.enterHelp();
                    break;
                default:
                    break;
            }
            this.pendingAction = -1;
            if (BattleState.debugEnabled) {
                System.out.println("switch");
            }
        }
        // Builds the room preview for a map chosen before the maps had loaded, once its type is
        // present and the reference is valid.
        if (BattleState.mapImage == null && BattleState.selectedSide != -1 && BattleState.selectedIndex != -1
                && this.isValidMapRef(BattleState.selectedSide, BattleState.selectedIndex)
                && MapData.objects[BattleState.selectedSide] != null) {
            BattleState.mapImage = MapData.renderMap(BattleState.selectedSide, MapData.objects[BattleState.selectedSide][BattleState.selectedIndex].cells);
        }
    }

    /**
     * Rejects a type outside MapData.objects and a negative index. When that type's array is still
     * null, any non-negative index is accepted, because its length cannot be checked yet.
     */
    private boolean isValidMapRef(int mapType, int mapIndex) {
        if (mapType < 0 || mapType >= MapData.objects.length || mapIndex < 0) {
            return false;
        }
        return MapData.objects[mapType] == null || mapIndex < MapData.objects[mapType].length;
    }

    /**
     * Marks the player ready locally, then sends the ready packet with name and formation; a null
     * field is left out of the packet rather than sent.
     */
    private void sendReady() {
        if (BattleState.otherTeam == BattleState.myPlayer) {
            BattleState.actionCount = 1;
        } else if (BattleState.lastTeam == BattleState.myPlayer) {
            BattleState.actionIndex = 1;
        }
        MobilePacket msg = this.communicator.newPacket();
        msg.putString("\u6d88\u606f\u7c7b\u578b", "\u51c6\u5907\u6218\u6597");
        if (BattleState.myPlayer.title != null) {
            msg.putString("\u73a9\u5bb6\u540d\u5b57", BattleState.myPlayer.title);
        } else if (BattleState.debugEnabled) {
            System.out.println("my name is null");
        }
        if (BattleState.myPlayer.formation != null) {
            msg.putString("\u6392\u5175\u5e03\u9635", BattleState.myPlayer.formation);
            if (BattleState.debugEnabled) {
                System.out.println(new StringBuffer().append("my team is ").append(BattleState.myPlayer.formation).toString());
            }
        } else if (BattleState.debugEnabled) {
            System.out.println("my team is null");
        }
        msg.send();
        tipIndex = 3;
    }

    /**
     * Drops the screen's image references and requests garbage collection; the static images
     * cursorXImage, cursorYImage, gangIcon, xingIcon and levelBadgeImages are left set.
     */
    public final void clearResources() {
        if (BattleState.debugEnabled) {
            System.out.println("\u6e05\u7a7a\u8d44\u6e90");
        }
        this.messageImage = null;
        this.backgroundImage = null;
        this.holeBigImage = null;
        this.holeSmallImage = null;
        for (int i = 0; i < 8; i++) {
            this.titleImages[i] = null;
        }
        this.titleImages = null;
        this.titleFrameImage = null;
        this.leftFrameImage = null;
        for (int i = 0; i < 9; i++) {
            this.buttonImages[i] = null;
        }
        this.buttonImages = null;
        this.leftButtonFrameImage = null;
        this.rightButtonFrameImage = null;
        this.rightFrameSideImage = null;
        this.rightFrameBottomImage = null;
        this.number7Image = null;
        this.number7RedImage = null;
        for (int i = 0; i < 2; i++) {
            this.number8Images[i] = null;
        }
        this.number8Images = null;
        this.number15Image = null;
        for (int i = 0; i < 4; i++) {
            this.mapNameImages[i] = null;
        }
        this.mapNameImages = null;
        this.bulletCursorImage = null;
        for (int i = 0; i < 2; i++) {
            this.selectedMapNameImages[i] = null;
        }
        this.selectedMapNameImages = null;
        for (int i = 0; i < 2; i++) {
            this.headImages[i] = null;
        }
        this.headImages = null;
        for (int i = 0; i < this.menuImages.length; i++) {
            this.menuImages[i] = null;
        }
        this.menuImages = null;
        for (int i = 0; i < this.menuActiveImages.length; i++) {
            if (i != 4) {
                this.menuActiveImages[i] = null;
            }
        }
        this.menuActiveImages = null;
        for (int i = 0; i < this.disabledMenuImages.length; i++) {
            this.disabledMenuImages[i] = null;
        }
        this.disabledMenuImages = null;
        this.soundOnIcon = null;
        this.soundOffIcon = null;
        this.menuCursorImage = null;
        this.menuBgImage = null;
        this.dialogCornerImage = null;
        this.bulletImage = null;
        for (int i = 0; i < 5; i++) {
            this.tipImages[i] = null;
        }
        this.tipImages = null;
        this.headBackgroundImage = null;
        this.roomIcon = null;
        this.tableIcon = null;
        this.ammoCurrentUbiIcon = null;
        this.ammoBulletIcon = null;
        this.ammoBulletBoxIcon = null;
        this.ammoBuyIcon = null;
        this.ammoConsumeIcon = null;
        this.ammoPriceIcon = null;
        this.ammoStockGreyIcon = null;
        this.ammoNumberFrame = null;
        this.ammoUbiIcon = null;
        this.ammoUnitIcon = null;
        this.teamCursorLeftIcon = null;
        this.teamCursorRightIcon = null;
        this.teamDanJiaIcon = null;
        this.teamDianIcon = null;
        this.teamShuLiangIcon = null;
        this.teamWuZiIcon = null;
        for (int i = 0; i < this.armyIcons.length; i++) {
            this.armyIcons[i] = null;
        }
        this.armyIcons = null;
        this.storedAmmoIcon = null;
        this.myAmmoIcon = null;
        this.enemyAmmoIcon = null;
        this.setAmmoNumberFrame = null;
        this.ammoBoxIcon = null;
        this.soldierIcon = null;
        this.generalIcon = null;
        this.jiaoIcon = null;
        this.rankIcon = null;
        this.nicknameIcon = null;
        this.shangIcon = null;
        this.shaoIcon = null;
        this.shiIcon = null;
        this.weiIcon = null;
        this.xiaIcon = null;
        this.recordIcon = null;
        this.zhongIcon = null;
        if (this.rankFrameImages != null) {
            this.rankFrameImages = null;
        }
        System.gc();
    }

    /**
     * Draws into a Painter wrapping the first Graphics passed in. While the connection is lost,
     * only a black screen and the reconnect dialog are drawn.
     */
    public final void render(Graphics graphics) {
        RedWarCanvas.debugStage = new StringBuffer().append("on PrepareScreen ").append(this.screenState).append(" render ").toString();
        if (this.initialized) {
            if (this.offscreenGraphics == null) {
                this.offscreenGraphics = new Painter(graphics);
            }
            if (this.connectionLost) {
                if (this.dialogOpen) {
                    this.offscreenGraphics.setClip(0, 0, RedWarCanvas.viewWidth, RedWarCanvas.viewHeight);
                    this.offscreenGraphics.setColorRGB(0, 0, 0);
                    this.offscreenGraphics.fillRect(0, 0, RedWarCanvas.viewWidth, RedWarCanvas.viewHeight);
                    this.drawDialogBox(this.offscreenGraphics);
                }
                return;
            }
            this.drawBackground(this.offscreenGraphics);
            switch (this.screenState) {
                case 0:
                    this.drawRoomInfo(this.offscreenGraphics);
                    // The room menu is drawn whenever it is not fully collapsed, so its closing
                    // shrink is still visible.
                    if (!this.menuOpen && this.menuWidth == 50 && this.menuHeight == 30) {
                        break;
                    }
                    this.drawMenuPanel(this.offscreenGraphics);
                    break;
                case 1:
                    this.drawMapSelect(this.offscreenGraphics);
                    break;
                case 3:
                    this.drawSetAmmo(this.offscreenGraphics);
                    break;
                case 4:
                    this.drawTeamConfig(this.offscreenGraphics);
                    break;
                case 5:
                    this.drawArmyDescription(this.offscreenGraphics);
                    break;
                case 6:
                    this.drawAmmoShop(this.offscreenGraphics);
                    break;
                case 7:
                    this.drawPlayerInfo(this.offscreenGraphics);
                    break;
                case 8:
                    this.drawHelpPanel(this.offscreenGraphics);
                    break;
                default:
                    break;
            }
            // The buttons are drawn again after the screen so that they sit above the menu's
            // shading, with the dialog and ticker drawn over everything.
            this.drawLeftButton(this.offscreenGraphics);
            this.drawRightButton(this.offscreenGraphics);
            if (this.dialogOpen) {
                this.drawDialogBox(this.offscreenGraphics);
            }
            if (RedWarCanvas.hasUnreadChat) {
                this.drawScrollMessage();
            }
        }
    }

    public final void run() {
        this.runLoadingLoop();
    }

    /**
     * Records the host's choice, resets both formations to the map's name field (which
     * enterTeamConfig later parses one digit per character), moves field ammo back to storage,
     * clears points and ready flags, sends the choice and renders the room preview.
     */
    private void sendMapSelection(int mapType, int mapIndex) {
        if (BattleState.debugEnabled) {
            System.out.println(new StringBuffer().append("\u53d1\u9001\u5730\u56fe").append(mapType).append("_").append(mapIndex).toString());
        }
        BattleState.selectedSide = mapType;
        BattleState.selectedIndex = mapIndex;
        BattleState.initMapState();
        if (BattleState.otherTeam != null) {
            BattleState.otherTeam.formation = MapData.objects[BattleState.selectedSide][BattleState.selectedIndex].name;
            if (BattleState.otherTeam.ammoOnField > 0L) {
                BattleState.otherTeam.storedAmmo += BattleState.otherTeam.ammoOnField;
                BattleState.otherTeam.ammoOnField = 0L;
            }
        }
        if (BattleState.lastTeam != null) {
            BattleState.lastTeam.formation = MapData.objects[BattleState.selectedSide][BattleState.selectedIndex].name;
            if (BattleState.lastTeam.ammoOnField > 0L) {
                BattleState.lastTeam.storedAmmo += BattleState.lastTeam.ammoOnField;
                BattleState.lastTeam.ammoOnField = 0L;
            }
        }
        this.pointsLeft = 0;
        BattleState.actionCount = 0;
        BattleState.actionIndex = 0;
        MobilePacket msg = this.communicator.newPacket();
        msg.putString("\u6d88\u606f\u7c7b\u578b", "\u5730\u56fe\u9009\u62e9");
        msg.putString("\u5730\u56fe\u7f16\u53f7", new StringBuffer().append(BattleState.selectedIndex).append("").toString());
        msg.putString("\u5730\u56fe\u7c7b\u578b", new StringBuffer().append(BattleState.selectedSide).append("").toString());
        msg.send();
        BattleState.mapImage = MapData.renderMap(BattleState.selectedSide, MapData.objects[BattleState.selectedSide][BattleState.selectedIndex].cells);
        tipIndex = 2;
    }

    /**
     * Sends the field ammo amount together with the current formation; the reply is handled in
     * handleMessage.
     */
    private void sendAmmoConfig(int amount) {
        MobilePacket msg = this.communicator.newPacket();
        msg.putString("\u6d88\u606f\u7c7b\u578b", "\u914d\u7f6e\u5f39\u836f");
        msg.putString("\u6570\u91cf", new StringBuffer().append(amount).append("").toString());
        msg.putString("\u6392\u5175\u5e03\u9635", BattleState.myPlayer.formation);
        msg.send();
    }

    /**
     * Digits hold the field ammo as thousands to units, and remainingAmmo is the unassigned stock.
     * Up moves one place value from stock into the digit, down moves it back, confirm sends the
     * total and waits, and back leaves (to team config during the guide).
     */
    private void handleSetAmmoKey(int keyCode) {
        if (this.dialogOpen) {
            // While waiting (state 1), no key closes the dialog; in state 0 only the intro dialog
            // closes, with back.
            if (this.configState != 2) {
                if (this.configState == 0 && keyCode == Key.Codes.back) {
                    this.closeDialog();
                    this.messageDialogPending = false;
                }
                return;
            }
            if (keyCode == Key.Codes.back) {
                this.closeDialog();
                this.configState = 0;
                // After the reply, back returns to the room only on success or in a newbie room,
                // and moves the guide to its final hint.
                if ((this.configSuccess || newbieRoomFlag) && this.pendingAction == -1) {
                    this.switchScreen(0);
                    if (this.guideStep == 1) {
                        this.guideStep = 2;
                    }
                }
            }
        } else {
            if (keyCode == Key.Codes.up) {
                int step = this.selectedRow == 0 ? 1000 : this.selectedRow == 1 ? 100 : this.selectedRow == 2 ? 10 : 1;
                // When stock is short of the place value, all remaining stock is added and the
                // digits are redistributed: {0,2,5,0} (250) with 80 left and the hundreds digit
                // selected becomes 330, giving {0,3,3,0}, with 0 left.
                if (this.remainingAmmo < step) {
                    int total = this.remainingAmmo + this.ammoCounts[0] * 1000 + this.ammoCounts[1] * 100 + this.ammoCounts[2] * 10 + this.ammoCounts[3];
                    this.ammoCounts[0] = total / 1000;
                    int rest = total - this.ammoCounts[0] * 1000;
                    this.ammoCounts[1] = rest / 100;
                    rest -= this.ammoCounts[1] * 100;
                    this.ammoCounts[2] = rest / 10;
                    rest -= this.ammoCounts[2] * 10;
                    this.ammoCounts[3] = rest;
                    this.remainingAmmo = 0;
                } else {
                    // A digit stops at 9, so raising it never carries into the next place.
                    if (this.ammoCounts[this.selectedRow] >= 9) {
                        return;
                    }
                    this.ammoCounts[this.selectedRow]++;
                    this.remainingAmmo -= step;
                }
                return;
            }
            if (keyCode == Key.Codes.down) {
                if (this.ammoCounts[this.selectedRow] > 0) {
                    this.ammoCounts[this.selectedRow]--;
                    int step = this.selectedRow == 0 ? 1000 : this.selectedRow == 1 ? 100 : this.selectedRow == 2 ? 10 : 1;
                    this.remainingAmmo += step;
                }
                return;
            }
            if (keyCode == Key.Codes.left) {
                if (this.selectedRow > 0) {
                    this.selectedRow--;
                }
                return;
            }
            if (keyCode == Key.Codes.right) {
                if (this.selectedRow < this.rowCount - 1) {
                    this.selectedRow++;
                }
                return;
            }
            if (keyCode == Key.Codes.confirm) {
                this.sendAmmoConfig(this.ammoCounts[0] * 1000 + this.ammoCounts[1] * 100 + this.ammoCounts[2] * 10 + this.ammoCounts[3]);
                this.showDialog("\u7b49\u5f85\u670d\u52a1\u5668\u786e\u8ba4\uff0c\u8bf7\u7a0d\u5019", null, null);
                this.configState = 1;
                return;
            }
            if (keyCode == Key.Codes.back) {
                if (this.guideStep == 1) {
                    if (this.pendingAction == -1) {
                        this.switchScreen(4);
                    }
                    return;
                }
                if (this.pendingAction == -1) {
                    this.switchScreen(0);
                }
            }
        }
    }

    /**
     * Refills the five slots from the current rotation, wrapping around the row; processing()
     * calls it after each slide.
     */
    private void rotateVisibleMenu() {
        for (int i = 0; i < this.visibleMenu.length; i++) {
            this.visibleMenu[i] = this.menuTable[this.selectedMenu][(this.menuRotateIndex + i) % this.menuTable[this.selectedMenu].length];
        }
    }

    /**
     * Up and down move the highlight through the nine units three rows at a time, scrolling at the
     * edges. Left removes one of the selected unit and refunds its cost; right adds one while the
     * points cover it and the count is below 5. Confirm stores the counts as the formation, fire
     * shows the unit's description and back leaves.
     */
    private void handleTeamKey(int keyCode) {
        if (this.dialogOpen) {
            if (!this.messageDialogPending) {
                if (keyCode == Key.Codes.back) {
                    this.closeDialog();
                }
                return;
            }
            if (keyCode == Key.Codes.back) {
                this.closeDialog();
                this.messageDialogPending = false;
            }
        } else if (keyCode == Key.Codes.up) {
            if (this.selectedRow <= 0) {
                if (this.scrollOffset > 0) {
                    this.scrollOffset--;
                }
                return;
            }
            this.selectedRow--;
        } else if (keyCode == Key.Codes.down) {
            if (this.selectedRow >= this.rowCount - 1) {
                if (this.selectedRow + this.scrollOffset < this.itemCount - 1) {
                    this.scrollOffset++;
                }
                return;
            }
            this.selectedRow++;
        } else {
            if (keyCode == Key.Codes.left) {
                // Counts are indexed by selectedRow + scrollOffset, the unit under the highlight
                // rather than the visible row.
                if (this.pendingAction == -1 && this.ammoCounts[this.selectedRow + this.scrollOffset] > 0) {
                    this.ammoCounts[this.selectedRow + this.scrollOffset]--;
                    this.pointsLeft += Unit.statsTable[this.selectedRow + this.scrollOffset][9];
                }
                return;
            }
            if (keyCode == Key.Codes.right) {
                if (this.pendingAction == -1 && this.pointsLeft >= Unit.statsTable[this.selectedRow + this.scrollOffset][9] && this.ammoCounts[this.selectedRow + this.scrollOffset] < 5) {
                    this.ammoCounts[this.selectedRow + this.scrollOffset]++;
                    this.pointsLeft -= Unit.statsTable[this.selectedRow + this.scrollOffset][9];
                }
                return;
            }
            if (keyCode == Key.Codes.back) {
                // During the guide, back sends the host back to map select; a guest returns to the
                // room and ends the guide.
                if (this.guideStep == 1) {
                    if (BattleState.myPlayer != BattleState.lastTeam) {
                        if (this.pendingAction == -1) {
                            this.pointsLeft = 0;
                            this.switchScreen(1);
                        }
                        return;
                    }
                    if (this.pendingAction == -1) {
                        this.pointsLeft = 0;
                        this.switchScreen(0);
                    }
                    this.guideStep = 0;
                } else if (this.pendingAction == -1) {
                    this.pointsLeft = 0;
                    this.switchScreen(0);
                }
                return;
            }
            if (keyCode == Key.Codes.confirm) {
                if (this.pendingAction == -1) {
                    int total = 0;
                    for (int i = 0; i < this.ammoCounts.length; i++) {
                        total += this.ammoCounts[i];
                    }
                    // An all-zero formation is refused with a message.
                    if (total == 0) {
                        this.showDialog(BattleState.messages[38], Key.Codes.back == Key.Codes.leftSoft ? BattleState.messages[28] : null, Key.Codes.back == Key.Codes.leftSoft ? null : BattleState.messages[28]);
                        return;
                    }
                    StringBuffer sb = new StringBuffer();
                    // Each count is a single digit from 0 to 5, so the formation string has one
                    // character per unit: counts {2, 1, 0, ...} give "210000000".
                    for (int i = 0; i < this.ammoCounts.length; i++) {
                        sb.append(this.ammoCounts[i]);
                    }
                    BattleState.myPlayer.formation = sb.toString();
                    this.ammoCounts = null;
                    if (this.guideStep == 1) {
                        if (this.pendingAction == -1) {
                            this.switchScreen(3);
                        }
                        return;
                    }
                    if (this.pendingAction == -1) {
                        this.switchScreen(0);
                    }
                }
                return;
            }
            if (keyCode == Key.Codes.fire && this.pendingAction == -1) {
                this.switchScreen(5);
            }
        }
    }

    /**
     * Requests the balance data and a map update if either is missing, loads the images between
     * beginIO and finishIO, then polls packets at most every 50 ms until all required data is
     * present. After that it prepares the room, starts music, unlocks input and sets initialized
     * last.
     */
    private void runLoadingLoop() {
        RedWarCanvas.setStatusText("\u6b63\u5728\u8bfb\u53d6\u56fe\u7247\u8d44\u6e90");
        RedWarCanvas.renderFrame(1);
        if (RedWarCanvas.armsData == null) {
            this.requestArmsData();
        }
        if (MapData.objects[0] == null) {
            this.requestUpdate();
        }
        RedWarCanvas.beginIO();
        this.loadImages();
        RedWarCanvas.finishIO();
        // By operator precedence the wait is: no balance data, or no maps, or (no own record and
        // neither exiting nor spectating). Spectators and exiting players skip only the record
        // wait.
        while (RedWarCanvas.armsData == null || MapData.objects[0] == null || BattleState.myPlayer == null && !this.exitPending && !BattleState.paused) {
            RedWarCanvas.setStatusText(RedWarCanvas.armsData == null ? "\u6b63\u5728\u4e0b\u8f7d\u5e73\u8861\u6027\u6570\u636e"
                    : MapData.objects[0] == null ? "\u6b63\u5728\u4e0b\u8f7d\u5730\u56fe\u6570\u636e"
                    : "\u6b63\u5728\u8bfb\u53d6\u6d88\u606f");
            long start = System.currentTimeMillis();
            if (!this.connectionLost) {
                MobilePacket message = this.communicator.receivePacket();
                if (message != null) {
                    // A disconnect here triggers an immediate reconnect without a dialog; the flag
                    // is cleared once isConnected reports 1.
                    if (message.getType() != 11) {
                        if (message.getString("\u6d88\u606f\u7c7b\u578b") != null) {
                            RedWarCanvas.debugStage = message.getString("\u6d88\u606f\u7c7b\u578b");
                        }
                        this.handleMessage(message);
                    } else {
                        this.connectionLost = true;
                        RedWarGameLogic.doConnected();
                    }
                }
            } else if (RedWarGameLogic.isConnected() == 1) {
                this.connectionLost = false;
            }
            // The time spent handling a packet is subtracted, so each pass takes about 50 ms.
            long elapsed = System.currentTimeMillis() - start;
            if (elapsed < 50L) {
                try {
                    Thread.sleep(50L - elapsed);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if (BattleState.selectedIndex != -1 && BattleState.selectedSide != -1) {
            BattleState.initMapState();
        }
        if (!this.exitPending && !BattleState.paused) {
            // Only players who are neither exiting nor spectating start the guide.
            this.guideStep = 1;
        }
        this.enterMainMenu();
        if (BattleState.soundOn) {
            try {
                SoundPlayer.MidiPlayer.play(0, "/sound/prebg.mid");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        RedWarCanvas.unlockInput();
        // Set last, so processing() and render() begin only after the room has been entered.
        this.initialized = true;
    }

    /**
     * Records where to go and starts every element's slide-out; the buttons keep their current
     * images while leaving. processing() enters the target screen once all of them are fully
     * hidden.
     */
    private void switchScreen(int action) {
        this.pendingAction = action;
        this.hidePanel();
        this.hideInfoBox();
        this.hideButtons(this.leftButtonIndex, this.rightButtonIndex);
        this.selectedMenu = -1;
        this.closeMenu();
    }

    private void enterAmmoShop() {
        this.screenState = 6;
        this.showPanel();
        this.showInfoBox();
        if (Key.Codes.confirm == Key.Codes.leftSoft) {
            this.setButtonIds(4, 2);
        } else {
            this.setButtonIds(2, 4);
        }
        // The shop starts with all digits at 0 and no cost; rowCount is 4, but only the first
        // three digits can be selected.
        this.selectedRow = 0;
        this.rowCount = 4;
        this.purchaseCount = 0;
        this.ammoCounts = new int[this.rowCount];
    }

    private void enterMapSelect() {
        this.screenState = 1;
        this.showPanel();
        this.showInfoBox();
        // During the guide, an explanatory dialog is shown with its single close label on the side
        // that leaves the other button free.
        if (this.guideStep == 1) {
            if (Key.Codes.confirm == Key.Codes.leftSoft) {
                this.setButtonIds(11, 9);
                this.showDialog("\u623f\u4e3b\u53ef\u4ee5\u901a\u8fc7'\u6218\u573a\u9009\u62e9'\u9009\u62e9\u672c\u6b21\u5bf9\u6218\u4f7f\u7528\u7684\u5730\u56fe,\u6ce8\u610f:'\u6218\u7565\u914d\u7f6e'\u53ea\u80fd\u5728\u9009\u62e9\u5730\u56fe\u540e\u624d\u80fd\u8fdb\u5165!", null, "\u5173\u95ed");
            } else {
                this.setButtonIds(11, 12);
                this.showDialog("\u623f\u4e3b\u53ef\u4ee5\u901a\u8fc7'\u6218\u573a\u9009\u62e9'\u9009\u62e9\u672c\u6b21\u5bf9\u6218\u4f7f\u7528\u7684\u5730\u56fe,\u6ce8\u610f:'\u6218\u7565\u914d\u7f6e'\u53ea\u80fd\u5728\u9009\u62e9\u5730\u56fe\u540e\u624d\u80fd\u8fdb\u5165!", "\u5173\u95ed", null);
            }
        } else if (Key.Codes.confirm == Key.Codes.leftSoft) {
            this.setButtonIds(7, 2);
        } else {
            this.setButtonIds(2, 7);
        }
        this.mapTypeIndex = 0;
        this.selectedRow = 0;
        this.scrollOffset = 0;
        // A newbie room shows one map per page and one map in all; otherwise pages hold up to six
        // maps.
        if (newbieRoomFlag) {
            this.itemsPerPage = 1;
            this.rowCount = 1;
            this.itemCount = 1;
        } else {
            this.itemsPerPage = 6;
            this.rowCount = Math.min(this.itemsPerPage, MapData.objects[this.mapTypeIndex].length);
            this.itemCount = MapData.objects[this.mapTypeIndex].length;
        }
        // The preview of the first map is built at once, so the panel has an image before any key
        // is pressed.
        this.selectedMapImage = MapData.renderMap(this.mapTypeIndex, MapData.objects[this.mapTypeIndex][this.selectedRow + this.scrollOffset].cells);
        this.selectedMapSize = new StringBuffer().append(MapData.objects[this.mapTypeIndex][this.selectedRow + this.scrollOffset].width).append("x").append(MapData.objects[this.mapTypeIndex][this.selectedRow + this.scrollOffset].height).toString();
    }

    private void enterHelp() {
        this.screenState = 8;
        this.showPanel();
        this.showInfoBox();
        if (Key.Codes.confirm == Key.Codes.leftSoft) {
            this.setButtonIds(12, 2);
        } else {
            this.setButtonIds(2, 12);
        }
        // Help pages scroll by six lines at a time and start on page 0.
        this.itemsPerPage = 6;
        this.pageIndex = 0;
        this.selectedRow = 0;
        this.scrollOffset = 0;
        this.helpLines = Tools.TextWrapper.wrapText(this.helpPages[this.pageIndex], 128, this.font);
        this.itemCount = this.helpLines.length;
    }

    private void enterPlayerInfo() {
        this.screenState = 7;
        this.showPanel();
        // The single button goes on the back side; if back is neither soft key, no buttons are
        // set.
        if (Key.Codes.back == Key.Codes.leftSoft) {
            this.setButtonIds(2, 12);
        } else {
            if (Key.Codes.back != Key.Codes.rightSoft) {
                return;
            }
            this.setButtonIds(12, 2);
        }
    }

    private void enterMainMenu() {
        this.screenState = 0;
        this.showPanel();
        this.showInfoBox();
        // Spectators get only one button, since they cannot open the menu.
        if (!BattleState.paused) {
            if (Key.Codes.confirm == Key.Codes.leftSoft) {
                this.setButtonIds(0, 9);
            } else {
                this.setButtonIds(9, 0);
            }
        } else if (Key.Codes.confirm == Key.Codes.leftSoft) {
            this.setButtonIds(12, 9);
        } else {
            this.setButtonIds(9, 12);
        }
        if (RedWarCanvas.hasUnreadChat) {
            this.startMessageScroll();
        }
        System.out.println(new StringBuffer().append("guideState:").append(this.guideStep).toString());
        // Guide step 1 offers the choice between the guided and the free setup; step 2 shows the
        // final hint.
        if (this.guideStep == 1) {
            this.showNotice("\u65b0\u624b\u5bfc\u5411(\u65b0\u624b\u73a9\u5bb6\u63a8\u8350)$\u81ea\u7531\u914d\u7f6e(\u9ad8\u7ea7\u73a9\u5bb6\u63a8\u8350)",
                    "\u81ea\u7531\u914d\u7f6e", "\u65b0\u624b\u5bfc\u5411");
            return;
        }
        if (this.guideStep == 2) {
            this.showDialog("\u8bf7\u5728\u83dc\u5355\u91cc\u9009\u62e9\u201c\u51c6\u5907\u6218\u6597\u201d\u8fdb\u5165\u6e38\u620f", Key.Codes.back == Key.Codes.rightSoft ? null : "\u8fd4\u56de", Key.Codes.back == Key.Codes.rightSoft ? "\u8fd4\u56de" : null);
        }
    }

    private void enterSetAmmo() {
        this.screenState = 3;
        this.showPanel();
        this.showInfoBox();
        // The intro dialog is always shown; during the guide, the button pairs differ so the guide
        // can continue from here.
        if (this.guideStep == 1) {
            if (Key.Codes.confirm == Key.Codes.leftSoft) {
                this.setButtonIds(11, 10);
                this.showDialog("\u6b64\u5904\u8bbe\u7f6e\u672c\u6b21\u6218\u4e89\u643a\u5e26\u5f39\u836f\u91cf,\u8fd9\u4e9b\u5f39\u836f\u5728\u6bd4\u8d5b\u4e2d\u4f5c\u8865\u7ed9\u7528\u9014.\u6ce8\u610f\uff1a\u5982\u679c\u4f60\u6218\u8d25\uff0c\u5bf9\u624b\u5c06\u4f1a\u7f34\u83b7\u4f60\u6218\u573a\u4e0a\u5269\u4f59\u7684\u5f39\u836f!", null, "\u5173\u95ed");
            } else {
                this.setButtonIds(10, 11);
                this.showDialog("\u6b64\u5904\u8bbe\u7f6e\u672c\u6b21\u6218\u4e89\u643a\u5e26\u5f39\u836f\u91cf,\u8fd9\u4e9b\u5f39\u836f\u5728\u6bd4\u8d5b\u4e2d\u4f5c\u8865\u7ed9\u7528\u9014.\u6ce8\u610f\uff1a\u5982\u679c\u4f60\u6218\u8d25\uff0c\u5bf9\u624b\u5c06\u4f1a\u7f34\u83b7\u4f60\u6218\u573a\u4e0a\u5269\u4f59\u7684\u5f39\u836f!", "\u5173\u95ed", null);
            }
        } else if (Key.Codes.confirm == Key.Codes.leftSoft) {
            this.setButtonIds(7, 2);
            this.showDialog("\u6b64\u5904\u8bbe\u7f6e\u672c\u6b21\u6218\u4e89\u643a\u5e26\u5f39\u836f\u91cf,\u8fd9\u4e9b\u5f39\u836f\u5728\u6bd4\u8d5b\u4e2d\u4f5c\u8865\u7ed9\u7528\u9014.\u6ce8\u610f\uff1a\u5982\u679c\u4f60\u6218\u8d25\uff0c\u5bf9\u624b\u5c06\u4f1a\u7f34\u83b7\u4f60\u6218\u573a\u4e0a\u5269\u4f59\u7684\u5f39\u836f!", null, "\u5173\u95ed");
        } else {
            this.setButtonIds(2, 7);
            this.showDialog("\u6b64\u5904\u8bbe\u7f6e\u672c\u6b21\u6218\u4e89\u643a\u5e26\u5f39\u836f\u91cf,\u8fd9\u4e9b\u5f39\u836f\u5728\u6bd4\u8d5b\u4e2d\u4f5c\u8865\u7ed9\u7528\u9014.\u6ce8\u610f\uff1a\u5982\u679c\u4f60\u6218\u8d25\uff0c\u5bf9\u624b\u5c06\u4f1a\u7f34\u83b7\u4f60\u6218\u573a\u4e0a\u5269\u4f59\u7684\u5f39\u836f!", "\u5173\u95ed", null);
        }
        this.selectedRow = 0;
        this.rowCount = 4;
        this.ammoCounts = new int[this.rowCount];
        // Digits start from the ammo already on the field: 1204 gives {1, 2, 0, 4}, and the stock
        // on hand becomes remainingAmmo.
        int total = (int) BattleState.myPlayer.ammoOnField;
        this.ammoCounts[0] = total / 1000;
        int rest = total - this.ammoCounts[0] * 1000;
        this.ammoCounts[1] = rest / 100;
        rest -= this.ammoCounts[1] * 100;
        this.ammoCounts[2] = rest / 10;
        rest -= this.ammoCounts[2] * 10;
        this.ammoCounts[3] = rest;
        this.remainingAmmo = (int) BattleState.myPlayer.storedAmmo;
    }

    private void enterTeamConfig() {
        this.screenState = 4;
        this.showPanel();
        this.showInfoBox();
        if (this.guideStep == 1) {
            if (Key.Codes.confirm == Key.Codes.leftSoft) {
                // During the guide, the host and the guest get different button pairs, and the
                // host's matches the set-ammo screen that follows.
                if (BattleState.myPlayer == BattleState.otherTeam) {
                    this.setButtonIds(11, 10);
                } else {
                    this.setButtonIds(11, 9);
                }
                this.showDialog("\u901a\u8fc7'\u6392\u5175\u5e03\u9635'\u8c03\u6574\u51fa\u6218\u7684\u5175\u79cd\u642d\u914d\u3002\u6bcf\u5f20\u5730\u56fe\u90fd\u6709\u9ed8\u8ba4\u7684\u5175\u79cd\u642d\u914d\u65b9\u6848\uff0c\u82e5\u4e0d\u8c03\u6574\u5219\u4f7f\u7528\u9ed8\u8ba4\u642d\u914d\u65b9\u6848", null, "\u5173\u95ed");
            } else {
                if (BattleState.myPlayer == BattleState.otherTeam) {
                    this.setButtonIds(10, 11);
                } else {
                    this.setButtonIds(9, 11);
                }
                this.showDialog("\u901a\u8fc7'\u6392\u5175\u5e03\u9635'\u8c03\u6574\u51fa\u6218\u7684\u5175\u79cd\u642d\u914d\u3002\u6bcf\u5f20\u5730\u56fe\u90fd\u6709\u9ed8\u8ba4\u7684\u5175\u79cd\u642d\u914d\u65b9\u6848\uff0c\u82e5\u4e0d\u8c03\u6574\u5219\u4f7f\u7528\u9ed8\u8ba4\u642d\u914d\u65b9\u6848", "\u5173\u95ed", null);
            }
        } else if (Key.Codes.confirm == Key.Codes.leftSoft) {
            this.setButtonIds(7, 2);
        } else {
            this.setButtonIds(2, 7);
        }
        this.selectedRow = 0;
        this.scrollOffset = 0;
        // Nine units, three visible rows; counts start from the current formation's digits, or all
        // zero if there is none.
        this.rowCount = 3;
        this.itemCount = 9;
        this.ammoCounts = new int[this.itemCount];
        if (BattleState.myPlayer.formation != null) {
            for (int i = 0; i < BattleState.myPlayer.formation.length(); i++) {
                this.ammoCounts[i] = Integer.parseInt(BattleState.myPlayer.formation.substring(i, i + 1));
            }
            return;
        }
        if (BattleState.debugEnabled) {
            System.out.println("my team is null!!");
        }
    }

    private void enterArmyDescription() {
        this.screenState = 5;
        this.showPanel();
        if (Key.Codes.confirm == Key.Codes.leftSoft) {
            this.setButtonIds(12, 2);
        } else {
            this.setButtonIds(2, 12);
        }
        // Wraps the selected unit's text at 149 pixels and pages it to fit 84 pixels of height: at
        // font height 14, a page holds 6 lines, 13 lines make 3 pages, and the last page shows 1
        // line.
        this.wrappedDescLines = Tools.TextWrapper.wrapText(this.armyDescriptions[this.selectedRow + this.scrollOffset], 149, this.font);
        this.pageIndex = 0;
        this.descLineCount = this.wrappedDescLines.length;
        this.descLinesPerPage = 84 / this.font.getHeight();
        this.descPageCount = this.descLineCount % this.descLinesPerPage == 0 ? this.descLineCount / this.descLinesPerPage : this.descLineCount / this.descLinesPerPage + 1;
        this.descVisibleLines = Math.min(this.descLinesPerPage, this.descLineCount - this.pageIndex * this.descLinesPerPage);
    }

    /**
     * Up and down move one page and recompute how many lines that page shows. Back sets pending
     * action 4, which processing() routes to enterArmyDeploy because the current screen is 5.
     */
    private void handleArmyDescKey(int keyCode) {
        if (this.dialogOpen) {
            if (keyCode == Key.Codes.back) {
                this.closeDialog();
                this.messageDialogPending = false;
            }
            return;
        }
        if (keyCode == Key.Codes.up) {
            if (this.pageIndex > 0) {
                this.pageIndex--;
                this.descVisibleLines = Math.min(this.descLinesPerPage, this.descLineCount - this.pageIndex * this.descLinesPerPage);
            }
            return;
        }
        if (keyCode == Key.Codes.down) {
            if (this.pageIndex < this.descPageCount - 1) {
                this.pageIndex++;
                this.descVisibleLines = Math.min(this.descLinesPerPage, this.descLineCount - this.pageIndex * this.descLinesPerPage);
            }
            return;
        }
        if (keyCode == Key.Codes.back && this.pendingAction == -1) {
            this.switchScreen(4);
        }
    }
}

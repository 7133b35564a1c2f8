/*
 * Drives a three-level room browser on a J2ME canvas: a paged list of rooms, a paged list of
 * tables in the chosen room, and a grid of seats at one table. viewMode picks which level the
 * paint, key and tick methods serve. The canvas feeds data in through setTableInfos,
 * setTableEntries and setSeatInfo, and delivers input through handleKeyPressed and
 * handleKeyReleased. Key actions send requests through canvas.roomChannel and show a loading
 * screen, while the enter methods switch level, reload this view's sprite sheets and install the
 * matching popup, and onError maps error codes back to a level. Sprites are cut from sheets by
 * clipping to the target cell and drawing the whole sheet shifted left and up by the cell's source
 * position.
 */
package com.si.mng.room.ui;

import com.si.mng.framework.MNGMIDlet;
import com.si.mng.framework.ui.PlatformCanvas;
import com.si.mng.room.struc.PlayerList;
import com.si.mng.room.struc.RoomInfo;
import com.si.mng.room.struc.SeatTable;
import com.si.mng.room.struc.SeatVector;
import com.si.mng.room.struc.TableState;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RoomView {
    /**
     * Holds the roomId chosen in the lobby, set on FIRE or confirm in handleLobbyKey, not a table
     * index; paintTableList draws it as the header number. It is static, so every instance shares
     * it.
     */
    private static int currentTableId;
    /**
     * Index that findAvailableTable returned last, or -1 before any pick. It is static and public,
     * so it outlives re-entering the view and steers the next auto pick away from the same open
     * table.
     */
    public static int lastAutoPickIndex = -1;
    public PlatformCanvas canvas;
    /**
     * Seat popup entries, in the order of popupCursor cases 0, 1 and 2 in handleTableKey: enter
     * seat, send message, watch.
     */
    private final String[] menuItems;
    /**
     * Table-list popup entries, in the order of popupCursor cases 0 to 3 in handleRoomListKey:
     * enter, auto match, find, lock.
     */
    private final String[] roomMenu;

    /**
     * Rooms for viewMode 0, read by paintRoomList and handleLobbyKey at scrollOffset + row.
     */
    private RoomInfo[] tableInfos;
    /**
     * Seats for viewMode 2. seats is indexed by seatCursor and by 0 to MaxSeatNum - 1, so it needs
     * at least MaxSeatNum entries.
     */
    private SeatTable seatInfo;
    /**
     * Tables for viewMode 1, indexed by the absolute row scrollOffset + rowCursor and scanned in
     * full by findAvailableTable.
     */
    private TableState[] tableStates;

    /**
     * Length of whichever list was set last, by setTableInfos or setTableEntries. Paging bounds in
     * both list levels test against it.
     */
    private int itemCount;
    /**
     * Rows per page in the room list and in paintSeatRows; the table list pages by tablePageSize.
     * Both are 4, and at a 39-px row pitch from y 25, four rows end at y 181.
     */
    private int listPageSize;
    private int tablePageSize;
    /**
     * rowCursor is the row within the visible page and scrollOffset is the absolute index of the
     * page's first row. Key paging keeps scrollOffset at a multiple of the page size, and
     * getSelectedIndex adds the two.
     */
    private int rowCursor;
    private int scrollOffset;
    /**
     * Selected seat, 0 to MaxSeatNum - 1, laid out in a grid of 4 columns; seat 5 is in row 1,
     * column 1.
     */
    private int seatCursor;

    /**
     * Cycles from 0 to 50 in tick; each wrap to 0 triggers a refresh of the current level.
     */
    private int tickCounter;
    private int viewMode; // 0=房间列表, 1=房间内桌子列表, 2=座位列表
    /**
     * 1-based number of the table being entered, drawn as the seat view's header number; for table
     * index 2 it holds 3.
     */
    private int selectedTable;

    /**
     * Set true after a join that needed or used a table password; paintTable then draws the lock
     * sprite from part3.png.
     */
    public boolean passwordLocked;

    // 图片资源
    private Image partImageA;      // part3.png
    /**
     * The sheets are loaded by loadImages and nulled by releaseImages. Most draws are guarded by a
     * null check on their sheet, so a sheet that failed to load leaves its pieces undrawn.
     */
    private Image partImageB;      // part4.png
    private Image numberImage;     // num1.png
    private Image scoreImage;      // num2.png
    private Image stateImage;      // zi4.png
    private Image seatSlotImage;   // zi5.png
    private Image lockImage;       // zi6.png
    private Image headImage;       // platform_head.png
    private Image seatNumberImage; // num3.png
    private Image readyImage;      // ready.png

    // 各图块的位置与裁剪区域
    private final int[][] tileBounds;
    private final int[][] arrowBounds;
    private final int[][] headerBounds;
    private final int[][] footerBounds;
    private final int[] headBounds;
    private final int[] cursorBounds;
    private final int[] numberBounds;
    private final int[] stateIconBounds;
    private final int[] seatFrameBounds;
    private final int[] seatRowBounds;
    private final int[] seatBadgeBounds;
    private final int[] seatNumberBounds;
    private final int[] readyBounds;
    private final int[] headBounds2;
    /**
     * Holds {x, y, width, height} in absolute pixels. It is shared by the empty-seat hint and by
     * drawSeatInfo, which wraps to its 136-px width.
     */
    private final int[] emptyHintBounds;
    private final int[] infoPanelBounds;
    private final int[] tableIconBounds;
    private final int[] focusBounds;
    private final int[] selectBounds;
    private final int[] indexBounds;

    /**
     * Only fixed layout and menu labels are set here. canvas, the data arrays and the sheets stay
     * null until setCanvas, the data setters and an enter method run, and the paint, key and enter
     * methods all dereference canvas.
     */
    public RoomView() {
        this.tickCounter = 0;
        this.rowCursor = 0;
        this.scrollOffset = 0;
        this.itemCount = 0;
        this.listPageSize = 4;
        this.tablePageSize = 4;
        this.roomMenu = new String[]{"进入桌子", "自动配对", "查找桌子", "锁定桌子"};
        this.menuItems = new String[]{"进入座位", "发送消息", "观战游戏"};
        this.seatCursor = 0;

        // Six-value sprite rectangles are {x, y, source x, source y, width, height}, with x and y
        // relative to the content origin (4, 25). The sheet is drawn at the origin plus (x, y)
        // minus the source position, under a clip of width by height. Five-value boxes are
        // {colour, x, y, width, height} in absolute pixels, for drawRectBox and drawRoundBox.
        this.tableIconBounds = new int[]{65, 8, 5, 27, 11, 13};
        this.stateIconBounds = new int[]{82, 7, 0, 0, 14, 14};
        this.focusBounds = new int[]{5, 6, 0, 0, 18, 15};
        this.selectBounds = new int[]{5, 6, 18, 0, 18, 15};
        this.indexBounds = new int[]{31, 8, 0, 0, 7, 9};
        // The negative y offset puts the header number at y 6, above the content origin.
        this.numberBounds = new int[]{26, -19, 0, 0, 7, 9};

        // 座位界面背景色块
        this.tileBounds = new int[][]{{13392948, 4, 25, 157, 154}, {10234627, 5, 26, 155, 152}, {16236677, 6, 27, 153, 150}, {15694593, 6, 27, 152, 148}, {13725190, 6, 174, 153, 3}};
        // part3.png 区域划分
        this.arrowBounds = new int[][]{{0, 149, 0, 27, 5, 5}, {152, 0, 0, 32, 5, 5}};
        // Header strip pieces are a left cap, a 5-px slice tiled 4 times, a join piece, a slice
        // tiled 22 times and a right cap, all from source row 40 of part3.png. The width multiples
        // subtracted in paintTable select source columns 0, 5, 10, 15 and 20.
        this.headerBounds = new int[][]{{5, 7, 0, 40, 5, 25}, {10, 7, 5, 40, 5, 25}, {29, 7, 10, 40, 5, 25}, {34, 7, 15, 40, 5, 25}, {144, 7, 20, 40, 5, 25}};
        // Footer strip pieces all use source y 0 and height 52. Their third value, 32, is
        // subtracted together with the 5-px slice steps.
        this.footerBounds = new int[][]{{32, 32, 32, 0, 5, 52}, {37, 32, 32, 0, 5, 52}, {144, 32, 32, 0, 5, 52}};

        this.infoPanelBounds = new int[]{8267523, 11, 111, 144, 61};
        // Holds {colour, x, y, width, height} for the first seat box. paintTable steps 27 px
        // (width + 1) per column, and the second row sits 27 px lower, at y 77.
        this.seatRowBounds = new int[]{0, 42, 50, 26, 26};
        // This part4.png cell at source x 78 is drawn in place of a seat number in every slot at
        // or beyond MaxSeatNum.
        this.seatBadgeBounds = new int[]{43, 31, 78, 0, 15, 15};
        this.seatNumberBounds = new int[]{46, 30, 0, 0, 10, 16};
        this.seatFrameBounds = new int[]{45, 10, 0, 0, 11, 11};
        this.headBounds = new int[]{11, 11, 0, 0, 18, 15};
        this.cursorBounds = new int[]{14, 46, 5, 27, 11, 13};

        this.emptyHintBounds = new int[]{15, 115, 136, 16};
        // Avatar cell of 22x22 from platform_head.png; the cell for avatarIndex n starts at source
        // x 22 * (n - 1).
        this.headBounds2 = new int[]{40, 27, 0, 0, 22, 22};
        this.readyBounds = new int[]{38, 38, 0, 0, 11, 13};
    }

    /**
     * 自动配对 — 找一个可加入的桌子
     */
    private int findAvailableTable() {
        // Needs tableStates from setTableEntries. Tables in state 0 or locked are skipped, as are
        // full state-1 tables. The first state-1 table with a free seat wins unless it was the
        // last pick, and the first state-2 table is kept as a fallback. If no table qualifies, 0
        // is returned.
        int bestTable = 0;
        boolean needBest = true;
        for (int i = 0; i < tableStates.length; i++) {
            if (tableStates[i].state == 0 || tableStates[i].locked) {
                continue;
            }
            if (tableStates[i].state == 1) {
                // 能补位的优先
                if (tableStates[i].playerCount < MNGMIDlet.MaxSeatNum) {
                    // Skipping the last pick makes repeated auto matches alternate. With a free
                    // state-1 table at 0 and a state-2 table at 1, successive calls return 0, then
                    // 1, then 0.
                    if (lastAutoPickIndex != i) {
                        lastAutoPickIndex = i;
                        return i;
                    }
                    continue;
                }
                continue;
            }
            if (tableStates[i].state == 2 && needBest) {
                bestTable = i;
                needBest = false;
            }
        }
        // Also reached with bestTable 0 when nothing qualified, which records 0 as the last pick.
        lastAutoPickIndex = bestTable;
        return bestTable;
    }

    /**
     * Maps an error code to a level to re-enter: 80 and 83 to the table list, 81, 84 and 85 to the
     * seat view, 82 to the lobby, and 86 to the friends screen. Any other code does nothing.
     * Re-entering reloads the sheets and resets canvas.cursor.
     */
    public final void onError(int errorId) {
        switch (errorId) {
            case 80:
            case 83:
                enterRoomMenu();
                break;
            case 81:
            case 84:
            case 85:
                enterSeatMenu();
                break;
            case 82:
                enterLobby();
                break;
            case 86:
                canvas.showFriends(canvas.friends);
                break;
        }
    }

    public final void gotoItem(int item) {
        // An item equal to itemCount is still accepted, because it is the last table. Error code
        // 83 is the same code that onError maps back to the table list.
        if (item > this.itemCount) {
            this.canvas.showError(83, " 查找超出桌子范围！");
            return;
        }
        // item is a 1-based table number. When it is not a page multiple, the page is item / page
        // size and the row is the remainder minus one; with page size 4, item 6 gives scrollOffset
        // 4, rowCursor 1 and absolute index 5.
        if (item % tablePageSize != 0) {
            scrollOffset = (item / tablePageSize) * tablePageSize;
            rowCursor = (item % tablePageSize) - 1;
            return;
        }
        // A page multiple is the last row of the previous page, so item 8 gives scrollOffset 4,
        // rowCursor 3 and index 7. Item 0 lands on the first row, the same as item 1.
        if (item != 0) {
            scrollOffset = ((item / tablePageSize) - 1) * tablePageSize;
            rowCursor = tablePageSize - 1;
        } else {
            scrollOffset = 0;
            rowCursor = 0;
        }
    }

    /**
     * Returns the 0-based absolute index of the highlighted row in the current list, one less than
     * the number gotoItem takes.
     */
    public final int getSelectedIndex() {
        return this.scrollOffset + this.rowCursor;
    }

    /**
     * Presses only steer the popup cursor; every other seat action happens on release, in
     * handleTableKey.
     */
    private void seatsKeyPressed(int keyCode) {
        if (this.canvas.popupShown) {
            this.canvas.movePopupCursor(keyCode);
        }
    }

    /**
     * With the popup closed, arrows move seatCursor over the 4-column grid, FIRE acts on the seat,
     * confirm opens the popup and BACK asks to leave the table. With the popup open, FIRE or
     * confirm runs the entry at popupCursor and BACK closes it.
     */
    private void handleTableKey(int keyCode) {
        if (!this.canvas.popupShown) {
            if (keyCode == Key.Codes.left) {
                // Left and right wrap around the whole seat range; with MaxSeatNum 6, left from
                // seat 0 gives 5 and right from 5 gives 0.
                this.seatCursor = (this.seatCursor > 0 ? this.seatCursor : MNGMIDlet.MaxSeatNum) - 1;
                return;
            }
            if (keyCode == Key.Codes.right) {
                this.seatCursor = this.seatCursor < MNGMIDlet.MaxSeatNum - 1 ? this.seatCursor + 1 : 0;
                return;
            }
            // Up and down jump one grid row of 4 and do nothing if the target is out of range;
            // with MaxSeatNum 6, down from 1 gives 5 but down from 2 stays at 2.
            if (keyCode == Key.Codes.up) {
                if (this.seatCursor - 4 >= 0) {
                    this.seatCursor -= 4;
                    return;
                }
                return;
            }
            if (keyCode == Key.Codes.down) {
                if (this.seatCursor + 4 <= MNGMIDlet.MaxSeatNum - 1) {
                    this.seatCursor += 4;
                    return;
                }
                return;
            }
            if (keyCode == Key.Codes.fire) {
                // Status 1 is an empty seat, so FIRE joins it. On any other status FIRE opens a
                // reply box to the occupant, and previousScreen 19 is the screen the enter methods
                // give this view.
                if (this.seatInfo.seats[this.seatCursor].status == 1) {
                    this.canvas.roomChannel.requestJoinSeat(this.seatCursor);
                    this.canvas.showLoading("进入游戏中...");
                } else {
                    this.canvas.previousScreen = 19;
                    this.canvas.showReplyForm(-1L, this.seatInfo.seats[this.seatCursor].playerName);
                }
            } else if (keyCode == Key.Codes.confirm) {
                // The popup this opens is painted by paintTable and steered by seatsKeyPressed
                // until BACK closes it.
                this.canvas.popupShown = true;
            } else if (keyCode == Key.Codes.back) {
                this.canvas.roomChannel.requestExitTable();
                this.canvas.showLoading("返回房间中...");
            }
        } else if (keyCode == Key.Codes.fire || keyCode == Key.Codes.confirm) {
            switch (this.canvas.popupCursor) {
                case 0:
                    // Case 0 joins only an empty seat. An occupied seat shows error 81 and returns
                    // before the loading screen.
                    if (this.seatInfo.seats[this.seatCursor].status == 1) {
                        this.canvas.roomChannel.requestJoinSeat(this.seatCursor);
                    } else {
                        // Error codes 81 and 84 are codes that onError maps back to the seat
                        // view.
                        this.canvas.showError(81, " 该座位已有人占用。");
                        return;
                    }
                    break;
                // Messaging never reaches the loading screen, because both branches return: an
                // occupant gets the reply box, and an empty seat gets error 84.
                case 1:
                    if (this.seatInfo.seats[this.seatCursor].status != 1) {
                        this.canvas.previousScreen = 19;
                        this.canvas.showReplyForm(-1L, this.seatInfo.seats[this.seatCursor].playerName);
                    } else {
                        this.canvas.showError(84, " 没有玩家在该座位上！");
                    }
                    return;
                case 2:
                    // Watching is requested whatever the seat's status.
                    this.canvas.roomChannel.requestWatchSeat(this.seatCursor);
                    break;
                // Any other popupCursor value is ignored.
                default:
                    return;
            }
            // Reached only after a join request from case 0 or a watch request from case 2.
            this.canvas.showLoading("进入游戏中...");
        } else if (keyCode == Key.Codes.back) {
            // BACK in the popup only closes it; leaving the table takes another BACK with the
            // popup closed.
            this.canvas.popupShown = false;
        }
    }

    public final void setCanvas(PlatformCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Copies the first seatvector.index elements, cast to RoomInfo, into a fresh array and makes
     * that count the shared itemCount. rowCursor and scrollOffset are left as they are.
     */
    public final void setTableInfos(SeatVector seatvector) {
        this.tableInfos = null;
        this.tableInfos = new RoomInfo[seatvector.index];
        for (int i = 0; i < seatvector.index; i++) {
            this.tableInfos[i] = (RoomInfo) seatvector.elementAt(i);
        }
        this.itemCount = seatvector.index;
    }

    /**
     * Keeps the caller's SeatTable object itself. paintTable and handleTableKey read it on every
     * call, so later changes to it show up on the next paint.
     */
    public final void setSeatInfo(SeatTable seattable) {
        this.seatInfo = null;
        this.seatInfo = seattable;
    }

    /**
     * Does the same copy-and-count as setTableInfos for the table list; each element must be a
     * TableState, or the cast throws.
     */
    public final void setTableEntries(PlayerList playerlist) {
        this.tableStates = null;
        this.tableStates = new TableState[playerlist.size()];
        for (int i = 0; i < playerlist.size(); i++) {
            this.tableStates[i] = (TableState) playerlist.elementAt(i);
        }
        this.itemCount = playerlist.size();
    }

    /**
     * In viewMode 1 and 2 a press moves the popup cursor while the popup is shown, and viewMode 0
     * ignores presses. All navigation and selection happen in handleKeyReleased.
     */
    public final void handleKeyPressed(int keyCode) {
        switch (this.viewMode) {
            case 0:
                break;
            case 1:
                tableListKeyPressed(keyCode);
                break;
            case 2:
                seatsKeyPressed(keyCode);
                break;
        }
    }

    /**
     * Release handling is dispatched per viewMode; a value outside 0 to 2 is ignored.
     */
    public final void handleKeyReleased(int keyCode) {
        switch (this.viewMode) {
            case 0:
                handleLobbyKey(keyCode);
                break;
            case 1:
                handleRoomListKey(keyCode);
                break;
            case 2:
                handleTableKey(keyCode);
                break;
        }
    }

    /**
     * All ten sheets load in one try block. A missing resource makes createImage throw
     * IOException, which stops loading at that file; the fields after it keep their previous
     * values, which are null after releaseImages.
     */
    private void loadImages() {
        try {
            this.partImageA = Image.createImage("/PlatformImage/part3.png");
            this.partImageB = Image.createImage("/PlatformImage/part4.png");
            this.numberImage = Image.createImage("/PlatformImage/num1.png");
            this.scoreImage = Image.createImage("/PlatformImage/num2.png");
            this.stateImage = Image.createImage("/com/si/mng/room/roomImage/zi4.png");
            this.seatSlotImage = Image.createImage("/com/si/mng/room/roomImage/zi5.png");
            this.lockImage = Image.createImage("/PlatformImage/zi6.png");
            this.headImage = Image.createImage("/PlatformImage/platform_head.png");
            this.seatNumberImage = Image.createImage("/com/si/mng/room/roomImage/num3.png");
            this.readyImage = Image.createImage("/com/si/mng/room/roomImage/ready.png");
        } catch (IOException ex) {
            System.out.println("roomImage is Error");
            ex.printStackTrace();
        }
    }

    /**
     * Draws row frames for up to listPageSize rows that have data, each 39 px below the last from
     * y 25. Nothing is drawn, not even the colour bands, while partImageA is null. The selected
     * row is then redrawn on top with other part3.png slices and the canvas's selected band
     * colours.
     */
    private void paintSeatRows(Graphics g) {
        int row = 0;
        while (row < this.listPageSize && row + this.scrollOffset < this.itemCount) {
            if (this.partImageA != null) {
                // 行两端的边框
                g.setClip(4, 25 + 39 * row, 4, 38);
                // The sheet drawn at x -20 under a clip starting at x 4 shows source column 24;
                // drawn at x 129 under a clip at 157, it shows column 28.
                g.drawImage(this.partImageA, -20, 25 + 39 * row, 20);
                g.setClip(157, 25 + 39 * row, 4, 38);
                g.drawImage(this.partImageA, 129, 25 + 39 * row, 20);
                // 未选中行
                for (int i = 0; i < this.canvas.rowBandsNormal.length; i++) {
                    PlatformCanvas.drawRectBox(g, this.canvas.rowBandsNormal[i][0], this.canvas.rowBandsNormal[i][1], this.canvas.rowBandsNormal[i][2] + 39 * row, this.canvas.rowBandsNormal[i][3], this.canvas.rowBandsNormal[i][4], true);
                }
                // 标题栏
                PlatformCanvas.drawRoundBox(g, this.canvas.rowTopNormal[0], this.canvas.rowTopNormal[1], this.canvas.rowTopNormal[2] + 39 * row, this.canvas.rowTopNormal[3], this.canvas.rowTopNormal[4], true);
                PlatformCanvas.drawRoundBox(g, this.canvas.rowBottomNormal[0], this.canvas.rowBottomNormal[1], this.canvas.rowBottomNormal[2] + 39 * row, this.canvas.rowBottomNormal[3], this.canvas.rowBottomNormal[4], true);
                // 选中行
                if (this.rowCursor == row) {
                    // Selected-row edge caps come from source columns 16 and 20 instead of 24 and
                    // 28.
                    g.setClip(4, 25 + 39 * row, 4, 38);
                    g.drawImage(this.partImageA, -12, 25 + 39 * row, 20);
                    g.setClip(157, 25 + 39 * row, 4, 38);
                    g.drawImage(this.partImageA, 137, 25 + 39 * row, 20);
                    // The loop bound is rowBandsNormal.length, so rowBandsSelected needs at least
                    // as many rows.
                    for (int i = 0; i < this.canvas.rowBandsNormal.length; i++) {
                        PlatformCanvas.drawRectBox(g, this.canvas.rowBandsSelected[i][0], this.canvas.rowBandsSelected[i][1], this.canvas.rowBandsSelected[i][2] + 39 * row, this.canvas.rowBandsSelected[i][3], this.canvas.rowBandsSelected[i][4], true);
                    }
                    PlatformCanvas.drawRoundBox(g, this.canvas.rowTopSelected[0], this.canvas.rowTopSelected[1], this.canvas.rowTopSelected[2] + 39 * row, this.canvas.rowTopSelected[3], this.canvas.rowTopSelected[4], true);
                    PlatformCanvas.drawRoundBox(g, this.canvas.rowBottomSelected[0], this.canvas.rowBottomSelected[1], this.canvas.rowBottomSelected[2] + 39 * row, this.canvas.rowBottomSelected[3], this.canvas.rowBottomSelected[4], true);
                }
            }
            row++;
        }
    }

    /**
     * Draws the seat level. This is the header with the table number, a framed panel, the two-row
     * seat grid with numbers, avatars and ready marks, the cursor outline and an info panel for
     * the selected seat, with the popup drawn last. seatInfo.seats[seatCursor] is read
     * unconditionally, so seatInfo must be set before this level is painted.
     */
    private void paintTable(Graphics g) {
        this.canvas.paintBackground(g);
        this.canvas.paintFrame(g);
        this.canvas.paintSoftKeys(g);

        // 绘制桌子编号
        if (this.numberImage != null) {
            PlatformCanvas.drawDigits(g, this.numberImage,
                    this.selectedTable,
                    4 + this.numberBounds[0],
                    25 + this.numberBounds[1],
                    this.numberBounds[4], this.numberBounds[5], 9);
        }

        // 背景色块
        for (int i = 0; i < this.tileBounds.length; i++) {
            PlatformCanvas.drawRectBox(g,
                    this.tileBounds[i][0], this.tileBounds[i][1],
                    this.tileBounds[i][2], this.tileBounds[i][3],
                    this.tileBounds[i][4], true);
        }

        // part3.png 边框装饰
        if (this.partImageA != null) {
            // Corner marks from part3.png: the first is clipped at (4, 174) and shows source (0,
            // 27), the second is clipped at (156, 25) and shows source (0, 32).
            g.setClip(4 + this.arrowBounds[0][0], 25 + this.arrowBounds[0][1], this.arrowBounds[0][4], this.arrowBounds[0][5]);
            g.drawImage(this.partImageA, 4 + this.arrowBounds[0][0], 25 + this.arrowBounds[0][1] - this.arrowBounds[0][3], 20);
            g.setClip(4 + this.arrowBounds[1][0], 25 + this.arrowBounds[1][1], this.arrowBounds[1][4], this.arrowBounds[1][5]);
            g.drawImage(this.partImageA, 4 + this.arrowBounds[1][0], 25 + this.arrowBounds[1][1] - this.arrowBounds[1][3], 20);

            // 顶部横条
            g.setClip(4 + this.headerBounds[0][0], 25 + this.headerBounds[0][1], this.headerBounds[0][4], this.headerBounds[0][5]);
            g.drawImage(this.partImageA, 4 + this.headerBounds[0][0], 25 + this.headerBounds[0][1] - this.headerBounds[0][3], 20);
            // The clip and the sheet move right by the same width each step, so every copy repeats
            // one 5-px source column. The i - 1 and i - 3 factors make that column 5 for this run
            // and 15 for the 22-copy run.
            for (int i = 0; i < 4; i++) {
                g.setClip(4 + this.headerBounds[1][0] + this.headerBounds[1][4] * i, 25 + this.headerBounds[1][1], this.headerBounds[1][4], this.headerBounds[1][5]);
                g.drawImage(this.partImageA, 4 + this.headerBounds[1][0] + this.headerBounds[1][4] * (i - 1), 25 + this.headerBounds[1][1] - this.headerBounds[0][3], 20);
            }
            g.setClip(4 + this.headerBounds[2][0], 25 + this.headerBounds[2][1], this.headerBounds[2][4], this.headerBounds[2][5]);
            g.drawImage(this.partImageA, 4 + this.headerBounds[2][0] - this.headerBounds[2][4] * 2, 25 + this.headerBounds[2][1] - this.headerBounds[2][3], 20);
            for (int i = 0; i < 22; i++) {
                g.setClip(4 + this.headerBounds[3][0] + this.headerBounds[3][4] * i, 25 + this.headerBounds[3][1], this.headerBounds[3][4], this.headerBounds[3][5]);
                g.drawImage(this.partImageA, 4 + this.headerBounds[3][0] + this.headerBounds[3][4] * (i - 3), 25 + this.headerBounds[3][1] - this.headerBounds[3][3], 20);
            }
            g.setClip(4 + this.headerBounds[4][0], 25 + this.headerBounds[4][1], this.headerBounds[4][4], this.headerBounds[4][5]);
            g.drawImage(this.partImageA, 4 + this.headerBounds[4][0] - this.headerBounds[4][4] * 4, 25 + this.headerBounds[4][1] - this.headerBounds[4][3], 20);

            // 底部横条
            g.setClip(4 + this.footerBounds[0][0], 25 + this.footerBounds[0][1], this.footerBounds[0][4], this.footerBounds[0][5]);
            g.drawImage(this.partImageA, 4 + this.footerBounds[0][0] - this.footerBounds[0][2], 25 + this.footerBounds[0][1] - this.footerBounds[0][3], 20);
            for (int i = 0; i < 22; i++) {
                g.setClip(4 + this.footerBounds[1][0] + this.footerBounds[1][4] * i, 25 + this.footerBounds[1][1], this.footerBounds[1][4], this.footerBounds[1][5]);
                g.drawImage(this.partImageA, 4 + this.footerBounds[1][0] + this.footerBounds[1][4] * (i - 1) - this.footerBounds[1][2], 25 + this.footerBounds[1][1], 20);
            }
            g.setClip(4 + this.footerBounds[2][0], 25 + this.footerBounds[2][1], this.footerBounds[2][4], this.footerBounds[2][5]);
            g.drawImage(this.partImageA, 4 + this.footerBounds[2][0] - this.footerBounds[2][4] * 2 - this.footerBounds[2][2], 25 + this.footerBounds[2][1], 20);
        }

        // part4.png 图标
        if (this.partImageB != null) {
            g.setClip(4 + this.headBounds[0], 25 + this.headBounds[1], this.headBounds[4], this.headBounds[5]);
            g.drawImage(this.partImageB, 4 + this.headBounds[0] - this.headBounds[2], 25 + this.headBounds[1], 20);
        }
        // 密码锁
        if (this.partImageA != null && this.passwordLocked) {
            // This is the same part3.png cell, source (5, 27), that paintTableList draws for a
            // locked table.
            g.setClip(4 + this.cursorBounds[0], 25 + this.cursorBounds[1], this.cursorBounds[4], this.cursorBounds[5]);
            g.drawImage(this.partImageA, 4 + this.cursorBounds[0] - this.cursorBounds[2], 25 + this.cursorBounds[1] - this.cursorBounds[3], 20);
        }
        // zi5.png
        if (this.seatSlotImage != null) {
            // Four 11-px cells of zi5.png are drawn. The clip steps 27 px but the sheet only 16,
            // so copy i shows source x 11 * i.
            for (int i = 0; i < 4; i++) {
                g.setClip(4 + this.seatFrameBounds[0] + (this.seatFrameBounds[4] + 16) * i, 25 + this.seatFrameBounds[1], this.seatFrameBounds[4], this.seatFrameBounds[5]);
                g.drawImage(this.seatSlotImage, 4 + this.seatFrameBounds[0] + 16 * i, 25 + this.seatFrameBounds[1], 20);
            }
        }
        // 信息面板与座位背景框
        PlatformCanvas.drawRoundBox(g, this.infoPanelBounds[0], this.infoPanelBounds[1], this.infoPanelBounds[2], this.infoPanelBounds[3], this.infoPanelBounds[4], true);
        // Lays out two rows of four seat boxes at x 42 + 27 * column, with y 50 for row 0 and 77
        // for row 1; the second call adds height + 1 to the y argument.
        for (int i = 0; i < 4; i++) {
            PlatformCanvas.drawRoundBox(g, this.seatRowBounds[0], this.seatRowBounds[1] + (this.seatRowBounds[3] + 1) * i, this.seatRowBounds[2], this.seatRowBounds[3], this.seatRowBounds[4], true);
            PlatformCanvas.drawRoundBox(g, this.seatRowBounds[0], this.seatRowBounds[1] + (this.seatRowBounds[3] + 1) * i, this.seatRowBounds[2] + this.seatRowBounds[4] + 1, this.seatRowBounds[3], this.seatRowBounds[4], true);
        }

        // 座位编号 num3.png，超出座位数的位置用 part4.png 填充
        if (this.seatNumberImage != null && this.partImageB != null) {
            // Slots 0 to 7 fill both rows, so this layout has room for at most 8 seats. Slot i
            // shows num3.png cell i (source x 10 * i) for a real seat, or the part4.png
            // placeholder otherwise. With MaxSeatNum 6, placeholders fill row 1, columns 2 and 3.
            for (int i = 0; i < 8; i++) {
                if (i < 4) {
                    if (i < MNGMIDlet.MaxSeatNum) {
                        g.setClip(4 + this.seatNumberBounds[0] + (this.seatRowBounds[3] + 1) * i, 25 + this.seatNumberBounds[1], this.seatNumberBounds[4], this.seatNumberBounds[5]);
                        g.drawImage(this.seatNumberImage, 4 + this.seatNumberBounds[0] + (this.seatRowBounds[3] + 1) * i - this.seatNumberBounds[4] * i, 25 + this.seatNumberBounds[1], 20);
                    } else {
                        g.setClip(4 + this.seatBadgeBounds[0] + (this.seatRowBounds[3] + 1) * i, 25 + this.seatBadgeBounds[1], this.seatBadgeBounds[4], this.seatBadgeBounds[5]);
                        g.drawImage(this.partImageB, 4 + this.seatBadgeBounds[0] + (this.seatRowBounds[3] + 1) * i - this.seatBadgeBounds[2], 25 + this.seatBadgeBounds[1], 20);
                    }
                } else if (i >= 4 && i < 8) {
                    if (i < MNGMIDlet.MaxSeatNum) {
                        g.setClip(4 + this.seatNumberBounds[0] + (this.seatRowBounds[3] + 1) * (i - 4), 25 + this.seatNumberBounds[1] + this.seatRowBounds[4] + 1, this.seatNumberBounds[4], this.seatNumberBounds[5]);
                        // The shift is still 10 * i, not 10 * (i - 4), so the second row continues
                        // with digit cells 4 to 7.
                        g.drawImage(this.seatNumberImage, 4 + this.seatNumberBounds[0] + (this.seatRowBounds[3] + 1) * (i - 4) - this.seatNumberBounds[4] * i, 25 + this.seatNumberBounds[1] + this.seatRowBounds[4] + 1, 20);
                    } else {
                        g.setClip(4 + this.seatBadgeBounds[0] + (this.seatRowBounds[3] + 1) * (i - 4), 25 + this.seatBadgeBounds[1] + this.seatRowBounds[4] + 1, this.seatBadgeBounds[4], this.seatBadgeBounds[5]);
                        g.drawImage(this.partImageB, 4 + this.seatBadgeBounds[0] + (this.seatRowBounds[3] + 1) * (i - 4) - this.seatBadgeBounds[2], 25 + this.seatBadgeBounds[1] + this.seatRowBounds[4] + 1, 20);
                    }
                }
            }
        }

        // 选中座位高亮
        if (this.seatCursor < 4) {
            // Draws a 23x23 outline 1 px inside the selected box; a seatCursor of 8 or more gets
            // no outline.
            PlatformCanvas.drawRectBox(g, 0xFCEE06, this.seatRowBounds[1] + 1 + (this.seatRowBounds[3] + 1) * this.seatCursor, this.seatRowBounds[2] + 1, this.seatRowBounds[3] - 3, this.seatRowBounds[4] - 3, false);
        } else if (this.seatCursor >= 4 && this.seatCursor < 8) {
            PlatformCanvas.drawRectBox(g, 0xFCEE06, this.seatRowBounds[1] + 1 + (this.seatRowBounds[3] + 1) * (this.seatCursor - 4), this.seatRowBounds[2] + 1 + this.seatRowBounds[4] + 1, this.seatRowBounds[3] - 3, this.seatRowBounds[4] - 3, false);
        }

        // 头像 platform_head.png + ready.png
        if (this.headImage != null && this.readyImage != null) {
            // Each occupied seat (status not 1) gets an avatar, and status 2 adds the ready mark;
            // avatarIndex 3 selects source x 44 of platform_head.png. Seats 8 and up are never
            // drawn.
            for (int i = 0; i < MNGMIDlet.MaxSeatNum; i++) {
                if (this.seatInfo.seats[i].status != 1) {
                    if (i < 4) {
                        g.setClip(4 + this.headBounds2[0] + (this.seatRowBounds[3] + 1) * i, 25 + this.headBounds2[1], this.headBounds2[4], this.headBounds2[5]);
                        g.drawImage(this.headImage, 4 + this.headBounds2[0] + (this.seatRowBounds[3] + 1) * i - this.headBounds2[4] * (this.seatInfo.seats[i].avatarIndex - 1), 25 + this.headBounds2[1], 20);
                        if (this.seatInfo.seats[i].status == 2) {
                            g.setClip(4 + this.readyBounds[0] + (this.seatRowBounds[3] + 1) * i, 25 + this.readyBounds[1], this.readyBounds[4], this.readyBounds[5]);
                            g.drawImage(this.readyImage, 4 + this.readyBounds[0] + (this.seatRowBounds[3] + 1) * i, 25 + this.readyBounds[1], 20);
                        }
                    } else if (i >= 4 && i < 8) {
                        g.setClip(4 + this.headBounds2[0] + (this.seatRowBounds[3] + 1) * (i - 4), 25 + this.headBounds2[1] + this.seatRowBounds[4] + 1, this.headBounds2[4], this.headBounds2[5]);
                        g.drawImage(this.headImage, 4 + this.headBounds2[0] + (this.seatRowBounds[3] + 1) * (i - 4) - this.headBounds2[4] * (this.seatInfo.seats[i].avatarIndex - 1), 25 + this.headBounds2[1] + this.seatRowBounds[4] + 1, 20);
                        if (this.seatInfo.seats[i].status == 2) {
                            g.setClip(4 + this.readyBounds[0] + (this.seatRowBounds[3] + 1) * (i - 4), 25 + this.readyBounds[1] + this.seatRowBounds[4] + 1, this.readyBounds[4], this.readyBounds[5]);
                            g.drawImage(this.readyImage, 4 + this.readyBounds[0] + (this.seatRowBounds[3] + 1) * (i - 4), 25 + this.readyBounds[1] + this.seatRowBounds[4] + 1, 20);
                        }
                    }
                }
            }
        }

        // 有人的座位显示玩家信息，空位显示提示
        if (this.seatInfo.seats[this.seatCursor].status != 1) {
            drawSeatInfo(g, this.seatInfo.seats[this.seatCursor].userId, this.seatInfo.seats[this.seatCursor].playerName, this.seatInfo.seats[this.seatCursor].gender);
        } else {
            g.setColor(0xFFFFFF);
            g.setClip(this.emptyHintBounds[0], this.emptyHintBounds[1], this.emptyHintBounds[2], this.emptyHintBounds[3]);
            g.drawString("按确认键进入座位", this.emptyHintBounds[0], this.emptyHintBounds[1], 20);
        }

        // The popup is drawn last so it lies over the grid.
        if (this.canvas.popupShown) {
            this.canvas.paintPopupMenu(g);
        }
    }

    /**
     * Builds one string of ID, gender and nickname, with gender 0 shown as male and any other
     * value as female. wrapText splits it to the 136-px hint width using the canvas font, and each
     * line is drawn one font height plus 1 px below the previous, starting at y 115.
     */
    private void drawSeatInfo(Graphics g, long id, String name, byte gender) {
        String genderStr = gender == 0 ? "男" : "女";
        String info = "ID:" + id + "     " + "性别:" + genderStr + "$昵称:" + name;
        String[] lines = Tools.TextWrapper.wrapText(info, this.emptyHintBounds[2], this.canvas.font);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < lines.length; i++) {
            this.canvas.drawScrollingString(g, lines[i], this.emptyHintBounds[0], this.emptyHintBounds[1] + (this.canvas.font.getHeight() + 1) * i, this.emptyHintBounds[2], this.canvas.font);
        }
    }

    /**
     * Each row shows the room icon, name, lock icon, room id from num1.png and player count from
     * num2.png, all offset by 39 px per row.
     */
    private void paintRoomList(Graphics g) {
        this.canvas.paintBackground(g);
        this.canvas.paintFrame(g);
        this.canvas.paintSoftKeys(g);

        // 绘制条纹背景
        paintSeatRows(g);

        // Name text uses serverNameRect in absolute pixels, while the sprite rectangles from the
        // canvas are offset by the origin (4, 25).
        int row = 0;
        while (row < this.listPageSize && row + this.scrollOffset < this.itemCount) {
            // 房间图标 part4.png
            if (this.partImageB != null) {
                g.setClip(4 + this.canvas.serverLogoRect[0], 25 + 39 * row + this.canvas.serverLogoRect[1], this.canvas.serverLogoRect[4], this.canvas.serverLogoRect[5]);
                g.drawImage(this.partImageB, 4 + this.canvas.serverLogoRect[0] - this.canvas.serverLogoRect[2], 25 + 39 * row + this.canvas.serverLogoRect[1], 20);
                if (this.rowCursor == row) {
                    g.setClip(4 + this.canvas.serverCursorRect[0], 25 + 39 * row + this.canvas.serverCursorRect[1], this.canvas.serverCursorRect[4], this.canvas.serverCursorRect[5]);
                    g.drawImage(this.partImageB, 4 + this.canvas.serverCursorRect[0] - this.canvas.serverCursorRect[2], 25 + 39 * row + this.canvas.serverCursorRect[1], 20);
                }
            }
            // 房间名
            g.setColor(0xFFF9F9);
            g.setClip(this.canvas.serverNameRect[0], this.canvas.serverNameRect[1] + 39 * row, this.canvas.serverNameRect[2], this.canvas.serverNameRect[3]);
            g.drawString(this.tableInfos[this.scrollOffset + row].roomName, this.canvas.serverNameRect[0], this.canvas.serverNameRect[1] + 39 * row, 20);
            // zi6.png
            if (this.lockImage != null) {
                // zi6.png is drawn whole on every row, whatever the room's state.
                g.setClip(4 + this.canvas.serverLabelRect[0], 25 + 39 * row + this.canvas.serverLabelRect[1], this.canvas.serverLabelRect[4], this.canvas.serverLabelRect[5]);
                g.drawImage(this.lockImage, 4 + this.canvas.serverLabelRect[0], 25 + 39 * row + this.canvas.serverLabelRect[1], 20);
            }
            if (this.numberImage != null) {
                PlatformCanvas.drawDigits(g, this.numberImage,
                        this.tableInfos[this.scrollOffset + row].roomId,
                        4 + this.canvas.numIcon1Rect[0],
                        25 + 39 * row + this.canvas.numIcon1Rect[1],
                        this.canvas.numIcon1Rect[4], this.canvas.numIcon1Rect[5], 1);
            }
            if (this.partImageB != null) {
                g.setClip(4 + this.canvas.serverMarkRects[0][0], 25 + 39 * row + this.canvas.serverMarkRects[0][1], this.canvas.serverMarkRects[0][4], this.canvas.serverMarkRects[0][5]);
                g.drawImage(this.partImageB, 4 + this.canvas.serverMarkRects[0][0] - this.canvas.serverMarkRects[0][2], 25 + 39 * row + this.canvas.serverMarkRects[0][1], 20);
            }
            if (this.scoreImage != null) {
                PlatformCanvas.drawDigits(g, this.scoreImage,
                        this.tableInfos[this.scrollOffset + row].playerCount,
                        4 + this.canvas.numIcon2Rect[0],
                        25 + 39 * row + this.canvas.numIcon2Rect[1],
                        this.canvas.numIcon2Rect[4], this.canvas.numIcon2Rect[5], 1);
            }
            row++;
        }
    }

    /**
     * Draws the table level: the header shows the room id stored in currentTableId. Up to
     * tablePageSize rows follow, each with bars, a table icon, a 1-based number, a player count, a
     * state label and a lock mark when locked, and the popup is drawn last. Row data comes from
     * tableStates at scrollOffset + row, so setTableEntries must run first.
     */
    private void paintTableList(Graphics g) {
        this.canvas.paintBackground(g);
        this.canvas.paintFrame(g);
        this.canvas.paintSoftKeys(g);

        // 绘制条纹背景
        paintSeatRows(g);

        // 当前房间编号 num1.png
        if (this.numberImage != null) {
            PlatformCanvas.drawDigits(g, this.numberImage,
                    currentTableId,
                    4 + this.numberBounds[0],
                    25 + this.numberBounds[1],
                    this.numberBounds[4], this.numberBounds[5], 9);
        }

        int row = 0;
        while (row < this.tablePageSize && row + this.scrollOffset < this.itemCount) {
            // 深色背景框
            for (int i = 0; i < this.canvas.darkBars.length; i++) {
                PlatformCanvas.drawRectBox(g, this.canvas.darkBars[i][0], this.canvas.darkBars[i][1], this.canvas.darkBars[i][2] + 39 * row, this.canvas.darkBars[i][3], this.canvas.darkBars[i][4], true);
            }
            // 选中行高亮
            if (this.rowCursor == row) {
                for (int i = 0; i < this.canvas.lightBars.length; i++) {
                    PlatformCanvas.drawRectBox(g, this.canvas.lightBars[i][0], this.canvas.lightBars[i][1], this.canvas.lightBars[i][2] + 39 * this.rowCursor, this.canvas.lightBars[i][3], this.canvas.lightBars[i][4], true);
                }
            }
            // 桌子图标 part4.png
            if (this.partImageB != null) {
                g.setClip(4 + this.selectBounds[0], 25 + 39 * row + this.selectBounds[1], this.selectBounds[4], this.selectBounds[5]);
                g.drawImage(this.partImageB, 4 + this.selectBounds[0] - this.selectBounds[2], 25 + 39 * row + this.selectBounds[1], 20);
            }
            // 桌子序号
            if (this.partImageB != null) {
                // Numbers are 1-based, so the third row of the page at offset 4 shows 7.
                PlatformCanvas.drawDigits(g, this.numberImage,
                        this.scrollOffset + row + 1,
                        4 + this.indexBounds[0],
                        25 + 39 * row + this.indexBounds[1],
                        this.indexBounds[4], this.indexBounds[5], 1);
            }
            if (this.partImageB != null) {
                g.setClip(4 + this.canvas.serverMarkRects[1][0], 25 + 39 * row + this.canvas.serverMarkRects[1][1], this.canvas.serverMarkRects[1][4], this.canvas.serverMarkRects[1][5]);
                g.drawImage(this.partImageB, 4 + this.canvas.serverMarkRects[1][0] - this.canvas.serverMarkRects[1][2], 25 + 39 * row + this.canvas.serverMarkRects[1][1], 20);
            }
            // 人数 num2.png：当前人数、分隔符(第10格)、座位总数
            if (this.scoreImage != null) {
                // Each slot is one num2.png cell, chosen by shifting the sheet left by width *
                // value, so only values 0 to 9 map to digit cells. Slot k sits at x + (width + 1)
                // * k, so 3 players at a 6-seat table show cells 3, 10 and 6.
                g.setClip(4 + this.canvas.numIcon2Rect[0], 25 + this.canvas.numIcon2Rect[1] + 39 * row, this.canvas.numIcon2Rect[4], this.canvas.numIcon2Rect[5]);
                g.drawImage(this.scoreImage, 4 + this.canvas.numIcon2Rect[0] - this.canvas.numIcon2Rect[4] * this.tableStates[row + this.scrollOffset].playerCount, 25 + this.canvas.numIcon2Rect[1] + 39 * row, 20);
                g.setClip(4 + this.canvas.numIcon2Rect[0] + (this.canvas.numIcon2Rect[4] + 1), 25 + this.canvas.numIcon2Rect[1] + 39 * row, this.canvas.numIcon2Rect[4], this.canvas.numIcon2Rect[5]);
                g.drawImage(this.scoreImage, 4 + this.canvas.numIcon2Rect[0] + (this.canvas.numIcon2Rect[4] + 1) - this.canvas.numIcon2Rect[4] * 10, 25 + this.canvas.numIcon2Rect[1] + 39 * row, 20);
                g.setClip(4 + this.canvas.numIcon2Rect[0] + (this.canvas.numIcon2Rect[4] + 1) * 2, 25 + this.canvas.numIcon2Rect[1] + 39 * row, this.canvas.numIcon2Rect[4], this.canvas.numIcon2Rect[5]);
                g.drawImage(this.scoreImage, 4 + this.canvas.numIcon2Rect[0] + (this.canvas.numIcon2Rect[4] + 1) * 2 - this.canvas.numIcon2Rect[4] * MNGMIDlet.MaxSeatNum, 25 + this.canvas.numIcon2Rect[1] + 39 * row, 20);
            }
            // 桌子状态 zi4.png
            if (this.stateImage != null) {
                // State 0 shows cells 3 to 5 of zi4.png (source x 42 + 14 * i), and any other
                // state shows cells 0 to 2. The + i in the image x cancels the 1-px gap between
                // slots.
                if (this.tableStates[row + this.scrollOffset].state == 0) {
                    for (int i = 0; i < 3; i++) {
                        g.setClip(4 + this.stateIconBounds[0] + (this.stateIconBounds[4] + 1) * i, 25 + this.stateIconBounds[1] + 39 * row, this.stateIconBounds[4], this.stateIconBounds[5]);
                        g.drawImage(this.stateImage, 4 + this.stateIconBounds[0] + i - this.stateIconBounds[4] * 3, 25 + this.stateIconBounds[1] + 39 * row, 20);
                    }
                } else {
                    for (int i = 0; i < 3; i++) {
                        g.setClip(4 + this.stateIconBounds[0] + (this.stateIconBounds[4] + 1) * i, 25 + this.stateIconBounds[1] + 39 * row, this.stateIconBounds[4], this.stateIconBounds[5]);
                        g.drawImage(this.stateImage, 4 + this.stateIconBounds[0] + i, 25 + this.stateIconBounds[1] + 39 * row, 20);
                    }
                }
            }
            // 密码锁 part3.png
            if (this.partImageA != null && this.tableStates[row + this.scrollOffset].locked) {
                g.setClip(4 + this.tableIconBounds[0], 25 + this.tableIconBounds[1] + 39 * row, this.tableIconBounds[4], this.tableIconBounds[5]);
                g.drawImage(this.partImageA, 4 + this.tableIconBounds[0] - this.tableIconBounds[2], 25 + this.tableIconBounds[1] - this.tableIconBounds[3] + 39 * row, 20);
            }
            // 选中框 part4.png
            if (this.partImageB != null && this.rowCursor == row) {
                // The focus frame comes from part4.png source x 0, at the same spot as the table
                // icon (source x 18), and is drawn after the icon so it lies over it.
                g.setClip(4 + this.focusBounds[0], 25 + 39 * this.rowCursor + this.focusBounds[1], this.focusBounds[4], this.focusBounds[5]);
                g.drawImage(this.partImageB, 4 + this.focusBounds[0] - this.focusBounds[2], 25 + 39 * this.rowCursor + this.focusBounds[1], 20);
                g.setClip(4 + this.focusBounds[0], 25 + 39 * row + this.focusBounds[1], this.focusBounds[4], this.focusBounds[5]);
                g.drawImage(this.partImageB, 4 + this.focusBounds[0] - this.focusBounds[2], 25 + 39 * row + this.focusBounds[1], 20);
            }
            row++;
        }
        if (this.canvas.popupShown) {
            this.canvas.paintPopupMenu(g);
        }
    }

    /**
     * Dispatches on viewMode like the key handlers; an unknown mode draws nothing.
     */
    public final void paint(Graphics g) {
        switch (this.viewMode) {
            case 0:
                paintRoomList(g);
                break;
            case 1:
                paintTableList(g);
                break;
            case 2:
                paintTable(g);
                break;
        }
    }

    /**
     * Drops only this view's sheets; the enter methods call loadImages again, and until then the
     * guarded draws skip the missing pieces.
     */
    public final void releaseImages() {
        this.partImageA = null;
        this.partImageB = null;
        this.numberImage = null;
        this.scoreImage = null;
        this.stateImage = null;
        this.seatSlotImage = null;
        this.lockImage = null;
        this.headImage = null;
        this.seatNumberImage = null;
        this.readyImage = null;
    }

    /**
     * Re-runs the current level's enter method, which reloads the sheets, resets canvas.cursor and
     * reinstalls the popup menu. rowCursor and scrollOffset are kept.
     */
    public final void updateView() {
        switch (this.viewMode) {
            case 0:
                enterLobby();
                break;
            case 1:
                enterRoomMenu();
                break;
            case 2:
                enterSeatMenu();
                break;
        }
    }

    private void handleLobbyKey(int keyCode) {
        // Up and down move one row and cross page edges, and left and right jump whole pages. With
        // 10 rooms, down on row 3 at offset 0 moves to offset 4, row 0, and up on row 0 at offset
        // 4 returns to offset 0, row 3.
        if (keyCode == Key.Codes.up) {
            if (this.rowCursor > 0) {
                this.rowCursor--;
                return;
            } else if (this.scrollOffset >= this.listPageSize) {
                this.scrollOffset -= this.listPageSize;
                this.rowCursor = this.listPageSize - 1;
                return;
            } else {
                return;
            }
        }
        if (keyCode == Key.Codes.down) {
            if (this.rowCursor < this.listPageSize - 1) {
                // Down stops at the last item, so on the final page of 10 rooms (offset 8)
                // rowCursor stops at 1.
                if (this.rowCursor + this.scrollOffset < this.itemCount - 1) {
                    this.rowCursor++;
                    return;
                }
                return;
            } else if (this.scrollOffset + this.listPageSize < this.itemCount) {
                this.rowCursor = 0;
                this.scrollOffset += this.listPageSize;
                return;
            } else {
                return;
            }
        }
        if (keyCode == Key.Codes.left) {
            if (this.scrollOffset >= this.listPageSize) {
                this.scrollOffset -= this.listPageSize;
                this.rowCursor = 0;
                return;
            }
            return;
        }
        if (keyCode == Key.Codes.right) {
            // Right wraps to the first page, so from offset 8 it goes to 0 because 12 is not below
            // 10; left does not wrap.
            this.scrollOffset = this.scrollOffset + this.listPageSize < this.itemCount ? this.scrollOffset + this.listPageSize : 0;
            this.rowCursor = 0;
            return;
        }
        if (keyCode == Key.Codes.fire || keyCode == Key.Codes.confirm) {
            // Saves the room id before the request, for paintTableList's header, and resets paging
            // so the table list starts at its first row.
            currentTableId = this.tableInfos[this.scrollOffset + this.rowCursor].roomId;
            this.canvas.roomChannel.requestJoinRoom(this.tableInfos[this.scrollOffset + this.rowCursor].roomId);
            this.rowCursor = 0;
            this.scrollOffset = 0;
            this.canvas.showLoading("进入房间中...");
            return;
        }
        if (keyCode == Key.Codes.back) {
            // BACK leaves the room browser for the main menu.
            this.canvas.showMainMenu();
        }
    }

    private void requestRoomRefresh() {
        this.canvas.roomChannel.requestRoomList(false);
    }

    public final void tick() {
        // Every 51st call re-requests the current level's data, which is the table list, the seat
        // list or the room list; the first refresh comes on the 51st call after construction.
        this.tickCounter = this.tickCounter < 50 ? this.tickCounter + 1 : 0;
        if (this.tickCounter == 0) {
            if (this.viewMode == 1) {
                refreshTables();
            } else if (this.viewMode == 2) {
                refreshSeats();
            } else if (this.viewMode == 0) {
                requestRoomRefresh();
            }
        }
    }

    private void tableListKeyPressed(int keyCode) {
        // As in the seat level, presses only steer the popup; everything else happens in
        // handleRoomListKey.
        if (this.canvas.popupShown) {
            this.canvas.movePopupCursor(keyCode);
        }
    }

    /**
     * Without the submenu, keys page through tables and MENU opens it. With it open, only FIRE,
     * MENU and BACK are handled here, and other keys reach it through tableListKeyPressed.
     */
    private void handleRoomListKey(int keyCode) {
        if (!this.canvas.popupShown) {
            if (keyCode == Key.Codes.up) {
                if (this.rowCursor > 0) {
                    this.rowCursor--;
                    return;
                } else if (this.scrollOffset >= this.tablePageSize) {
                    this.scrollOffset -= this.tablePageSize;
                    this.rowCursor = this.tablePageSize - 1;
                    return;
                } else {
                    return;
                }
            }
            if (keyCode == Key.Codes.down) {
                if (this.rowCursor < this.tablePageSize - 1) {
                    if (this.rowCursor + this.scrollOffset < this.itemCount - 1) {
                        this.rowCursor++;
                        return;
                    }
                    return;
                } else if (this.scrollOffset + this.listPageSize < this.itemCount) {
                    this.rowCursor = 0;
                    this.scrollOffset += this.tablePageSize;
                    return;
                } else {
                    return;
                }
            }
            if (keyCode == Key.Codes.left) {
                if (this.scrollOffset >= this.tablePageSize) {
                    this.scrollOffset -= this.tablePageSize;
                    this.rowCursor = 0;
                    return;
                }
                return;
            }
            if (keyCode == Key.Codes.right) {
                if (this.scrollOffset + this.tablePageSize < this.itemCount) {
                    this.scrollOffset += this.tablePageSize;
                    this.rowCursor = 0;
                    return;
                }
                return;
            }
            if (keyCode == Key.Codes.confirm) {
                this.canvas.popupShown = true;
                return;
            }
            if (keyCode == Key.Codes.fire) {
                // FIRE enters the highlighted table directly. selectedTable is 1-based, and
                // seatCursor restarts at seat 0 for the seat level.
                this.selectedTable = this.rowCursor + this.scrollOffset + 1;
                this.seatCursor = 0;
                System.out.println(String.valueOf(this.rowCursor + this.scrollOffset) + " table:" + this.tableStates[this.rowCursor + this.scrollOffset].locked);
                System.out.println("GameTable.State:" + this.tableStates[this.rowCursor + this.scrollOffset].state);
                // A table that is not in state 2 and is locked asks for its password through input
                // box 15 and sends no join here. Otherwise the join goes out now, with
                // MNGMIDlet.tablePassword for a state-2 table when MNGMIDlet.lockTable is set and
                // an empty password in all other cases. The loading screen follows every branch.
                if (this.tableStates[this.rowCursor + this.scrollOffset].state != 2) {
                    System.out.println("****************");
                    if (this.tableStates[this.rowCursor + this.scrollOffset].locked) {
                        this.passwordLocked = true;
                        this.canvas.showInputBox("桌子密码", 15);
                    } else {
                        this.passwordLocked = false;
                        this.canvas.roomChannel.requestJoinTable(this.rowCursor + this.scrollOffset, "");
                    }
                } else {
                    System.out.println("////////////////");
                    if (MNGMIDlet.lockTable) {
                        this.passwordLocked = true;
                        this.canvas.roomChannel.requestJoinTable(this.rowCursor + this.scrollOffset, MNGMIDlet.tablePassword);
                    } else {
                        this.passwordLocked = false;
                        this.canvas.roomChannel.requestJoinTable(this.rowCursor + this.scrollOffset, "");
                    }
                }
                this.canvas.showLoading("进入桌子中...");
            } else if (keyCode == Key.Codes.back) {
                // BACK to the room list sends sendPing rather than a room request, and resets
                // paging for the lobby.
                this.canvas.roomChannel.sendPing();
                this.scrollOffset = 0;
                this.rowCursor = 0;
                this.canvas.showLoading("返回房间列表中...");
            }
            return;
        }
        // Case 0 repeats FIRE's join logic, case 1 joins the table findAvailableTable picks with
        // no password, and cases 2 and 3 open input boxes 13 (find) and 14 (lock). Each case
        // resets popupCursor and closes the popup; any other cursor value does nothing.
        if (keyCode == Key.Codes.fire || keyCode == Key.Codes.confirm) {
            switch (this.canvas.popupCursor) {
                case 0:
                    this.selectedTable = this.rowCursor + this.scrollOffset + 1;
                    this.seatCursor = 0;

                    if (this.tableStates[this.rowCursor + this.scrollOffset].state != 2) {
                        if (this.tableStates[this.rowCursor + this.scrollOffset].locked) {
                            this.passwordLocked = true;
                            this.canvas.showInputBox("桌子密码", 15);
                        } else {
                            this.passwordLocked = false;
                            this.canvas.roomChannel.requestJoinTable(this.rowCursor + this.scrollOffset, "");
                        }
                    } else {
                        if (MNGMIDlet.lockTable) {
                            this.passwordLocked = true;
                            this.canvas.roomChannel.requestJoinTable(this.rowCursor + this.scrollOffset, MNGMIDlet.tablePassword);
                        } else {
                            this.passwordLocked = false;
                            this.canvas.roomChannel.requestJoinTable(this.rowCursor + this.scrollOffset, "");
                        }
                    }
                    this.canvas.popupCursor = 0;
                    this.canvas.popupShown = false;
                    this.canvas.showLoading("进入桌子中...");
                    break;
                case 1:
                    // selectedTable is set to the picked index + 1 so the seat level header
                    // matches; when no table qualifies, this joins table 0.
                    int tableIdx = findAvailableTable();
                    this.selectedTable = tableIdx + 1;
                    this.canvas.roomChannel.requestJoinTable(tableIdx, "");
                    this.canvas.popupCursor = 0;
                    this.canvas.popupShown = false;
                    this.canvas.showLoading("进入桌子中...");
                    break;
                case 2:
                    this.canvas.popupCursor = 0;
                    this.canvas.popupShown = false;
                    this.canvas.showInputBox("桌子查找", 13);
                    break;
                case 3:
                    this.canvas.popupCursor = 0;
                    this.canvas.popupShown = false;
                    this.canvas.showInputBox("桌子上琐", 14);
                    break;
            }
        } else if (keyCode == Key.Codes.back) {
            // BACK here only closes the popup.
            this.canvas.popupShown = false;
        }
    }

    private void refreshTables() {
        this.canvas.roomChannel.requestTableList();
    }

    private void refreshSeats() {
        this.canvas.roomChannel.requestSeatList();
    }

    public final void enterLobby() {
        // Each enter method releases the canvas's images, starts a transition and sets
        // canvas.screen to 19, the value the seat level stores as previousScreen before the reply
        // form. It then sets viewMode and the title, reloads this view's sheets and resets
        // canvas.cursor. The lobby installs no popup menu.
        this.canvas.releaseImages();
        this.canvas.startTransition();
        this.canvas.screen = 19;
        this.viewMode = 0;
        this.canvas.titleIndex = 6;
        this.canvas.setList(this.canvas.helpMenu);
        loadImages();
        // The soft-key arguments are passed in the other order when the back key is the left soft
        // key.
        if (Key.Codes.back == Key.Codes.leftSoft) {
            this.canvas.setSoftKeys(1, 0);
        } else {
            this.canvas.setSoftKeys(0, 1);
        }
        this.canvas.cursor = 0;
    }

    public final void enterSeatMenu() {
        // Sets up the seat level: title 9, soft keys 1 and 2, and menuItems as the popup.
        this.canvas.releaseImages();
        this.canvas.startTransition();
        this.canvas.screen = 19;
        this.viewMode = 2;
        this.canvas.titleIndex = 9;
        this.canvas.setList(this.canvas.helpMenu);
        loadImages();
        if (Key.Codes.back == Key.Codes.leftSoft) {
            this.canvas.setSoftKeys(1, 2);
        } else {
            this.canvas.setSoftKeys(2, 1);
        }
        this.canvas.setPopupMenu(this.menuItems);
        this.canvas.cursor = 0;
    }

    public final void enterRoomMenu() {
        // Sets up the table level, the same as the seat level except that roomMenu is the popup.
        this.canvas.releaseImages();
        this.canvas.startTransition();
        this.canvas.screen = 19;
        this.viewMode = 1;
        this.canvas.titleIndex = 9;
        this.canvas.setList(this.canvas.helpMenu);
        loadImages();
        if (Key.Codes.back == Key.Codes.leftSoft) {
            this.canvas.setSoftKeys(1, 2);
        } else {
            this.canvas.setSoftKeys(2, 1);
        }
        this.canvas.setPopupMenu(this.roomMenu);
        this.canvas.cursor = 0;
    }
}

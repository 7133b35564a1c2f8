/*
 * Holds the shared static state of one battle: the selected map's tiles, a grid of unit keys by
 * cell, the unit table keyed by those keys, per-side sight count grids, and the balance tables
 * read from a byte array. The calls run in order. initGame creates the unit table and allocates
 * the tables, and loadGameData fills them. Once selectedSide and selectedIndex name a map,
 * initMapState copies it and finds both HQs. setupBoard then creates every unit and seeds both
 * grids, and markReachable later rebuilds one side's grid. reset drops per-battle data and
 * releases units, and release also drops the table and all player records.
 */
package jalrator;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * BattleState —— 对战数据中心类。
 * <p>
 * 持有对战所需的全部静态数据：地图格子、单位集合（{@link #unitsByName}）、
 * 双方范围计数网格（{@link #whiteMoveMap} / {@link #blackMoveMap}）、
 * 双方队伍以及界面文本（{@link #messages}）。
 */
public final class BattleState {

    // ---------- 控制标志 ----------
    public static boolean whiteTurn = true;
    /** Set when this client only watches: as a spectator, or replaying a saved battle. */
    public static boolean paused;
    public static boolean myTurn;
    /** Set once the sound question has been answered, so it is not asked again. */
    public static boolean loaded = false;

    // ---------- 调试 ----------
    /** 调试日志开关。 */
    public static boolean debugEnabled = false;

    // ---------- 光标 / 阶段 ----------
    /** 1 once the host has sent its army (准备战斗), else 0. */
    public static int actionCount;
    /** 当前地图所在的分组下标。 */
    public static int selectedSide;
    /** 当前地图在分组内的下标。 */
    public static int selectedIndex;
    /** 1 once the guest has sent its army (准备战斗), else 0. */
    public static int actionIndex;
    /**
     * Both fuel counts are set to 4 at the end of setupBoard.
     */
    public static int whiteFuel;
    public static int blackFuel;
    /**
     * Both factory counts are set to 0 at the end of setupBoard.
     */
    public static int whiteFactories;
    public static int blackFactories;
    public static int viewSide;
    public static int ammoFee;
    public static boolean soundOn = true;
    public static String bornPoint;

    // ---------- 单位 / 战斗 ----------
    /** 以单位键名为键的 {@link Unit} 表。 */
    public static Hashtable unitsByName;

    // ---------- 队伍 ----------
    public static GameRecord whiteTeam;
    public static GameRecord blackTeam;
    public static GameRecord myPlayer;
    /** The host's record (房主). */
    public static GameRecord otherTeam;
    /** The guest's record (房客). */
    public static GameRecord lastTeam;
    public static GameRecord opponent;

    // ---------- 地图 ----------
    public static String[][] boardUnitIds;
    /**
     * Row-by-row copy of the selected map's cells made by initMapState, so the map data in MapData
     * is not written through this array.
     */
    public static byte[][] mapTiles;
    /**
     * Allocated all false by initMapState; nothing shown here sets a cell.
     */
    public static boolean[][] craters;
    public static int mapColumns;
    public static int mapRows;
    /** For each cell, how many of white's units see it (within sightRange); 0 is fog. */
    public static byte[][] whiteMoveMap;
    /**
     * Black's counterpart of whiteMoveMap, filled by markRange with side 1.
     */
    public static byte[][] blackMoveMap;
    /**
     * Unit keys in creation order, by type index 0 to 8 and then by number within the type;
     * unit.extraValue of a white unit is its index here.
     */
    public static String[] whiteUnitIds;
    public static String[] blackUnitIds;
    /** White's HQ (tile level 8); enemyHqX/Y is black's (level 9). */
    public static int ownHqX;
    public static int ownHqY;
    public static int enemyHqX;
    public static int enemyHqY;

    // ---------- 地图图片 ----------
    public static Image mapImage;

    // ---------- 文本资源 ----------
    /** 游戏所有用户提示和消息字符串。 */
    public static String[] messages = {
        /*0*/  "游 戏 录 像",
        /*1*/  "载入",
        /*2*/  "删除",
        /*3*/  "退出",
        /*4*/  "再来一局吧!",
        /*5*/  "走快点啊!",
        /*6*/  "哈哈,你输定了!",
        /*7*/  "没空打啦,和局吧!",
        /*8*/  "嘘,我在想...",
        /*9*/  "加我为好友!",
        /*10*/ "去会战室聊!",
        /*11*/ "聊天",
        /*12*/ "秒",
        /*13*/ "《赤色战略》是国内第一款实现了网络功能的回合制策略竞技游戏，本游戏拥有完善的兵种平衡性与强大的在线对抗竞技系统，加入了战场迷雾效果，改进了策略游戏回合规则。玩家选择对战地图后进入对战，对战胜利条件：对战胜利条件：占领敌方总部或者歼灭敌方所有部队。",
        /*14*/ "开发厂商：示例工作室$运营厂商：示例发行$网站:WWW.PUBLISHER.EXAMPLE$美工:张三$程序:李四,王五$策划:赵六。",
        /*15*/ "上下左右键/数字2468:控制选择$导航OK键/左软键:确定选择$左软键：查看我方部队数据统计界面$右软键:退出游戏$* 键:购买弹药$1键：选定框自动定位到我方部队$3键:显示小地图$7键:加为好友$9键:观战时可以切换对战双方的视角$#键:快捷聊天$0键:查看新信息$*键:快速购买弹药。",
        /*16*/ "正在获取玩家资料",
        /*17*/ "正在获取其他玩家资料",
        /*18*/ "正在获取平衡性数据",
        /*19*/ "正在检测更新",
        /*20*/ "正在下载更新",
        /*21*/ "正在读取地图数据",
        /*22*/ "正在读取图片资源",
        /*23*/ "确认退出游戏吗？",
        /*24*/ "我说:",
        /*25*/ "聊天记录:",
        /*26*/ "当前回合剩余时间为:",
        /*27*/ "确认",
        /*28*/ "返回",
        /*29*/ "发送",
        /*30*/ "同意",
        /*31*/ "拒绝",
        /*32*/ "是",
        /*33*/ "否",
        /*34*/ "保存",
        /*35*/ "放弃",
        /*36*/ "是否加",
        /*37*/ "为好友",
        /*38*/ "至少要有一个兵才能开始比赛",
        /*39*/ "正在向服务器请求购买弹药,请稍候",
        /*40*/ "调配",
        /*41*/ "弹药成功",
        /*42*/ "弹药失败",
        /*43*/ "胜利!$",
        /*44*/ "缴获弹药:$",
        /*45*/ "损失弹药:$",
        /*46*/ "你正在观看的是:",
        /*47*/ "服务器逻辑异常,具体原因是:$",
        /*48*/ "本次对战我方先行动",
        /*49*/ "本次对战对方先行动",
        /*50*/ "双方对战1回合以上,胜负结果才算有效!$胜利条件：占领敌方总部或者歼灭敌军$",
        /*51*/ "配给弹药量:",
        /*52*/ "对战1回合以下不记录对战结果!$胜利条件：占领敌方总部或者歼灭敌军$我方弹药量:",
        /*53*/ "$对方弹药量:",
        /*54*/ "请求和局$",
        /*55*/ "对方发送求和请求，请问你是否同意",
        /*56*/ "求和",
        /*57*/ "同意和局",
        /*58*/ "和局",
        /*59*/ "对方",
        /*60*/ "是否额外调配",
        /*61*/ "个弹药上战场",
        /*62*/ "按数字键发送",
        /*63*/ "每回合只能发送快速聊天信息一次",
        /*64*/ "保存游戏录像",
        /*65*/ "存储空间已满",
        /*66*/ "已存在，要覆盖吗？",
        /*67*/ "覆盖",
        /*68*/ "保存为：",
        /*69*/ "正在读取图片资源",
        /*70*/ "正在创建地图",
        /*71*/ "创建地图成功",
        /*72*/ "轻步兵",
        /*73*/ "重步兵",
        /*74*/ "侦察车",
        /*75*/ "轻坦克",
        /*76*/ "重坦克",
        /*77*/ "自走炮",
        /*78*/ "火箭炮",
        /*79*/ "榴弹炮",
        /*80*/ "运输车",
        /*81*/ "轻步兵对重步兵有附加的伤害值,但对装甲部队伤害低，视野良好，机动性强",
        /*82*/ "穿甲迫击炮对的轻型装甲车有附加伤害值,但机动性与视野效差",
        /*83*/ "侦察车对步兵有附加的伤害,对坦克部队的伤害值低,视野优越,机动性强",
        /*84*/ "轻型坦克有良好的视野、机动性与攻击力,水陆两用用",
        /*85*/ "拥有最强防御力,对任何兵种都有很高的伤害值,可是机动性与视野效差",
        /*86*/ "中距离攻击部队，对任何兵种都有很高的伤害值，防御力很低",
        /*87*/ "攻击距离最远的部队,对重型坦克有额外的伤害值，不能移动后马上攻击",
        /*88*/ "远距离攻击部队,没有近战能力,移动后不能马上攻击,拥有群体杀伤能力",
        /*89*/ "没有任何的攻击力，可以运输步兵和帮其它部队补给弹药，防御力与机动性一般",
        /*90*/ "是否结束回合？",
        /*91*/ "是否要投降？",
        /*92*/ "已经是你的好友",
        /*93*/ "你已经发送了求和信息，请等待对方的答复",
        /*94*/ "秒后默认发送",
        /*95*/ "秒后默认关闭对话框",
        /*96*/ "本次消耗的弹药为"
    };

    // ---------- 重置 / 清理 ----------

    /**
     * 重置可变对战状态。
     */
    public static void reset() {
        // -1 means no map is chosen; initMapState indexes MapData.objects with these, so both must
        // be set again before it runs.
        selectedIndex = -1;
        selectedSide = -1;
        mapTiles = null;
        actionCount = 0;
        actionIndex = 0;
        whiteMoveMap = null;
        blackMoveMap = null;
        whiteUnitIds = null;
        blackUnitIds = null;
        whiteTeam = null;
        blackTeam = null;
        boardUnitIds = null;
        // Each unit is released before the table is cleared, while it can still be reached; the
        // table object itself is kept for the next battle, and only release nulls it.
        if (unitsByName != null) {
            if (!unitsByName.isEmpty()) {
                for (Enumeration enumeration = unitsByName.elements();
                     enumeration != null && enumeration.hasMoreElements(); ) {
                    ((Unit) enumeration.nextElement()).release();
                }
            }
            unitsByName.clear();
        }
        mapImage = null;
        // The tip is chosen only when not paused. It is 0 when myPlayer and otherTeam are the
        // same object, 1 otherwise.
        if (!paused) {
            PrepareScreen.tipIndex = (myPlayer == otherTeam) ? 0 : 1;
        }
    }

    /**
     * Zeroes white's grid for side 0 and black's for any other value; the inner bound uses row 0,
     * which is fine because setupBoard allocates both grids as mapRows by mapColumns. Before
     * setupBoard the grids are null and this throws NullPointerException.
     */
    private static void clearMoveMap(int side) {
        if (side == 0) {
            for (int y = 0; y < whiteMoveMap.length; y++) {
                for (int x = 0; x < whiteMoveMap[0].length; x++) {
                    whiteMoveMap[y][x] = 0;
                }
            }
        } else {
            for (int y = 0; y < blackMoveMap.length; y++) {
                for (int x = 0; x < blackMoveMap[0].length; x++) {
                    blackMoveMap[y][x] = 0;
                }
            }
        }
    }

    /**
     * Needs initGame (for unitsByName) and initMapState (for boardUnitIds, map size and HQ
     * positions) to have run, and needs whiteTeam and blackTeam set. Builds white's units and then
     * black's, and records each unit's key on its cell, in the key list and in the table.
     */
    public static void setupBoard(BattleScreen battleScreen, String bornPoint) {
        // bornPoint 中每个单位的出生点形如：键名、一个分隔符、x、","、y、"-"
        if (debugEnabled) {
            System.out.println("bornPoint:" + bornPoint);
            System.out.println("whitePlayerTeam:" + whiteTeam.formation);
            System.out.println("blackPlayerTeam:" + blackTeam.formation);
        }
        // One vector collects white's keys, is emptied, then collects black's.
        Vector unitRow = new Vector();
        // New grids start every count at zero before any unit's sight is added.
        whiteMoveMap = new byte[mapRows][mapColumns];
        blackMoveMap = new byte[mapRows][mapColumns];

        int gy;
        Unit unit;
        int typeIdx;

        // Each team formation holds one digit per unit type in its first 9 characters, so a type can
        // field 0 to 9 units; a non-digit throws NumberFormatException.
        for (typeIdx = 0; typeIdx < 9; typeIdx++) {
            gy = Integer.parseInt(whiteTeam.formation.substring(typeIdx, typeIdx + 1));
            if (debugEnabled) {
                System.out.println("length_" + typeIdx + ":" + gy);
            }
            for (int k = 0; k < gy; k++) {
                // Numbering restarts at 0 for each type. Since a type holds at most 9 units, k
                // runs 0 to 8, so no key is a prefix of another and indexOf finds the right entry.
                unit = new Unit(battleScreen, typeIdx, "白_" + Unit.unitTypeNames[typeIdx] + "_" + k);
                // White faces 1 when its HQ lies left of black's (smaller x), otherwise 0; black
                // gets the opposite at its own creation.
                unit.direction = ownHqX < enemyHqX ? 1 : 0;
                // The key must occur in bornPoint. The +1 skips the one separator after the key.
                // For a key K with bornPoint holding "K:3,5-", startIdx points at '3', the comma
                // follows it, and cellX is 3.
                int startIdx = bornPoint.indexOf(unit.key) + unit.key.length() + 1;
                int comma = bornPoint.indexOf(",", startIdx);
                if (debugEnabled) {
                    System.out.println(unit.key + "_x:" + bornPoint.substring(startIdx, comma));
                }
                int cellX = Integer.parseInt(bornPoint.substring(startIdx, comma));
                // Searching from comma finds that same comma, so +1 lands on the first digit of y;
                // in the example, the text up to '-' is "5" and cellY is 5.
                startIdx = bornPoint.indexOf(",", comma) + 1;
                int dash = bornPoint.indexOf("-", startIdx);
                if (debugEnabled) {
                    System.out.println(unit.key + "_y:" + bornPoint.substring(startIdx, dash));
                }
                int cellY = Integer.parseInt(bornPoint.substring(startIdx, dash));

                unit.setCell(cellX, cellY);
                boardUnitIds[cellY][cellX] = "白_" + Unit.unitTypeNames[typeIdx] + "_" + k;
                // extraValue is the unit's index in whiteUnitIds, because units are appended in the
                // same type-then-number order.
                unit.extraValue = unitRow.size();
                // Adds this unit's sight diamond to white's grid, so cells seen by several units
                // hold larger counts.
                markRange(0, cellX, cellY, unit.sightRange, true);
                unitRow.addElement(boardUnitIds[cellY][cellX]);
                unitsByName.put(boardUnitIds[cellY][cellX], unit);
            }
        }

        // Copies the collected keys into a fixed array, in creation order.
        whiteUnitIds = new String[unitRow.size()];
        for (typeIdx = 0; typeIdx < whiteUnitIds.length; typeIdx++) {
            whiteUnitIds[typeIdx] = (String) unitRow.elementAt(typeIdx);
        }
        // Emptied here so black's keys do not follow white's in blackUnitIds.
        unitRow.removeAllElements();

        for (typeIdx = 0; typeIdx < 9; typeIdx++) {
            gy = Integer.parseInt(blackTeam.formation.substring(typeIdx, typeIdx + 1));
            if (debugEnabled) {
                System.out.println("length_" + typeIdx + ":" + gy);
            }
            for (int n = 0; n < gy; n++) {
                unit = new Unit(battleScreen, typeIdx, "黑_" + Unit.unitTypeNames[typeIdx] + "_" + n);
                // Black faces the other way from white, as the HQ comparison is the same.
                unit.direction = ownHqX < enemyHqX ? 0 : 1;
                int startIdx = bornPoint.indexOf(unit.key) + unit.key.length() + 1;
                int comma = bornPoint.indexOf(",", startIdx);
                if (debugEnabled) {
                    System.out.println(unit.key + "_x:" + bornPoint.substring(startIdx, comma));
                }
                int cellX = Integer.parseInt(bornPoint.substring(startIdx, comma));
                startIdx = bornPoint.indexOf(",", comma) + 1;
                int dash = bornPoint.indexOf("-", startIdx);
                if (debugEnabled) {
                    System.out.println(unit.key + "_y:" + bornPoint.substring(startIdx, dash));
                }
                int cellY = Integer.parseInt(bornPoint.substring(startIdx, dash));

                unit.setCell(cellX, cellY);
                boardUnitIds[cellY][cellX] = "黑_" + Unit.unitTypeNames[typeIdx] + "_" + n;
                // Black's sight goes into blackMoveMap; unlike the white pass, no extraValue is
                // set here.
                markRange(1, cellX, cellY, unit.sightRange, true);
                unitRow.addElement(boardUnitIds[cellY][cellX]);
                unitsByName.put(boardUnitIds[cellY][cellX], unit);
            }
        }

        blackUnitIds = new String[unitRow.size()];
        for (typeIdx = 0; typeIdx < blackUnitIds.length; typeIdx++) {
            blackUnitIds[typeIdx] = (String) unitRow.elementAt(typeIdx);
        }

        // Setup ends on white's turn, with no factories and 4 fuel for each side.
        whiteTurn = true;
        whiteFuel = blackFuel = 4;
        whiteFactories = blackFactories = 0;
        unitRow.removeAllElements();
    }

    /** 将所有集合设为 null 并预备重新初始化。 */
    public static void release() {
        // reset runs first, so units are released while unitsByName still exists, and its tip
        // choice reads paused, myPlayer and otherTeam before they are nulled below.
        reset();
        unitsByName = null;
        myPlayer = null;
        lastTeam = null;
        otherTeam = null;
        opponent = null;
        mapTiles = null;
        whiteTeam = null;
        blackTeam = null;
    }

    // ---------- 初始化 / 解析 ----------

    /** 创建单位表，按需分配各数据表，并重置选择状态。 */
    public static void initGame() {
        // A new empty table on each call, so units from an earlier battle are not kept here.
        unitsByName = new Hashtable();
        // Each table is allocated only when null, so balance data loaded earlier survives a new
        // game. The shapes fix how many bytes loadGameData reads: 8 by 2 for tile levels, 9 by 10
        // for unit stats and 9 by 9 for the counter table, one row per unit type in the last two.
        if (MapData.objects == null) {
            MapData.objects = new MapData[2][];
        }
        if (Unit.counterTable == null) {
            Unit.counterTable = new byte[9][9];
        }
        if (Unit.statsTable == null) {
            Unit.statsTable = new byte[9][10];
        }
        if (MapData.tileLevels == null) {
            MapData.tileLevels = new byte[8][2];
        }
        // Same "no map chosen" state as reset; paused is cleared so a new battle starts as a
        // player, not a watcher.
        selectedIndex = -1;
        selectedSide = -1;
        actionCount = 0;
        actionIndex = 0;
        paused = false;
    }

    /**
     * 解析平衡性数据：各项恢复值、地形属性表、兵种属性表与兵种克制表。
     */
    public static void loadGameData(byte[] data) {
        // With null input the tables keep whatever they held. Otherwise the bytes are read in
        // order: five single values, then 16 tile-level bytes, 90 stat bytes and 81 counter bytes,
        // 192 in all. A shorter array throws ArrayIndexOutOfBoundsException, and initGame must run
        // first so the tables are not null.
        if (data == null) {
            return;
        }
        int offset = 0;

        // offset++ reads the current byte and then advances, so each value takes the next byte in
        // turn.
        MapData.ammoPerCoin = data[offset++];
        if (debugEnabled) {
            System.out.println("moneyExchangeRate:" + MapData.ammoPerCoin);
        }
        MapData.cityRepair = data[offset++];
        if (debugEnabled) {
            System.out.println("cityRecover:" + MapData.cityRepair);
        }
        MapData.hqRepair = data[offset++];
        if (debugEnabled) {
            System.out.println("centerRecover:" + MapData.hqRepair);
        }
        MapData.factoryIncome = data[offset++];
        if (debugEnabled) {
            System.out.println("factoryRecover:" + MapData.factoryIncome);
        }
        MapData.turnIncome = data[offset++];
        if (debugEnabled) {
            System.out.println("gasRecover:" + MapData.turnIncome);
        }

        if (debugEnabled) {
            System.out.println("mapAttributes:");
        }
        // Fills row by row: row 0's columns first, then row 1, and so on; the same order holds for
        // the two unit tables.
        for (int y = 0; y < MapData.tileLevels.length; y++) {
            for (int x = 0; x < MapData.tileLevels[0].length; x++) {
                MapData.tileLevels[y][x] = data[offset++];
                if (debugEnabled) {
                    System.out.print(MapData.tileLevels[y][x] + "｜");
                }
            }
            if (debugEnabled) {
                System.out.println("");
            }
        }

        if (debugEnabled) {
            System.out.println("unitAttributes:");
        }
        for (int y = 0; y < Unit.statsTable.length; y++) {
            for (int x = 0; x < Unit.statsTable[0].length; x++) {
                Unit.statsTable[y][x] = data[offset++];
                if (debugEnabled) {
                    System.out.print(Unit.statsTable[y][x] + "｜");
                }
            }
            if (debugEnabled) {
                System.out.println("");
            }
        }

        if (debugEnabled) {
            System.out.println("unitRT:");
        }
        for (int y = 0; y < Unit.counterTable.length; y++) {
            for (int x = 0; x < Unit.counterTable[0].length; x++) {
                Unit.counterTable[y][x] = data[offset++];
                if (debugEnabled) {
                    System.out.print(Unit.counterTable[y][x] + "｜");
                }
            }
            if (debugEnabled) {
                System.out.println("");
            }
        }
    }

    /**
     * 将网格中 (x, y) 处的计数加一或减一。
     */
    private static void addToCell(byte[][] grid, int x, int y, boolean increase) {
        // The sum is cast back to byte, so a count above 127 wraps to -128, and decrementing 0
        // gives -1.
        grid[y][x] = (byte) (increase ? grid[y][x] + 1 : grid[y][x] - 1);
    }

    /**
     * selectedSide and selectedIndex must name an existing map, since reset and initGame leave
     * them at -1.
     */
    public static void initMapState() {
        mapColumns = MapData.objects[selectedSide][selectedIndex].width;
        mapRows = MapData.objects[selectedSide][selectedIndex].height;
        mapTiles = new byte[mapRows][mapColumns];
        for (int y = 0; y < mapRows; y++) {
            // Copies each row, so later changes to mapTiles leave the stored map unchanged.
            System.arraycopy(MapData.objects[selectedSide][selectedIndex].cells[y], 0, mapTiles[y], 0, mapColumns);
        }
        // Both grids are new for each map, so no unit key or crater carries over.
        boardUnitIds = new String[mapRows][mapColumns];
        craters = new boolean[mapRows][mapColumns];
        for (int y = 0; y < mapRows; y++) {
            for (int x = 0; x < mapColumns; x++) {
                int tile = mapTiles[y][x];
                // Each raw tile is turned into a level for the selected group; level 8 marks
                // white's HQ and 9 black's. If several cells match, the last in row-major order
                // wins; if none does, the old coordinates stay.
                tile = MapData.findTileLevel(selectedSide, tile);
                if (tile == 8) { ownHqX = x; ownHqY = y; }
                else if (tile == 9) { enemyHqX = x; enemyHqY = y; }
            }
        }
    }

    // ---------- 移动范围 ----------

    private static void markRange(int side, int cx, int cy, int price, boolean mark) {
        // Side 0 uses white's grid and any other side uses black's. mark true adds 1 to each
        // covered cell and false takes 1 away, so calls with the same arguments undo each other.
        byte[][] grid = side == 0 ? whiteMoveMap : blackMoveMap;

        // 先计入中心格
        addToCell(grid, cx, cy, mark);

        // 再逐层计入曼哈顿距离 1..price 的菱形环上、位于地图内的格子
        for (int range = 1; range <= price; range++) {
            // For each ring distance, the four tests cover the four quadrants in rotation, with k
            // starting at 1 so the points on the axes are not counted twice; each ring has 4 *
            // range cells. With range 1 they are (cx+1,cy), (cx,cy-1), (cx-1,cy) and (cx,cy+1).
            // With range 2, k=1 adds the four diagonals and k=2 adds (cx+2,cy), (cx,cy-2),
            // (cx-2,cy) and (cx,cy+2). Cells off the map are skipped, not clipped to the edge.
            for (int k = 1; k <= range; k++) {
                if (cx + k >= 0 && cx + k < mapColumns && cy + (range - k) >= 0 && cy + (range - k) < mapRows) {
                    addToCell(grid, cx + k, cy + (range - k), mark);
                }
                if (cx + (range - k) >= 0 && cx + (range - k) < mapColumns && cy - k >= 0 && cy - k < mapRows) {
                    addToCell(grid, cx + (range - k), cy - k, mark);
                }
                if (cx - k >= 0 && cx - k < mapColumns && cy - (range - k) >= 0 && cy - (range - k) < mapRows) {
                    addToCell(grid, cx - k, cy - (range - k), mark);
                }
                if (cx - (range - k) >= 0 && cx - (range - k) < mapColumns && cy + k >= 0 && cy + k < mapRows) {
                    addToCell(grid, cx - (range - k), cy + k, mark);
                }
            }
        }
    }

    /** 对双方全部单位调用 {@link Unit#reset()}。 */
    public static void refreshUnits() {
        // Calls resetTurn on every unit of both sides. Each listed key must still be in
        // unitsByName; a missing key gives null and a NullPointerException.
        for (int i = 0; i < whiteUnitIds.length; i++) {
            ((Unit) unitsByName.get(whiteUnitIds[i])).resetTurn();
        }
        for (int i = 0; i < blackUnitIds.length; i++) {
            ((Unit) unitsByName.get(blackUnitIds[i])).resetTurn();
        }
    }

    /** 清空并按该方的单位重建 {@code side} 的范围网格。 */
    public static void markReachable(int side) {
        // Counts are cleared and rebuilt from the current positions, so cells a moved or lost unit
        // used to see are not left counted.
        String[] ids = side == 0 ? whiteUnitIds : blackUnitIds;
        Unit unit;
        clearMoveMap(side);
        for (int i = 0; i < ids.length; i++) {
            unit = (Unit) unitsByName.get(ids[i]);
            // 跳过 dead 或 paused 的单位
            if (!unit.dead && !unit.paused) {
                // Uses each unit's current cell and its sightRange as the diamond radius.
                markRange(side, unit.getCellX(), unit.getCellY(), unit.sightRange, true);
            }
        }
    }
}

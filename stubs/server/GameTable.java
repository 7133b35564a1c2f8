// A plain stand-in for the game's server, which cannot be had: one game table with a host (房主, white),
// a guest (房客, black) and spectators (观战者). Prepare phase: player records, map choice, ammo,
// readiness, battle start with born points. Battle: relay of every action to the others, results.
package server;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import server.Lobby.Account;
import server.Lobby.Session;

final class GameTable {
    static final String[] UNIT_NAMES = {"轻步兵", "重步兵", "侦查车", "轻坦克", "重坦克", "自走炮", "火箭炮", "榴弹炮", "运兵车"};
    /** The client's MapData.levelTable: a cell's level is the first index whose bound it does not exceed. */
    static final int[][] LEVELS = {{5, 19, 21, 28, 29, 47, 48, 49, 50, 51, 60, 61, 62, 63},
        {1, 12, 14, 21, 22, 36, 37, 38, 39, 40, 60, 61, 62, 63}};
    static final int FEE = 10; // 运费, paid on top of each ammo supply during a battle
    private static final String[] ROLES = {"", "房主", "房客", "观战者"};
    private static final Set<String> ACTIONS = new HashSet<>(Arrays.asList("待命", "移动+待命", "攻击", "攻击+反击",
            "移动+攻击", "移动+攻击+反击", "占领", "移动+占领", "移动+装载", "卸载", "移动+卸载", "补给", "移动+补给", "回合切换"));

    final int room, no;
    final Session[] seats;
    final List<Session> watchers = new ArrayList<>();
    final List<Session> present = new ArrayList<>(); // room mode: everyone at the table, seated or not
    String password = "";
    Session host, guest;
    boolean battle;
    private int mapType = -1, mapIndex = -1, switches;
    private String drawRequester;
    private byte[] startMsg;
    private final List<byte[]> log = new ArrayList<>(); // this battle's relayed messages, for late spectators

    GameTable(int room, int no, int seatCount) {
        this.room = room;
        this.no = no;
        this.seats = new Session[seatCount];
    }

    int players() {
        return (host != null ? 1 : 0) + (guest != null ? 1 : 0);
    }

    boolean isEmpty() {
        return players() == 0 && watchers.isEmpty() && present.isEmpty();
    }

    /** Seats s as host, else guest (seat -1 = any free seat), or as a spectator. */
    boolean join(Session s, int seat, boolean watch) {
        if (watch) {
            if (room >= 0 && watchers.size() >= Lobby.MAX_WATCHERS) {
                return false;
            }
            watchers.add(s);
            s.role = Lobby.WATCH;
            s.catchup = battle;
        } else {
            if (battle || players() == 2) {
                return false;
            }
            for (int k = 0; seat < 0 && k < seats.length; k++) {
                seat = seats[k] == null ? k : -1;
            }
            if (seat < 0 || seat >= seats.length || seats[seat] != null) {
                return false;
            }
            seats[seat] = s;
            s.seat = seat;
            s.role = host == null ? Lobby.HOST : Lobby.GUEST;
            if (host == null) {
                host = s;
            } else {
                guest = s;
            }
            s.formation = mapType >= 0 ? defaultFormation() : null;
            if (mapType >= 0) { // as the client does on a map choice: field ammo back to stock
                s.acc.ammo += s.acc.field;
                s.acc.field = 0;
            }
        }
        s.table = this;
        s.ready = false;
        System.out.println(s.nick() + " joins table " + room + "/" + no + " as " + ROLES[s.role]);
        return true;
    }

    /** After the seat reply: own record first (it becomes the client's own player), then the rest. */
    void welcome(Session s) {
        s.send(record(s));
        if (mapType >= 0) {
            s.send(mapChoice()); // before the other records, so it does not reset their formations
        }
        for (Session p : new Session[] {host, guest}) {
            if (p != null && p != s) {
                s.send(record(p));
                if (p.ready && !battle) {
                    s.send(readyMsg(p));
                }
            }
        }
        if (s.role != Lobby.WATCH) {
            sendOthers(s, record(s));
        }
    }

    /** Leaving (73/78) or a drop past the grace: the battle is lost, the others see 玩家退出. */
    void leave(Session s) {
        if (s.role == Lobby.WATCH) {
            watchers.remove(s);
            reset(s);
            return;
        }
        if (s != host && s != guest) {
            return;
        }
        Session other = s == host ? guest : host;
        boolean ended = battle && other != null;
        if (ended) {
            finish(other, s, "对方已离开，你获得了胜利", null);
        } else if (battle) {
            endBattle();
        }
        if (s.seat >= 0) {
            seats[s.seat] = null;
        }
        boolean promoted = s == host && guest != null;
        if (s == host) { // the guest becomes the host and picks a new map
            host = guest;
            guest = null;
            mapType = mapIndex = -1;
            if (host != null) {
                host.role = Lobby.HOST;
                host.ready = false;
            }
        } else {
            guest = null;
        }
        System.out.println(s.nick() + " leaves table " + room + "/" + no);
        reset(s);
        sendAll(Wire.game("玩家退出", "玩家名字", s.nick()));
        if (promoted || ended) {
            sendRecords();
        }
    }

    private void reset(Session s) {
        s.role = 0;
        s.seat = -1;
        s.ready = false;
        s.catchup = false;
        s.formation = null;
        if (room < 0) {
            s.table = null;
        }
    }

    /** A game message (61) from s, already split into keys and values; raw is the text as sent. */
    void onMessage(Session s, Map<String, String> m, String raw) {
        String type = String.valueOf(m.get("消息类型"));
        boolean player = s == host || s == guest;
        Session other = s == host ? guest : s == guest ? host : null;
        if (type.equals("收到地图信息")) {
            if (s.mapsDue == 0) {
                catchUp(s);
            }
        } else if (type.equals("地图选择")) {
            if (s == host && !battle) {
                chooseMap((int) num(m.get("地图类型")), (int) num(m.get("地图编号")));
            }
        } else if (type.equals("配置弹药")) {
            if (player) {
                ammo(s, m.get("数量"), m.get("排兵布阵"));
            }
        } else if (type.equals("购买弹药")) {
            if (player) {
                buy(s, num(m.get("购买数量")));
            }
        } else if (type.equals("准备战斗")) {
            if (player && !battle) {
                if (valid(m.get("排兵布阵"))) {
                    s.formation = m.get("排兵布阵");
                }
                s.ready = true;
                sendOthers(s, readyMsg(s));
                start();
            }
        } else if (type.equals("聊天")) {
            sendOthers(s, Wire.game("聊天", "聊天内容", s.nick() + "说:" + m.get("聊天内容")));
        } else if (type.equals("快速聊天")) {
            sendOthers(s, Wire.msg61(raw));
        } else if (!battle || !player) {
            System.out.println("ignored " + type + " from " + s.nick());
        } else if (type.equals("求和请求")) {
            drawRequester = s.nick();
            sendOthers(s, Wire.msg61(raw));
        } else if (type.equals("求和反馈")) {
            sendOthers(s, Wire.msg61(raw));
            if ("同意".equals(m.get("求和反馈"))) {
                draw(s);
            }
        } else if (type.equals("投降")) {
            finish(other, s, "对方投降，你获得了胜利", "你投降了");
            sendRecords();
        } else if (ACTIONS.contains(type)) {
            byte[] msg = Wire.msg61(raw);
            log.add(msg);
            sendOthers(s, msg); // never back to the sender: it has already played the action
            if (type.equals("回合切换")) {
                switches++;
            } else if (type.endsWith("补给")) {
                s.acc.field = Math.max(0, s.acc.field - num(m.get("补给数量")));
            } else if (type.endsWith("占领") && isEnemyHq(s, num(m.get("占领目标X坐标")), num(m.get("占领目标Y坐标")))) {
                finish(s, other, "你占领了敌方指挥部，获得了胜利", "指挥部被敌方占领");
                sendRecords();
            }
        } else {
            System.out.println("unknown game message " + type + " from " + s.nick());
        }
    }

    /**
     * A spectator who came during the battle: start it and replay it, once the client has the map and its loading
     * is over (a client still loading would take these for the prepare screen and drop them).
     */
    void catchUp(Session s) {
        if (s.catchup && battle) {
            s.catchup = false;
            s.send(startMsg);
            log.forEach(s::send);
        }
    }

    private void chooseMap(int type, int index) {
        byte[] map = mapBytes(type, index);
        if (map == null) {
            System.out.println("no map " + type + "_" + (index + 1));
            return;
        }
        mapType = type;
        mapIndex = index;
        String def = formationOf(map);
        for (Session p : new Session[] {host, guest}) { // the clients do the same on a map choice
            if (p != null) {
                p.ready = false;
                p.formation = def;
                p.acc.ammo += p.acc.field;
                p.acc.field = 0;
            }
        }
        sendOthers(host, mapChoice());
    }

    /** 配置弹药: with 数量 (prepare) the ammo taken to the field; without it (battle) one supply. */
    private void ammo(Session s, String count, String formation) {
        Account a = s.acc;
        boolean ok;
        String why;
        if (count == null || battle) {
            long supply = rate();
            ok = battle && a.ammo >= supply + FEE;
            if (ok) {
                a.ammo -= supply + FEE;
                a.field += supply;
            }
            why = ok ? "成功调配" + supply + "个弹药上战场" : "库存弹药不足，调配失败";
        } else {
            long want = num(count), total = a.ammo + a.field;
            ok = want >= 0 && want <= total;
            if (ok) {
                a.field = want;
                a.ammo = total - want;
                if (valid(formation)) {
                    s.formation = formation;
                }
            }
            why = ok ? "配置弹药成功" : "库存弹药不足，配置失败";
        }
        s.send(Wire.game("配置弹药反馈", "原因", why, "反馈", ok ? "成功" : "失败"));
        if (ok) { // the client takes its new counts from its record
            byte[] rec = record(s);
            sendAll(rec);
            if (battle) {
                log.add(rec);
            }
        }
    }

    private void buy(Session s, long coins) {
        Account a = s.acc;
        boolean ok = coins > 0 && coins <= a.coins;
        if (ok) {
            a.coins -= coins;
            a.ammo += coins * rate();
        }
        s.send(Wire.game("购买弹药反馈", "反馈", ok ? "成功" : "失败"));
        s.send(new Wire.Out(600).s(ok ? "购买成功，获得" + coins * rate() + "个弹药" : "U币不足").done());
        if (ok) {
            sendAll(record(s));
        }
    }

    /** Once the host has chosen a map and host and guest are ready: 战斗开始 to everyone. */
    private void start() {
        byte[] map = mapType < 0 ? null : mapBytes(mapType, mapIndex);
        if (battle || map == null || host == null || guest == null || !host.ready || !guest.ready) {
            return;
        }
        String def = formationOf(map);
        host.formation = valid(host.formation) ? host.formation : def;
        guest.formation = valid(guest.formation) ? guest.formation : def;
        host.fieldAtStart = host.acc.field;
        guest.fieldAtStart = guest.acc.field;
        battle = true;
        switches = 0;
        drawRequester = null;
        log.clear();
        startMsg = Wire.game("战斗开始", "白色玩家", host.nick(), "黑色玩家", guest.nick(),
                "出生点", bornPoints(map, host.formation, guest.formation), "运费", FEE);
        System.out.println("battle on table " + room + "/" + no + ": " + host.nick() + " vs " + guest.nick());
        sendAll(startMsg);
    }

    /** Win and loss; counted only after one full round. loserWhy null: the loser has left. */
    private void finish(Session winner, Session loser, String why, String loserWhy) {
        boolean counted = switches >= 2;
        String note = counted ? "" : "（对战1回合以下不记录）";
        long gain = counted ? loser.acc.field : 0;
        int winPoints = counted ? 10 : 0, losePoints = counted ? 2 : 0;
        if (counted) { // the loser's field ammo goes to the winner
            loser.acc.field = 0;
            loser.acc.losses++;
            loser.acc.exp += losePoints;
            winner.acc.ammo += gain;
            winner.acc.wins++;
            winner.acc.exp += winPoints;
        }
        byte[] win = Wire.game("胜利", "原因", why + note, "所得弹药数", gain, "胜利者名称", winner.nick(), "得分", winPoints);
        winner.send(win);
        watchers.forEach(w -> w.send(win));
        if (loserWhy != null) {
            loser.send(Wire.game("失败", "原因", loserWhy + note, "所失弹药数", gain, "失败者名称", loser.nick(),
                    "得分", losePoints));
        }
        System.out.println(winner.nick() + " beats " + loser.nick() + " on table " + room + "/" + no);
        endBattle();
    }

    private void draw(Session replier) {
        Session requester = replier == host ? guest : host;
        String asked = drawRequester != null ? drawRequester : requester.nick();
        for (Session p : new Session[] {host, guest}) {
            p.send(Wire.game("和局", "消耗的弹药数", Math.max(0, p.fieldAtStart - p.acc.field), "请求者名字", asked,
                    "回复者名字", replier.nick()));
        }
        watchers.forEach(w -> w.send(Wire.game("和局", "消耗的弹药数", 0, "请求者名字", asked, "回复者名字", replier.nick())));
        endBattle();
        sendRecords();
    }

    private void endBattle() {
        battle = false;
        mapType = mapIndex = -1; // the clients clear the map too; the host picks again
        for (Session p : new Session[] {host, guest}) {
            if (p != null) {
                p.ready = false;
            }
        }
        watchers.forEach(w -> w.catchup = false);
        log.clear();
        startMsg = null;
        drawRequester = null;
    }

    /** Fresh records after a result or a new host: each player's own first, spectators both. */
    private void sendRecords() {
        for (Session p : new Session[] {host, guest}) {
            if (p != null) {
                p.send(record(p));
                Session o = p == host ? guest : host;
                if (o != null) {
                    p.send(record(o));
                }
            }
        }
        for (Session w : watchers) {
            for (Session p : new Session[] {host, guest}) {
                if (p != null) {
                    w.send(record(p));
                }
            }
        }
    }

    private byte[] record(Session p) {
        Account a = p.acc;
        return Wire.game("玩家信息", "玩家角色", ROLES[p.role], "玩家名字", a.nick, "弹药数", a.ammo, "上场弹药数", a.field,
                "胜记录", a.wins, "负记录", a.losses, "经验值", a.exp, "U币数", a.coins, "玩家等级", a.level(),
                "阵型", p.formation == null ? "null" : p.formation, "性别", a.gender);
    }

    private byte[] readyMsg(Session p) {
        return Wire.game("准备战斗", "玩家名字", p.nick(), "排兵布阵", p.formation == null ? "null" : p.formation);
    }

    private byte[] mapChoice() {
        return Wire.game("地图选择", "地图编号", mapIndex, "地图类型", mapType, "阵型", defaultFormation());
    }

    private void sendOthers(Session s, byte[] msg) {
        for (Session p : new Session[] {host, guest}) {
            if (p != null && p != s) {
                p.send(msg);
            }
        }
        for (Session w : watchers) {
            if (w != s && !w.catchup) { // a late spectator gets the battle so far in one go instead
                w.send(msg);
            }
        }
    }

    private void sendAll(byte[] msg) {
        sendOthers(null, msg);
    }

    private boolean isEnemyHq(Session s, long x, long y) {
        byte[] map = mapBytes(mapType, mapIndex);
        int w = map == null ? 0 : map[11], h = map == null ? 0 : map[12];
        return x >= 0 && x < w && y >= 0 && y < h && map[13 + (int) (y * w + x)] == LEVELS[mapType][s == host ? 9 : 8];
    }

    // ---- maps: /map/<type>_<n>.bin = 2 bytes, 9 formation digits, width, height, width*height cells ----

    static byte[] mapBytes(int type, int index) {
        if (type < 0 || type > 1 || index < 0) {
            return null;
        }
        byte[] b = StandInServer.resource("/map/" + type + "_" + (index + 1) + ".bin");
        return b != null && b.length >= 13 && b[11] > 0 && b[12] > 0 && b.length >= 13 + b[11] * b[12] ? b : null;
    }

    /** The 地图列表 for 更新列表: "0_1:0_2:1_1:", each series as far as it runs without a gap. */
    static String mapList() {
        StringBuilder b = new StringBuilder();
        for (int type = 0; type < 2; type++) {
            for (int n = 0; n < 10 && mapBytes(type, n) != null; n++) {
                b.append(type).append('_').append(n + 1).append(':');
            }
        }
        return b.toString();
    }

    /** The map's default formation, read the way MapData.parse reads the name: 9 bytes as decimals. */
    static String formationOf(byte[] map) {
        StringBuilder b = new StringBuilder();
        for (int k = 2; k < 11; k++) {
            b.append(map[k]);
        }
        return b.toString();
    }

    private String defaultFormation() {
        byte[] map = mapBytes(mapType, mapIndex);
        return map != null ? formationOf(map) : "100000000";
    }

    /** Ammo per supply and per coin: the balance table's first byte (the client uses the same). */
    private static long rate() {
        byte[] arms = StandInServer.resource("/map/arms.bin");
        return arms != null && arms.length > 0 && arms[0] > 0 ? arms[0] : 50;
    }

    static boolean valid(String formation) {
        return formation != null && formation.matches("[0-9]{9}");
    }

    static long num(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- born points: "白_轻步兵_0:x,y-..." for white then black, from each side's HQ outwards ----

    private String bornPoints(byte[] map, String white, String black) {
        int w = map[11], h = map[12];
        boolean[] used = new boolean[w * h];
        StringBuilder b = new StringBuilder();
        place(b, "白", white, map, hq(map, LEVELS[mapType][8], 0), used);
        place(b, "黑", black, map, hq(map, LEVELS[mapType][9], w * h - 1), used);
        return b.toString();
    }

    /** The last cell holding code (the client takes the last one too), else the fallback cell. */
    private static int hq(byte[] map, int code, int fallback) {
        int cell = fallback;
        for (int c = 0; c < map[11] * map[12]; c++) {
            cell = map[13 + c] == code ? c : cell;
        }
        return cell;
    }

    private void place(StringBuilder b, String side, String formation, byte[] map, int from, boolean[] used) {
        int w = map[11];
        List<Integer> cells = freeCells(map, from, used);
        int next = 0;
        for (int t = 0; t < 9; t++) {
            for (int k = 0; k < formation.charAt(t) - '0' && next < cells.size(); k++) {
                int c = cells.get(next++);
                used[c] = true;
                b.append(side).append('_').append(UNIT_NAMES[t]).append('_').append(k).append(':')
                        .append(c % w).append(',').append(c / w).append('-');
            }
        }
    }

    /** Free passable cells in breadth-first order from a cell: open ground and forest, then mountains. */
    private List<Integer> freeCells(byte[] map, int from, boolean[] used) {
        int w = map[11], h = map[12];
        boolean[] seen = new boolean[w * h];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        List<Integer> good = new ArrayList<>(), spare = new ArrayList<>();
        queue.add(from);
        seen[from] = true;
        while (!queue.isEmpty()) {
            int c = queue.poll();
            int v = map[13 + c], level = level(v);
            if (!used[c] && v > 0 && (level <= 2 || level == 4)) {
                good.add(c);
            } else if (!used[c] && v > 0 && level == 3) {
                spare.add(c);
            }
            int x = c % w, y = c / w;
            int[] next = {x > 0 ? c - 1 : -1, x < w - 1 ? c + 1 : -1, y > 0 ? c - w : -1, y < h - 1 ? c + w : -1};
            for (int n : next) {
                if (n >= 0 && !seen[n]) {
                    seen[n] = true;
                    queue.add(n);
                }
            }
        }
        good.addAll(spare);
        return good;
    }

    private int level(int v) {
        for (int i = 0; i < LEVELS[mapType].length; i++) {
            if (v <= LEVELS[mapType][i]) {
                return i;
            }
        }
        return 99;
    }
}

// A plain stand-in for the game's server, which cannot be had: passports (register, logins, recover,
// password and profile), friends, messages, news, rooms/tables/seats, and the sessions with their reply
// queues, drops and reconnects. All state sits behind LOCK.
package server;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import server.Wire.Out;

final class Lobby {
    static final Object LOCK = new Object();
    static final long GRACE = 60000; // a dropped player's seat waits this long for a reconnect (1000)
    static final int ROOMS = 2, TABLES = 10, MAX_WATCHERS = 8;
    static final int HOST = 1, GUEST = 2, WATCH = 3;
    private static final String[][] NEWS = {
        {"2008-06-01", "服务器开放", "欢迎来到红色战争，祝您游戏愉快。"},
        {"2008-06-02", "新手指南", "进入游戏后先由房主选择地图，双方配置弹药并准备战斗。"},
        {"2008-06-03", "对战规则", "占领敌方指挥部即可获胜；对战1回合以下不记录战绩。"},
    };

    static final class Account {
        final long id;
        final String uin;
        String nick, pw, phone;
        int gender, head, wins, losses, exp;
        long ammo = 1000, field, coins = 100;
        final Set<Long> friends = new LinkedHashSet<>();
        Session session; // the session logged in with this passport, if any

        Account(long id, String uin) {
            this.id = id;
            this.uin = uin;
        }

        int level() {
            return Math.min(11, exp / 100);
        }
    }

    static final class Session {
        final long id;
        final ArrayDeque<byte[]> fifo = new ArrayDeque<>(); // messages waiting for the client's next frame
        Socket conn;
        Account acc;
        long gameId, lastSeen, droppedAt; // droppedAt > 0: connection lost, seat kept for GRACE
        boolean alive = true;
        int room = -1, role, seat = -1, trackTable = -1;
        GameTable table; // room mode: the table being viewed or played; else the table played at
        boolean ready, catchup;
        int mapsDue; // maps listed in 更新列表 that the client has yet to fetch (200): it is still loading
        String formation;
        long fieldAtStart;

        Session(long id) {
            this.id = id;
        }

        void send(byte[] m) {
            fifo.add(m);
        }

        byte[] next() {
            byte[] m = fifo.poll();
            return m != null ? m : Wire.FILLER;
        }

        String nick() {
            return acc != null ? acc.nick : "?";
        }
    }

    private final String version;
    private final int port, seats;
    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final List<Session> sessions = new ArrayList<>();
    private final GameTable[][] rooms = new GameTable[ROOMS][TABLES];
    private final GameTable plain = new GameTable(-1, 0, 2); // the one table of the game without rooms
    private long nextAccount = 10001, nextSession = 1000000001L;

    Lobby(String version, int port, int seats) {
        this.version = version;
        this.port = port;
        this.seats = seats;
        for (int r = 0; r < ROOMS; r++) {
            for (int t = 0; t < TABLES; t++) {
                rooms[r][t] = new GameTable(r, t, seats);
            }
        }
    }

    /** Connection A (901): the front end list; connection B (900): the area list. Both lead here. */
    byte[] directory(int type) {
        if (type == 901) {
            return new Out(901).i(1).s("127.0.0.1").i(port).done();
        }
        int online;
        synchronized (LOCK) {
            online = sessions.size();
        }
        return new Out(900).i(1).s("127.0.0.1").i(port).i(online).s("区域 1").done();
    }

    Session newSession(Socket conn) {
        Session s = new Session(nextSession++);
        s.conn = conn;
        sessions.add(s);
        return s;
    }

    /** Handles one client frame; returns the session the connection now serves (1000 may switch it). */
    Session handle(Session s, Wire.Frame f) {
        long now = System.currentTimeMillis();
        expire(now);
        s.lastSeen = now;
        if (f.v == null) {
            System.out.println("skipped unknown frame type " + f.type);
            return s;
        }
        switch (f.type) {
            case 0:
                break;
            case 1000:
                return reconnect(s, f.l(0), now);
            case 500:
                s.gameId = f.l(0);
                if (!version.equals(f.s(1))) {
                    System.out.println("client version " + f.s(1) + " is not " + version);
                }
                // the client compares this version with its own; sms and Q coin recharge both on
                s.send(f.s(2) == null || f.s(2).isEmpty() ? new Out(500).i(-1).done()
                        : new Out(500).s(version).i(1).i(1).done());
                break;
            case 2:
                register(s, f.s(0), f.s(1), f.s(2), f.i(3), f.i(4), f.s(5));
                break;
            case 10:
                login(s, 10, accounts.get(f.l(0)), f.s(1), f.s(3));
                break;
            case 11:
                login(s, 11, byNick(f.s(0)), f.s(1), f.s(3));
                break;
            case 12:
                login(s, 12, byUin(f.s(0)), null, f.s(0));
                break;
            case 21:
                s.send(new Out(21).i(201).done());
                break;
            case 83:
                Account a = byUin(f.s(0));
                s.send(a == null ? new Out(83).i(6).done() : passport(new Out(83).i(9), a, s, false).done());
                break;
            case 200:
                byte[] data = StandInServer.resource(f.s(0));
                Out o = new Out(200).s(f.s(0));
                s.send((data == null ? o.i(0) : o.blob(data)).done());
                if (data != null && !f.s(0).equals("/map/arms.bin") && s.mapsDue > 0 && --s.mapsDue == 0
                        && s.table != null) {
                    s.table.catchUp(s); // after the last map, so the client has ended its loading
                }
                break;
            default:
                if (s.acc == null) {
                    System.out.println("frame " + f.type + " before login ignored");
                } else {
                    member(s, s.acc, f);
                }
        }
        return s;
    }

    private void member(Session s, Account a, Wire.Frame f) {
        switch (f.type) {
            case 13:
                quitTable(s);
                s.room = -1;
                if (a.session == s) {
                    a.session = null;
                }
                s.acc = null;
                s.send(new Out(13).i(0).done());
                break;
            case 120:
                Out o = new Out(120).i(a.friends.size());
                for (long id : a.friends) {
                    Account b = accounts.get(id);
                    Session bs = b.session;
                    boolean on = bs != null && bs.alive;
                    boolean atTable = on && bs.table != null && bs.table.room >= 0;
                    o.l(b.id).s(b.nick).i(on ? 201 : 0).i(on && bs.room >= 0 ? bs.room + 1 : -1)
                            .i(atTable ? bs.table.no : -1).l(on ? bs.gameId : 0);
                }
                s.send(o.done());
                break;
            case 124:
                message(a, accounts.get(f.l(0)), f.s(1), 124);
                break;
            case 125:
                message(a, byNick(f.s(0)), f.s(1), 125);
                break;
            case 126:
            case 127:
                Account b = f.type == 126 ? accounts.get(f.l(0)) : byNick(f.s(0));
                boolean ok = b != null && b != a;
                if (ok) {
                    a.friends.add(b.id);
                }
                // in game there is no platform screen to show a failure on, so the answer is 201
                s.send(new Out(f.type).i(ok || s.role != 0 ? 201 : 202).done());
                break;
            case 128:
            case 129:
                Account c = f.type == 128 ? accounts.get(f.l(0)) : byNick(f.s(0));
                s.send(new Out(f.type).i(c != null && a.friends.remove(c.id) ? 201 : 202).done());
                break;
            case 81:
                boolean right = a.pw.equals(f.s(0)) && f.s(1) != null && !f.s(1).isEmpty();
                if (right) {
                    a.pw = f.s(1);
                }
                s.send(new Out(81).i(right ? 10 : 11).done());
                break;
            case 82:
                a.gender = f.i(0);
                a.head = f.i(1);
                s.send(new Out(82).i(201).done());
                break;
            case 144:
                int n = Math.max(0, Math.min(f.i(0), NEWS.length));
                Out news = new Out(144).i(n);
                for (int k = 0; k < n; k++) {
                    news.s(NEWS[k][0]).s(NEWS[k][1]).s(NEWS[k][2]);
                }
                s.send(news.done());
                break;
            case 71: // enter the game without rooms: host, then guest, then spectators
                quitTable(s);
                if (!plain.join(s, -1, false)) {
                    plain.join(s, -1, true);
                }
                s.send(new Out(71).done());
                plain.welcome(s);
                break;
            case 73:
            case 78:
                if (s.table != null && s.role != 0) {
                    s.table.leave(s);
                }
                s.send(new Out(f.type).done());
                break;
            case 61:
                Map<String, String> m = Wire.parseKv(f.s(0));
                String type = m.get("消息类型");
                if ("更新".equals(type)) {
                    // a version other than the client's (MapData.mapVersion, 0): it fetches the listed maps (200)
                    s.send(Wire.game("更新列表", "系统版本号", 1, "地图列表", GameTable.mapList()));
                    s.mapsDue = (int) GameTable.mapList().chars().filter(ch -> ch == ':').count();
                } else if ("客户端异常".equals(type)) {
                    System.out.println("client " + a.nick + " crashed: " + m.get("异常描述"));
                } else if (s.table != null && s.role != 0 && !"确认".equals(type)) {
                    s.table.onMessage(s, m, f.s(0));
                }
                break;
            case 800: // track a friend: into the friend's room (33), then table (41) after the table list
                boolean room = f.i(0) >= 1 && f.i(0) <= ROOMS;
                if (room) {
                    quitTable(s);
                    s.room = f.i(0) - 1;
                    s.trackTable = f.i(1);
                }
                s.send(new Out(33).i(room ? 201 : 202).done());
                break;
            default:
                roomFrame(s, f);
        }
    }

    private void roomFrame(Session s, Wire.Frame f) {
        switch (f.type) {
            case 32:
                Out o = new Out(32).i(ROOMS);
                for (int r = 0; r < ROOMS; r++) {
                    int count = 0;
                    for (Session p : sessions) {
                        count += p.room == r ? 1 : 0;
                    }
                    o.i(r + 1).i(0).i(count).s("房间" + (r + 1)); // the client sends the first int back in 33
                }
                s.send(o.done());
                break;
            case 33:
                boolean ok = f.i(0) >= 1 && f.i(0) <= ROOMS;
                if (ok) {
                    quitTable(s);
                    s.room = f.i(0) - 1;
                }
                s.send(new Out(33).i(ok ? 201 : 202).done());
                break;
            case 35:
                quitTable(s);
                s.room = -1;
                s.send(new Out(35).done());
                break;
            case 40:
                Out list = new Out(40).i(s.room < 0 ? 0 : TABLES);
                for (int t = 0; s.room >= 0 && t < TABLES; t++) {
                    GameTable g = rooms[s.room][t];
                    list.i(t).i(g.players()).i(g.password.isEmpty() ? 0 : 201).i(g.battle ? 0 : g.isEmpty() ? 2 : 1);
                }
                s.send(list.done());
                if (s.trackTable >= 0) {
                    int t = s.trackTable;
                    s.trackTable = -1;
                    s.send(new Out(41).i(enterTable(s, t, null) ? 201 : 202).done());
                }
                break;
            case 41:
                s.send(new Out(41).i(enterTable(s, f.i(1), f.s(0)) ? 201 : 202).done());
                break;
            case 43:
                quitTable(s);
                s.send(new Out(43).done());
                break;
            case 44: // exactly SeatNum entries, or the client's stream goes out of step
                Out seatList = new Out(44).i(seats);
                for (int k = 0; k < seats; k++) {
                    Session p = s.table != null && k < s.table.seats.length ? s.table.seats[k] : null;
                    if (p == null || p.acc == null) {
                        seatList.i(1);
                    } else {
                        seatList.i(p.ready ? 2 : 3).l(p.acc.id).s(p.acc.nick).i(p.acc.gender).i(p.acc.head);
                    }
                }
                s.send(seatList.done());
                break;
            case 77:
            case 79:
                GameTable g = s.table;
                boolean in = g != null && g.room >= 0 && s.role == 0 && g.join(s, f.i(0), f.type == 79);
                s.send(new Out(f.type).i(in ? 201 : 202).done());
                if (in) {
                    g.welcome(s);
                }
                break;
            default:
                System.out.println("frame " + f.type + " not served");
        }
    }

    /** Enters a room table; the first one in sets its password. pw null = tracking a friend. */
    private boolean enterTable(Session s, int t, String pw) {
        if (s.room < 0 || t < 0 || t >= TABLES) {
            return false;
        }
        GameTable g = rooms[s.room][t];
        if (s.table != g) {
            quitTable(s);
        }
        if (g.isEmpty() && pw != null) {
            g.password = pw;
        } else if (!g.password.isEmpty() && !g.password.equals(pw)) {
            return false;
        }
        if (!g.present.contains(s)) {
            g.present.add(s);
        }
        s.table = g;
        return true;
    }

    private void quitTable(Session s) {
        GameTable g = s.table;
        if (g == null) {
            return;
        }
        if (s.role != 0) {
            g.leave(s);
        }
        g.present.remove(s);
        s.table = null;
        if (g.isEmpty()) {
            g.password = "";
        }
    }

    private void register(Session s, String pw, String nick, String phone, int gender, int head, String uin) {
        if (uin == null || nick == null || nick.isEmpty() || pw == null || pw.isEmpty()) {
            s.send(new Out(2).i(4).done());
        } else if (byUin(uin) != null) {
            s.send(new Out(2).i(21).done()); // one passport per uin
        } else if (byNick(nick) != null) {
            String suggestion = nick + System.currentTimeMillis() % 1000;
            for (int k = 1; k < 1000; k++) {
                if (byNick(nick + k) == null) {
                    suggestion = nick + k;
                    break;
                }
            }
            s.send(new Out(2).i(2).s(suggestion).done());
        } else {
            Account a = new Account(nextAccount++, uin);
            a.nick = nick;
            a.pw = pw;
            a.phone = phone == null ? "" : phone;
            a.gender = gender;
            a.head = head;
            accounts.put(a.id, a);
            System.out.println("registered " + a.id + " " + nick + " for uin " + uin);
            s.send(new Out(2).i(1).l(a.id).done());
        }
    }

    /** 10 (id + password), 11 (nickname + password), 12 (uin). 5 = ok with the passport block. */
    private void login(Session s, int type, Account a, String pw, String uin) {
        int r = a == null ? 6 : pw != null && !pw.equals(a.pw) ? 7 : uin != null && !uin.equals(a.uin) ? 20
                : a.session != null && a.session != s && a.session.alive ? 12 : 5;
        if (r != 5) {
            s.send(new Out(type).i(r).done());
            return;
        }
        if (s.acc != null && s.acc.session == s) {
            s.acc.session = null;
        }
        s.acc = a;
        a.session = s;
        System.out.println("login " + a.id + " " + a.nick);
        s.send(passport(new Out(type).i(5), a, s, true).done());
    }

    /** The passport block: the nickname comes before the password. */
    private static Out passport(Out o, Account a, Session s, boolean loginTime) {
        o.i(a.head).l(-1).l(-1).s(a.phone).s(a.nick).l(0).i(0).l(0).l(a.id).i(0).s(a.pw).l(0).l(0).i(a.gender);
        if (loginTime) {
            o.l(System.currentTimeMillis());
        }
        return o.l(s.id);
    }

    private static void message(Account from, Account to, String text, int type) {
        Session t = to == null ? null : to.session;
        if (t != null && t.alive) {
            t.send(new Out(type).l(from.id).s(from.nick).s(text).done());
        }
    }

    private Account byNick(String nick) {
        for (Account a : accounts.values()) {
            if (a.nick.equals(nick)) {
                return a;
            }
        }
        return null;
    }

    private Account byUin(String uin) {
        for (Account a : accounts.values()) {
            if (a.uin.equals(uin)) {
                return a;
            }
        }
        return null;
    }

    /** The connection ended. A seated player keeps the seat for GRACE; anyone else is gone. */
    void dropped(Session s, Socket conn) {
        if (s.conn != conn || !sessions.contains(s)) {
            return; // the session was taken over by a reconnect
        }
        s.alive = false;
        if (s.role == HOST || s.role == GUEST) {
            s.droppedAt = System.currentTimeMillis();
            System.out.println(s.nick() + " dropped; seat kept for a reconnect");
            return;
        }
        quit(s);
    }

    private void quit(Session s) {
        quitTable(s);
        s.room = -1;
        if (s.acc != null && s.acc.session == s) {
            s.acc.session = null;
        }
        sessions.remove(s);
    }

    private void expire(long now) {
        for (Session s : new ArrayList<>(sessions)) {
            if (s.droppedAt > 0 && now - s.droppedAt > GRACE) {
                System.out.println(s.nick() + " did not come back");
                s.droppedAt = 0;
                quit(s);
            }
        }
    }

    /**
     * 1000: reattach a dropped player's seat and queue to this connection (201), else 202. The id is
     * the passport id or session id the client sends; 0 (the client never sets it) takes the single
     * dropped seat. A seat whose connection went silent without closing counts only if none dropped.
     */
    private Session reconnect(Session s, long id, long now) {
        Session found = null;
        int n = 0;
        for (int pass = 0; pass < 2 && n == 0; pass++) {
            for (Session o : sessions) {
                boolean seated = o.acc != null && (o.role == HOST || o.role == GUEST);
                boolean gone = pass == 0 ? o.droppedAt > 0 : now - o.lastSeen > 5000;
                if (o != s && seated && gone && (id == 0 || o.acc.id == id || o.id == id)) {
                    found = o;
                    n++;
                }
            }
        }
        if (n != 1) {
            s.send(new Out(1000).i(202).done());
            return s;
        }
        sessions.remove(s);
        if (found.alive && found.conn != null) {
            try {
                found.conn.close();
            } catch (IOException e) {
                System.out.println("close: " + e);
            }
        }
        found.conn = s.conn;
        found.alive = true;
        found.droppedAt = 0;
        found.lastSeen = now;
        found.acc.session = found;
        found.fifo.addFirst(new Out(1000).i(201).done());
        System.out.println(found.nick() + " reconnected");
        return found;
    }
}

// A plain stand-in for the game's server, which cannot be had: the client's wire format.
// Client frames are [int len][int type][payload]; len is not trusted (it is 4 short for 500), so each
// payload is read by type. Server messages are [int type][payload] with no length. Strings are an int
// char count and UTF-16BE chars. Game messages (61) carry the text "|key|value|key|value...".
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

final class Wire {
    static final byte[] FILLER = new byte[4]; // [int 0]: no branch in the client, it reads nothing more

    private Wire() {
    }

    /** Payload layout per client frame type: S = string, L = long, I = int; null = unknown (skip len-4). */
    static String schema(int type) {
        switch (type) {
            case 0: case 1: case 13: case 32: case 35: case 40: case 43: case 44:
            case 71: case 73: case 78: case 120: case 300: case 901:
                return "";
            case 2: return "SSSIIS";      // password, nickname, phone, gender, head, uin
            case 10: return "LSLS";       // account id, password, game id, uin
            case 11: return "SSLS";       // nickname, password, game id, uin
            case 12: return "SLS";        // uin, game id, handset type
            case 21: return "LLLS";       // account id, game id, promotion id, handset type
            case 33: case 77: case 79: case 144: return "I";
            case 41: return "SI";         // table password, table number
            case 61: case 83: case 127: case 129: case 200: return "S";
            case 81: case 125: return "SS";
            case 82: case 800: return "II";
            case 124: return "LS";
            case 126: case 128: case 900: case 1000: return "L";
            case 500: return "LSSS";      // game id, version, uin, session id
            default: return null;
        }
    }

    static final class Frame {
        final int type;
        final Object[] v;

        Frame(int type, Object[] v) {
            this.type = type;
            this.v = v;
        }

        String s(int i) {
            return (String) v[i];
        }

        long l(int i) {
            return (Long) v[i];
        }

        int i(int i) {
            return (Integer) v[i];
        }
    }

    static Frame read(DataInputStream in) throws IOException {
        int len = in.readInt();
        int type = in.readInt();
        String sc = schema(type);
        if (sc == null) {
            if (len < 4 || len > (1 << 20)) {
                throw new IOException("unknown type " + type + " with length " + len);
            }
            in.readFully(new byte[len - 4]);
            return new Frame(type, null);
        }
        Object[] v = new Object[sc.length()];
        for (int k = 0; k < v.length; k++) {
            char c = sc.charAt(k);
            v[k] = c == 'S' ? readString(in) : c == 'L' ? (Object) in.readLong() : (Object) in.readInt();
        }
        return new Frame(type, v);
    }

    static String readString(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n == -1) {
            return null;
        }
        if (n < 0 || n > 65536) {
            throw new IOException("bad string length " + n);
        }
        char[] c = new char[n];
        for (int k = 0; k < n; k++) {
            c[k] = in.readChar();
        }
        return new String(c);
    }

    /** Builds one server message: the type, then the fields in order (big-endian, as DataOutputStream). */
    static final class Out {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Out(int type) {
            i(type);
        }

        Out i(int x) {
            for (int shift = 24; shift >= 0; shift -= 8) {
                bytes.write(x >>> shift);
            }
            return this;
        }

        Out l(long x) {
            return i((int) (x >>> 32)).i((int) x);
        }

        /** A null string is written as count -1. */
        Out s(String x) {
            if (x == null) {
                return i(-1);
            }
            i(x.length());
            for (int k = 0; k < x.length(); k++) {
                bytes.write(x.charAt(k) >>> 8);
                bytes.write(x.charAt(k));
            }
            return this;
        }

        Out blob(byte[] x) {
            i(x.length);
            bytes.write(x, 0, x.length);
            return this;
        }

        byte[] done() {
            return bytes.toByteArray();
        }
    }

    /** "|k1|v1|k2|v2..." to an ordered map; a trailing odd key is dropped. */
    static Map<String, String> parseKv(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.length() < 2) {
            return m;
        }
        String[] p = s.substring(1).split("\\|", -1);
        for (int k = 0; k + 1 < p.length; k += 2) {
            m.put(p[k], p[k + 1]);
        }
        return m;
    }

    /** Key/value pairs to the separator text; '|' inside a value would break the client's split. */
    static String kv(Map<String, String> m) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : m.entrySet()) {
            b.append('|').append(e.getKey()).append('|').append(String.valueOf(e.getValue()).replace('|', '/'));
        }
        return b.toString();
    }

    static byte[] msg61(String text) {
        return new Out(61).s(text).done();
    }

    /** A game message: 消息类型 = type, then the given key/value pairs. */
    static byte[] game(String type, Object... pairs) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("消息类型", type);
        for (int k = 0; k + 1 < pairs.length; k += 2) {
            m.put((String) pairs[k], String.valueOf(pairs[k + 1]));
        }
        return msg61(kv(m));
    }
}

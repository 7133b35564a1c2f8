package support;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * A second user in a test: a raw socket speaking the client's wire format (notes/protocol.md §1-§3) to the
 * stand-in server, one frame and one reply at a time, as MobileSocketClient does.
 */
public final class WireClient implements AutoCloseable {

	/** One server message: its type and the fields read for that type, in order. */
	public static final class Reply {
		public final int type;
		public final List<Object> fields = new ArrayList<Object>();

		Reply(int type) {
			this.type = type;
		}

		public Object get(int i) {
			return fields.get(i);
		}

		public String toString() {
			return type + " " + fields;
		}
	}

	private final Socket socket;
	private final DataInputStream in;
	private final DataOutputStream out;

	public WireClient(int port) throws IOException {
		socket = new Socket(InetAddress.getLoopbackAddress(), port);
		socket.setSoTimeout(5000);
		in = new DataInputStream(socket.getInputStream());
		out = new DataOutputStream(socket.getOutputStream());
	}

	/** Sends one frame (fields: String, Long or Integer, in order) and reads the one reply. */
	public Reply send(int type, Object... fields) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream payload = new DataOutputStream(bytes);
		for (Object f : fields) {
			if (f instanceof String) {
				payload.writeInt(((String) f).length());
				payload.writeChars((String) f);
			} else if (f instanceof Long) {
				payload.writeLong((Long) f);
			} else {
				payload.writeInt((Integer) f);
			}
		}
		out.writeInt(4 + bytes.size());
		out.writeInt(type);
		out.write(bytes.toByteArray());
		out.flush();
		return read();
	}

	/** Sends one frame and returns its answer: messages queued before it (the server's FIFO) are skipped. */
	public Reply ask(int type, Object... fields) throws IOException, InterruptedException {
		Reply r = send(type, fields);
		return r.type == type ? r : await(type);
	}

	/** Register (2): the result code, then the new id or the suggested nickname. */
	public Reply register(String nick, String password, String uin) throws IOException {
		return send(2, password, nick, "13800000000", 0, 1, uin);
	}

	/** Log in by uin (12): the result code (5 = ok). */
	public int login(String uin) throws IOException {
		return (Integer) send(12, uin, 1L, "NULL").get(0);
	}

	/** Heartbeats until a message of the given type arrives (the server queues what others send). */
	public Reply await(int type) throws IOException, InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			Reply r = send(0);
			if (r.type == type) {
				return r;
			}
			Thread.sleep(50);
		}
		throw new IOException("no message " + type);
	}

	private Reply read() throws IOException {
		Reply r = new Reply(in.readInt());
		switch (r.type) {
		case 2:
			int code = in.readInt();
			r.fields.add(code);
			if (code == 1) {
				r.fields.add(in.readLong());
			} else if (code == 2) {
				r.fields.add(string());
			}
			break;
		case 10:
		case 12:
			int result = in.readInt();
			r.fields.add(result);
			if (result == 5) { // the passport block
				r.fields.add(in.readInt());
				in.readLong();
				in.readLong();
				r.fields.add(string()); // phone
				r.fields.add(string()); // nickname
				in.readLong();
				in.readInt();
				in.readLong();
				r.fields.add(in.readLong()); // id
				in.readInt();
				r.fields.add(string()); // password
				in.readLong();
				in.readLong();
				r.fields.add(in.readInt()); // gender
				in.readLong();
				in.readLong();
			}
			break;
		case 124:
		case 125:
			r.fields.add(in.readLong());
			r.fields.add(string());
			r.fields.add(string());
			break;
		case 13:
		case 33:
		case 41:
		case 77:
		case 79:
		case 81:
		case 82:
		case 126:
		case 127:
		case 128:
		case 129:
			r.fields.add(in.readInt());
			break;
		case 500: // the accepted version, then the sms and Q coin flags; -1 = refused
			int n = in.readInt();
			if (n >= 0) {
				char[] c = new char[n];
				for (int k = 0; k < n; k++) {
					c[k] = in.readChar();
				}
				r.fields.add(new String(c));
				r.fields.add(in.readInt());
				r.fields.add(in.readInt());
			}
			break;
		case 40: // per table: number, players, locked (201), state
			int tables = in.readInt();
			for (int t = 0; t < tables * 4; t++) {
				r.fields.add(in.readInt());
			}
			break;
		case 61:
			r.fields.add(string());
			break;
		default: // 0 (filler), 35, 43, 71, 73, 78: nothing follows
			break;
		}
		return r;
	}

	private String string() throws IOException {
		int n = in.readInt();
		if (n < 0) {
			return null;
		}
		char[] c = new char[n];
		for (int k = 0; k < n; k++) {
			c[k] = in.readChar();
		}
		return new String(c);
	}

	public void close() throws IOException {
		socket.close();
	}
}

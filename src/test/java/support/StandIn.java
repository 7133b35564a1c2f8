package support;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Starts the stand-in game server in this JVM on a free loopback port, and writes suite descriptors for it. */
public final class StandIn {

	private StandIn() {
	}

	/** Starts server.StandInServer (accepting the given client version, seats per table) and returns its port. */
	public static int start(String version, int seats) throws Exception {
		final int port;
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = probe.getLocalPort();
		}
		final String[] args = {String.valueOf(port), version, String.valueOf(seats)};
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					server.StandInServer.main(args);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}, "stand-in-server");
		t.setDaemon(true);
		t.start();
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
				return port; // an empty connection is dropped by the server at once
			} catch (IOException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(20);
			}
		}
	}

	/**
	 * A copy of jad/redwar.jad in a temp file with the given port and the given properties ("key", "value", ...)
	 * replaced or added.
	 */
	public static String jad(int port, String... props) throws IOException {
		Map<String, String> set = new LinkedHashMap<String, String>();
		set.put("port", String.valueOf(port));
		for (int k = 0; k + 1 < props.length; k += 2) {
			set.put(props[k], props[k + 1]);
		}
		List<String> out = new ArrayList<String>();
		for (String line : Files.readAllLines(Paths.get("jad/redwar.jad"), StandardCharsets.UTF_8)) {
			int colon = line.indexOf(':');
			String key = colon > 0 ? line.substring(0, colon).trim() : null;
			out.add(key != null && set.containsKey(key) ? key + ": " + set.remove(key) : line);
		}
		for (Map.Entry<String, String> e : set.entrySet()) {
			out.add(e.getKey() + ": " + e.getValue());
		}
		File f = File.createTempFile("suite", ".jad");
		f.deleteOnExit();
		Files.write(f.toPath(), out, StandardCharsets.UTF_8);
		return f.getAbsolutePath();
	}
}

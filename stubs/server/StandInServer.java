// A plain stand-in for the game's server, which cannot be had: it listens on loopback and serves one
// thread per connection. Each client frame gets exactly one reply (lock-step): the next queued message
// for that client, or the filler [int 0]. Directory (901) and area list (900) come on their own
// connections and are answered once, then closed.
// Run: java -cp target/classes server.StandInServer [port=9000] [client version=1.0] [seats per table=2]
package server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class StandInServer {
    private StandInServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        String version = args.length > 1 ? args[1] : "1.0";
        int seats = args.length > 2 ? Integer.parseInt(args[2]) : 2;
        Lobby lobby = new Lobby(version, port, seats);
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("stand-in server on 127.0.0.1:" + port + ", client version " + version
                    + ", " + seats + " seats per table");
            while (!server.isClosed()) {
                Socket socket = server.accept();
                new Thread(() -> serve(lobby, socket), "conn-" + socket.getPort()).start();
            }
        }
    }

    private static void serve(Lobby lobby, Socket socket) {
        Lobby.Session s = null;
        try (Socket sock = socket) {
            sock.setSoTimeout(60000); // the client's own watchdog is 60 s; silence that long is a drop
            sock.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
            OutputStream out = new BufferedOutputStream(sock.getOutputStream());
            boolean first = true;
            while (!sock.isClosed()) {
                Wire.Frame f = Wire.read(in);
                if (first && (f.type == 901 || f.type == 900)) {
                    out.write(lobby.directory(f.type));
                    out.flush();
                    return;
                }
                if (first && f.type == 1000) {
                    Thread.sleep(1000); // let the old connection's drop be seen before matching the seat
                }
                byte[] reply;
                synchronized (Lobby.LOCK) {
                    if (s == null) {
                        s = lobby.newSession(sock);
                    }
                    s = lobby.handle(s, f);
                    reply = s.next();
                }
                out.write(reply);
                out.flush();
                first = false;
            }
        } catch (EOFException | SocketTimeoutException e) {
            // the client closed the connection or fell silent
        } catch (IOException e) {
            System.out.println("connection: " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (s != null) {
                synchronized (Lobby.LOCK) {
                    lobby.dropped(s, socket);
                }
            }
        }
    }

    /** A shipped data file: the classpath resource first, else the file under src/main/resources. */
    static byte[] resource(String path) {
        if (path == null || !path.startsWith("/map/") || path.contains("..")) {
            return null;
        }
        try (InputStream in = StandInServer.class.getResourceAsStream(path)) {
            if (in != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
                    bytes.write(buf, 0, n);
                }
                return bytes.toByteArray();
            }
        } catch (IOException e) {
            System.out.println("resource " + path + ": " + e);
        }
        Path file = Paths.get("src/main/resources" + path);
        try {
            return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        } catch (IOException e) {
            System.out.println("resource " + path + ": " + e);
            return null;
        }
    }
}

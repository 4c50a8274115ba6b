// Stands in for the SeldeTec VPN server's plain side (8553 direct, 8181 reverse proxy, the profile's HTTP proxy): injection, /initiate login, echoed LZO packet frames.
package standin;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listens on 127.0.0.1 and answers on every port as the proxy in front of the server would and as
 * the server does: CONNECT gets "200 Connection established", any other request but the login a
 * plain 200, and the login (the encrypted /initiate body that VpnServer.Logins reads) its answer.
 * After code 1 each upstream frame of TunReader (0x60, compressed length, LZO of length-prefixed
 * packets) comes back as one frame of the same layout per packet, the packet echoed to its sender.
 * Settings for main(): -Dvpn.users (stubs/data/users.json), -Dvpn.capacity (20),
 * -Dvpn.proxyPort (the profile's proxy port, 8080).
 */
public class PlainVpnServer {
    static final int FRAME_MARKER = 0x60;

    final VpnServer.Logins logins;
    private final int[] ports;
    private final List<ServerSocket> servers = new ArrayList<>();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    public PlainVpnServer(File users, int capacity, int... ports) {
        this.logins = new VpnServer.Logins(users, capacity);
        this.ports = ports;
    }

    public static void main(String[] args) throws Exception {
        new PlainVpnServer(new File(System.getProperty("vpn.users", "stubs/data/users.json")),
                Integer.getInteger("vpn.capacity", 20), 8553, 8181, Integer.getInteger("vpn.proxyPort", 8080)).start();
        System.out.println("VPN stand-in (plain) on 127.0.0.1:8553, 8181 and " + Integer.getInteger("vpn.proxyPort", 8080));
    }

    public PlainVpnServer start() throws IOException {
        for (int port : ports) {
            ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            servers.add(server);
            VpnServer.accept(server, clients, this::serve, "plain-standin-" + port);
        }
        return this;
    }

    public void stop() throws IOException {
        for (ServerSocket server : servers) {
            server.close();
        }
        for (Socket s : clients) {
            s.close();
        }
    }

    private void serve(Socket s) {
        VpnServer.Session session = null;
        try {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            for (String head; (head = VpnServer.readHead(in)) != null; ) {
                head = head.replaceFirst("^(\r\n)+", ""); // line breaks the injection put before a request
                byte[] body = VpnServer.readBody(in, head.isEmpty() ? 0 : VpnServer.contentLength(head));
                if (head.isEmpty()) {
                    continue;
                } else if (head.startsWith("CONNECT ")) {
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                } else if (!head.contains(" /initiate ")) {
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                } else {
                    session = logins.login(new String(body, StandardCharsets.UTF_8));
                    out.write(VpnServer.reply(session.reply));
                    out.flush();
                    if (session.host != 0) {
                        echoFrames(new DataInputStream(in), out);
                    }
                    return;
                }
                out.flush();
            }
        } catch (Exception e) {
            // the client went away or sent what this server does not read
        } finally {
            VpnServer.hangUp(logins, session, clients, s);
        }
    }

    private static void echoFrames(DataInputStream in, OutputStream out) throws IOException {
        for (int marker; (marker = in.read()) >= 0; ) {
            if (marker != FRAME_MARKER) {
                throw new IOException("not a frame: " + marker);
            }
            byte[] compressed = new byte[in.readInt()];
            in.readFully(compressed);
            ByteBuffer plain = ByteBuffer.wrap(VpnServer.lzo(false, compressed, compressed.length, 65536));
            while (plain.remaining() >= 4) {
                byte[] packet = new byte[plain.getInt()];
                plain.get(packet);
                out.write(frame(VpnServer.echo(packet)));
            }
            out.flush();
        }
    }

    /** One downstream frame: the marker, the compressed length, LZO of the length-prefixed packet. */
    static byte[] frame(byte[] packet) throws IOException {
        byte[] plain = ByteBuffer.allocate(packet.length + 4).putInt(packet.length).put(packet).array();
        byte[] compressed = VpnServer.lzo(true, plain, plain.length, plain.length + plain.length / 16 + 67);
        return ByteBuffer.allocate(compressed.length + 5).put((byte) FRAME_MARKER).putInt(compressed.length).put(compressed).array();
    }
}

// Stands in for the SeldeTec VPN server's SSL side (port 443): TLS, CONNECT, the encrypted /initiate login, echoed LZO packet frames.
package standin;

import com.seldetec.crypto.AesCipher;
import com.seldetec.vpn.seldetec.AppConfig;

import org.anarres.lzo.LzoCompressor1x_1;
import org.anarres.lzo.LzoDecompressor1x_safe;
import org.anarres.lzo.LzoTransformer;
import org.anarres.lzo.lzo_uintp;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Listens on 127.0.0.1, presents the key of assets/seldetec.crt, answers CONNECT as a proxy does,
 * checks the login against a users file, and echoes each IP packet back to its sender.
 * Settings for main(): -Dvpn.port (443), -Dvpn.users (stubs/data/users.json), -Dvpn.capacity (20),
 * -Dvpn.keystore (stubs/data/vpn-server.p12).
 */
public class VpnServer {
    static final byte TYPE_DATA = 1;
    private static final char[] KEY_PASSWORD = "standin".toCharArray();

    final Logins logins;
    private final int port;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private SSLServerSocket server;

    public VpnServer(int port, File users, int capacity) {
        this.port = port;
        this.logins = new Logins(users, capacity);
    }

    public static void main(String[] args) throws Exception {
        VpnServer s = new VpnServer(Integer.getInteger("vpn.port", 443),
                new File(System.getProperty("vpn.users", "stubs/data/users.json")), Integer.getInteger("vpn.capacity", 20));
        s.start();
        System.out.println("VPN stand-in (SSL) on 127.0.0.1:" + s.port);
    }

    public VpnServer start() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("vpn.keystore", "stubs/data/vpn-server.p12"))) {
            keys.load(in, KEY_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, KEY_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        accept(server, clients, this::serve, "vpn-standin");
        return this;
    }

    /** Accepts clients on server until it closes, serving each on a thread of its own. */
    static void accept(ServerSocket server, Set<Socket> clients, Consumer<Socket> serve, String name) {
        new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    clients.add(s);
                    Thread t = new Thread(() -> serve.accept(s), name + "-client");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, name).start();
    }

    /** Ends a client's connection and frees its login. */
    static void hangUp(Logins logins, Session session, Set<Socket> clients, Socket s) {
        logins.release(session);
        clients.remove(s);
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public void stop() throws IOException {
        server.close();
        for (Socket s : clients) {
            s.close();
        }
    }

    private void serve(Socket s) {
        Session session = null;
        try {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String head = readHead(in);
            if (head != null && head.startsWith("CONNECT ")) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                head = readHead(in);
            }
            if (head == null || !head.contains(" /initiate ")) {
                return;
            }
            session = logins.login(new String(readBody(in, contentLength(head)), StandardCharsets.UTF_8));
            out.write(reply(session.reply));
            out.flush();
            if (session.host == 0) {
                return;
            }
            DataInputStream frames = new DataInputStream(in);
            for (byte[] packet; (packet = readSslFrame(frames)) != null; ) {
                out.write(sslFrame(echo(packet)));
                out.flush();
            }
        } catch (Exception e) {
            // the client went away or sent what this server does not read
        } finally {
            hangUp(logins, session, clients, s);
        }
    }

    /** An HTTP reply carrying a login answer; header and body go out in one write. */
    static byte[] reply(JSONObject json) {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length + "\r\n\r\n";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head.getBytes(StandardCharsets.US_ASCII), 0, head.length());
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    /** Reads a request or reply head up to its blank line; null at end of stream. */
    static String readHead(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        while (b.length() < 8192 && (b.length() < 4 || !b.substring(b.length() - 4).equals("\r\n\r\n"))) {
            int c = in.read();
            if (c < 0) {
                return null;
            }
            b.append((char) c);
        }
        return b.toString();
    }

    static int contentLength(String head) {
        for (String line : head.split("\r\n")) {
            if (line.toLowerCase().startsWith("content-length:")) {
                return Integer.parseInt(line.substring(15).trim());
            }
        }
        return 0;
    }

    static byte[] readBody(InputStream in, int length) throws IOException {
        byte[] body = new byte[length];
        new DataInputStream(in).readFully(body);
        return body;
    }

    /** LZO1X compression or decompression into at most max bytes. */
    static byte[] lzo(boolean compress, byte[] in, int length, int max) throws IOException {
        byte[] out = new byte[max];
        lzo_uintp n = new lzo_uintp(max);
        int rc = compress ? new LzoCompressor1x_1().compress(in, 0, length, out, 0, n)
                : new LzoDecompressor1x_safe().decompress(in, 0, length, out, 0, n);
        if (rc != LzoTransformer.LZO_E_OK) {
            throw new IOException("LZO error " + rc);
        }
        return Arrays.copyOf(out, n.value);
    }

    /**
     * Reads one frame of LocalPacketEncoder (0x60, length + 5, 0xf0, plain length, LZO of a
     * length-prefixed packet) and returns the packet; null at end of stream.
     */
    static byte[] readSslFrame(DataInputStream in) throws IOException {
        if (in.read() < 0) {
            return null;
        }
        byte[] compressed = new byte[in.readInt() - 5];
        in.readByte();
        int plainLength = in.readInt();
        in.readFully(compressed);
        ByteBuffer plain = ByteBuffer.wrap(lzo(false, compressed, compressed.length, plainLength));
        byte[] packet = new byte[plain.getInt()];
        plain.get(packet);
        return packet;
    }

    /** Frames a packet as RemotePacketDecoder reads it: length + 5, type, plain length, LZO of (length + 1, type, packet). */
    static byte[] sslFrame(byte[] packet) throws IOException {
        byte[] inner = ByteBuffer.allocate(packet.length + 5).putInt(packet.length + 1).put(TYPE_DATA).put(packet).array();
        byte[] compressed = lzo(true, inner, inner.length, inner.length + inner.length / 16 + 67);
        return ByteBuffer.allocate(compressed.length + 9).putInt(compressed.length + 5).put((byte) 0xf0)
                .putInt(inner.length).put(compressed).array();
    }

    /** The answer to an IP packet: the packet addressed back to its sender (addresses and ports swapped). */
    static byte[] echo(byte[] packet) {
        byte[] r = packet.clone();
        int version = r.length > 0 ? (r[0] >> 4) & 15 : 0;
        if (version == 4 && r.length >= 20) {
            int ihl = (r[0] & 15) * 4;
            swap(r, 12, 16, 4);
            if ((r[9] == 6 || r[9] == 17) && r.length >= ihl + 4) {
                swap(r, ihl, ihl + 2, 2);
            }
            r[10] = 0;
            r[11] = 0;
            int sum = 0;
            for (int i = 0; i < ihl; i += 2) {
                sum += ((r[i] & 255) << 8) | (r[i + 1] & 255);
            }
            while ((sum >>> 16) != 0) {
                sum = (sum & 0xffff) + (sum >>> 16);
            }
            sum = ~sum & 0xffff;
            r[10] = (byte) (sum >> 8);
            r[11] = (byte) sum;
        } else if (version == 6 && r.length >= 40) {
            swap(r, 8, 24, 16);
        }
        return r;
    }

    private static void swap(byte[] b, int a, int c, int n) {
        for (int i = 0; i < n; i++) {
            byte t = b[a + i];
            b[a + i] = b[c + i];
            b[c + i] = t;
        }
    }

    /** A login's answer and, for code 1, the user and pool address it holds until released. */
    static final class Session {
        final JSONObject reply;
        final String user;
        final int host;

        Session(JSONObject reply, String user, int host) {
            this.reply = reply;
            this.user = user;
            this.host = host;
        }
    }

    /** The users file (name, password, end date, session limit), the address pool and the open sessions. */
    static final class Logins {
        private final File users;
        private final int capacity;
        private final Map<String, Integer> open = new HashMap<>();
        private final BitSet pool = new BitSet();

        Logins(File users, int capacity) {
            this.users = users;
            this.capacity = capacity;
        }

        /**
         * Answers an /initiate body, AES-encrypted with AppConfig.passwordKey: code 1 with an
         * address 10.8.0.x, 2 wrong user or password, 3 past the end date, 4 over the user's
         * session limit, 5 no address left.
         */
        synchronized Session login(String encrypted) throws Exception {
            JSONObject auth = new JSONObject(AesCipher.decrypt(AppConfig.passwordKey, encrypted.trim()));
            String name = auth.optString("username");
            JSONObject user = null;
            JSONArray list = new JSONObject(new String(Files.readAllBytes(users.toPath()), StandardCharsets.UTF_8)).getJSONArray("users");
            for (int i = 0; i < list.length(); i++) {
                if (list.getJSONObject(i).getString("name").equals(name)) {
                    user = list.getJSONObject(i);
                }
            }
            JSONObject reply = new JSONObject().put("ip", "");
            int host = pool.nextClearBit(2);
            int code;
            if (user == null || !user.getString("password").equals(auth.optString("password"))) {
                code = 2;
            } else if (LocalDate.parse(user.getString("ends")).isBefore(LocalDate.now())) {
                code = 3;
            } else if (open.getOrDefault(name, 0) >= user.optInt("sessions", 1)) {
                code = 4;
            } else if (host > capacity + 1) {
                code = 5;
            } else {
                code = 1;
                pool.set(host);
                open.merge(name, 1, Integer::sum);
                reply.put("ip", "10.8.0." + host).put("expires", user.getString("ends"));
                return new Session(reply.put("code", code), name, host);
            }
            return new Session(reply.put("code", code), name, 0);
        }

        synchronized void release(Session session) {
            if (session != null && session.host != 0) {
                pool.clear(session.host);
                open.merge(session.user, -1, Integer::sum);
            }
        }
    }
}

// Stands in for the config web service (www.configs.example, www.servers.example, www.vpn-service.example), reached as an HTTP forward proxy.
package standin;

import com.seldetec.vpn.seldetec.AppConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Listens on 127.0.0.1 and answers absolute-URI requests ("GET http://host/path") as a forward
 * proxy would, so the app reaches it through http.proxyHost / http.proxyPort. Every reply is built
 * from the files in the data folder at request time:
 * conf.json (profile name to its file's address) as is; profiles/NAME.json, DES-encrypted with
 * AppConfig.saltValue as MainActivity.decrypt reads it (404 when the file is absent);
 * servers.json (name to address) as server.json with each address encrypted the same way;
 * welcome.json's status and welcome_msg. Other hosts get 502, as from a proxy that cannot reach them.
 * Settings for main(): port as first argument or -Dconfig.port (8089), -Dconfig.data (stubs/data).
 */
public class ConfigServer {
    static final String CONFIGS = "www.configs.example", SERVERS = "www.servers.example", WELCOME = "www.vpn-service.example";

    private final int port;
    private final File data;
    private HttpServer server;

    public ConfigServer(int port, File data) {
        this.port = port;
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("config.port", 8089);
        ConfigServer s = new ConfigServer(port, new File(System.getProperty("config.data", "stubs/data"))).start();
        System.out.println("Config stand-in on 127.0.0.1:" + s.getPort()
                + "; start the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.getPort());
    }

    public ConfigServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The port it listens on (the one chosen by the system when started with port 0). */
    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":.*", "");
        String path = uri.getPath();
        int status = 404;
        String body = "not found: " + host + path;
        try {
            if (!host.equals(CONFIGS) && !host.equals(SERVERS) && !host.equals(WELCOME)) {
                status = 502;
                body = "unknown host: " + host;
            } else if (host.equals(CONFIGS) && path.equals("/conf.json")) {
                status = 200;
                body = read("conf.json").toString();
            } else if (host.equals(CONFIGS) && path.matches("/profiles/[^/]+\\.json")) {
                File f = new File(data, path.substring(1));
                if (f.isFile()) {
                    status = 200;
                    body = encrypt(new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).toString());
                }
            } else if (host.equals(SERVERS) && path.equals("/server.json")) {
                JSONObject plain = read("servers.json"), list = new JSONObject();
                for (Iterator<String> names = plain.keys(); names.hasNext(); ) {
                    String name = names.next();
                    list.put(name, encrypt(plain.getString(name)));
                }
                status = 200;
                body = list.toString();
            } else if (host.equals(WELCOME) && path.equals("/index.php/api/security/Welcome_msg")) {
                JSONObject w = read("welcome.json");
                status = 200;
                body = new JSONObject().put("status", w.getBoolean("status")).put("welcome_msg", w.getString("welcome_msg")).toString();
            }
        } catch (JSONException | GeneralSecurityException e) {
            status = 500;
            body = "bad data file: " + e.getMessage();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", status == 200 && !path.startsWith("/profiles/") ? "application/json" : "text/plain");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject read(String name) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8));
    }

    /** The inverse of MainActivity.decrypt: DES (ECB, PKCS5) keyed by AppConfig.saltValue, then Base64. */
    static String encrypt(String plain) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec(AppConfig.saltValue.getBytes(StandardCharsets.UTF_8))));
        return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }
}

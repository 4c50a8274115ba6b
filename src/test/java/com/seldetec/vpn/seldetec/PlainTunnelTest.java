/*
 * Drives the plain tunnel end to end against PlainVpnServer, with ShadowVpnBuilder handing over
 * the tun's other end as a socket. It checks reconnecting through ConnectivityReceiver once a
 * network returns, ProxyConnector's request sequence against a scripted socket server, and
 * HttpResponseReader on long or split replies. AppConfig's config, ProxyConnector.proxyHost,
 * ShadowVpnBuilder.peer and the LocalBroadcastManager singleton are static and outlive a test.
 * setUp resets the singleton and the host, and each test sets the config it needs. await polls a
 * condition while draining the main looper, because the service posts its work there.
 */
package com.seldetec.vpn.seldetec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.seldetec.crypto.AesCipher;
import com.seldetec.vpn.seldetec.error.ConfigReceiveException;
import com.seldetec.vpn.seldetec.error.ProxyUnreachableException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import standin.PlainVpnServer;
import standin.ShadowVpnBuilder;

/** The plain tunnel through ProxyConnector, and reconnecting by itself. */
@RunWith(RobolectricTestRunner.class)
public class PlainTunnelTest {
    /**
     * notifications is how awaitEnd sees that a run has finished.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Before
    public void setUp() throws Exception {
        // A fresh LocalBroadcastManager: earlier tests' activities stay registered with the old one.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // Clearing the private static field makes the next getInstance build a new manager.
        instance.setAccessible(true);
        instance.set(null, null);
        AppConfig.init(app);
        // Keeps every proxy connection on the loopback interface.
        ProxyConnector.proxyHost = "127.0.0.1";
    }

    /**
     * Polls up to 200 times, 50 ms apart (about 10 seconds), idling the main looper each round so
     * posted work runs. It then asserts, so a timeout fails the test.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The password is stored encrypted with AppConfig.passwordKey, the form the SSL test decrypts
     * it from. commit writes synchronously, before the service reads it.
     */
    private void login(String username, String password) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("current_address", "127.0.0.1")
                .putString("username", username).putString("password", AesCipher.encrypt(AppConfig.passwordKey, password)).commit();
    }

    /** Starts BitVPN as Android does once the app asks for it. */
    private BitVPN startVpn() {
        // Cancelling first makes notification 0 in awaitEnd belong to this run only.
        notifications.cancelAll();
        // create then startCommand with flags 0 and start id 1, as Android would run them.
        return Robolectric.buildService(BitVPN.class, new Intent(app, BitVPN.class)).create().startCommand(0, 1).get();
    }

    // The run has ended once the "not connected" notification shows.
    private void awaitEnd() throws InterruptedException {
        await(() -> shadowOf(notifications).getNotification(0) != null);
    }

    @Test
    public void packetComesBackThroughThePlainTunnelAndRefusedLoginIsReported() throws Exception {
        // The subscription ends 30 days from the day the test runs, so it is always active.
        File users = File.createTempFile("users", ".json"); // the one active subscription
        Files.write(users.toPath(), ("{\"users\": [{\"name\": \"tester\", \"password\": \"s3cret\", \"ends\": \""
                + LocalDate.now().plusDays(30) + "\"}]}").getBytes(StandardCharsets.UTF_8));
        int port;
        // Opening and closing a socket on port 0 finds a free port for the server to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        PlainVpnServer server = new PlainVpnServer(users, 20, port).start();
        // Protocol 2 with the proxy host and port aimed at the server, so the app reaches it
        // through the proxy settings.
        AppConfig.setConfig(new JSONObject().put("protocol", 2).put("use_proxy", true).put("proxy_host", "127.0.0.1")
                .put("proxy_port", port).put("injection_host", "free.example"));
        // Cleared so the await below waits for this run's tun.
        ShadowVpnBuilder.peer = null;
        // 40 bytes are allocated and 32 are given; the last eight stay zero, matching the 40 in
        // the length field.
        byte[] packet = ByteBuffer.allocate(40).put(new byte[] {0x45, 0, 0, 40, 0, 1, 0, 0, 64, 17, 0, 0,
                10, 8, 0, 2, (byte) 192, 0, 2, 53, (byte) 0x9c, 0x40, 0, 53, 0, 20, 0, 0, 'p', 'i', 'n', 'g'}).array();
        byte[] echo = new byte[40];
        login("tester", "s3cret");
        BitVPN vpn = startVpn();
        // The peer appears once the service has established its tun.
        await(() -> ShadowVpnBuilder.peer != null);
        // Writing to the peer is the device sending this packet into the tun.
        ShadowVpnBuilder.peer.write(ByteBuffer.wrap(packet));
        ShadowVpnBuilder.peer.socket().setSoTimeout(10000);
        // Blocks until exactly 40 bytes come back, or the 10-second timeout fires.
        new DataInputStream(ShadowVpnBuilder.peer.socket().getInputStream()).readFully(echo);
        // Android wakes the tun reader when its stream closes; here the device's other end does.
        ShadowVpnBuilder.peer.shutdownOutput();
        vpn.disconnect(true); // the user disconnects
        awaitEnd();
        // The tun got the address the server assigned.
        assertEquals("10.8.0.2", ShadowVpnBuilder.address);
        // In an IPv4 header the source is bytes 12–15 and the destination is bytes 16–19, so the
        // echo comes from where the packet was sent.
        assertArrayEquals(Arrays.copyOfRange(packet, 16, 20), Arrays.copyOfRange(echo, 12, 16));
        // Everything after the 8-byte UDP header comes back unchanged.
        assertArrayEquals(Arrays.copyOfRange(packet, 28, 40), Arrays.copyOfRange(echo, 28, 40));

        // A one-element array lets the anonymous receiver hand the intent out.
        Intent[] failed = new Intent[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                failed[0] = intent;
            }
        }, new IntentFilter(BitVPN.ACTION_INTERNAL_CONNECTION_FAILED));
        login("tester", "wrong");
        startVpn();
        awaitEnd();
        // A refused login must both broadcast the failure and show the server's message.
        await(() -> failed[0] != null && "Authentication Failed. Username or password incorrect".equals(ShadowToast.getTextOfLatestToast()));
        // The server and users file are cleaned up only when the test reaches its end.
        server.stop();
        users.delete();
    }

    @Test
    public void endedServiceWaitsForANetworkThenStartsInTheBackground() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The receiver is disabled until the service ends; its enabled state is what the test
        // waits for.
        ComponentName receiver = new ComponentName(app, ConnectivityReceiver.class);
        login("tester", "s3cret");
        // An empty address overwrites the one login stored.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("current_address", "").commit();
        BitVPN vpn = startVpn(); // no server address: the run ends without giving up
        awaitEnd();
        // With no active network at destroy time, the service is expected to arm the receiver
        // rather than restart.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        vpn.onDestroy(); // Android's part once the service stopped itself
        await(() -> app.getPackageManager().getComponentEnabledSetting(receiver) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        // No service is started while the network is down.
        assertNull(shadowOf(app).getNextStartedService());

        // A connected Wi-Fi network, then the connectivity broadcast; idling delivers it to the
        // receiver.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BitVPN.class.getName(), started.getComponent().getClassName());
        // The restart carries started_bg so the service knows it was started in the background.
        assertTrue(started.getBooleanExtra("started_bg", false));
    }

    /** A stand-in proxy and server: answers each request it reads with the next reply, a few bytes a write. */
    private static CompletableFuture<String> fake(ServerSocket server, String... replies) {
        // Runs on the common pool and serves one connection. For each reply, it reads the request
        // byte by byte until the blank line, then reads a body as long as Content-Length, records
        // both and writes the reply. The reply goes out in 9-byte writes 15 ms apart, so the
        // client sees it split across reads. An EOF before a request's end fails the future, and
        // so does any other exception.
        return CompletableFuture.supplyAsync(() -> {
            StringBuilder heard = new StringBuilder();
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                for (String reply : replies) {
                    String seen = "";
                    while (!seen.endsWith("\r\n\r\n")) {
                        int c = in.read();
                        if (c < 0) {
                            throw new EOFException();
                        }
                        seen += (char) c;
                    }
                    // The regex keeps the digits after "Content-Length: "; without that header the
                    // body is taken as empty.
                    int length = seen.contains("Content-Length: ") ? Integer.parseInt(seen.replaceAll("(?s).*Content-Length: (\\d+).*", "$1")) : 0;
                    // ISO-8859-1 maps each byte to one char, so the recorded body keeps its exact
                    // bytes.
                    heard.append(seen).append(new String(in.readNBytes(length), StandardCharsets.ISO_8859_1));
                    // A 38-character reply, for example, goes out as writes starting at 0, 9, 18,
                    // 27 and 36: five writes.
                    for (int i = 0; i < reply.length(); i += 9) {
                        out.write(reply.substring(i, Math.min(i + 9, reply.length())).getBytes(StandardCharsets.UTF_8));
                        out.flush();
                        Thread.sleep(15);
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return heard.toString();
        });
    }

    private BitVPN vpn() {
        // The service is not created, so mainHandler is set here to a handler on the main looper.
        BitVPN vpn = Robolectric.buildService(BitVPN.class).get();
        vpn.mainHandler = new Handler(Looper.getMainLooper());
        return vpn;
    }

    @Test
    public void injectionIsBuiltFromTheProfileAndRepliesSplitAcrossReadsAreWhole() throws Exception {
        // A profile with a HEAD injection request, a front query and tweak type 1; the expected
        // request text below is built from these values.
        AppConfig.setConfig(new JSONObject().put("injection_host", "free.example").put("injection_method", "HEAD")
                .put("injection_line_count", 3).put("front_query", "free.example@").put("tweak_type", 1));
        login("tester", "s3cret");
        String body = "{\"code\":1,\"ip\":\"10.8.0.9\",\"expires\":\"2030-01-01\"}";
        BitVPN vpn = vpn();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The three replies answer, in order, the injection request, the CONNECT and the login
            // POST.
            CompletableFuture<String> heard = fake(server, "HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n",
                    "HTTP/1.1 200 Connection established\r\n\r\n",
                    "HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
            SocketChannel channel = SocketChannel.open();
            channel.configureBlocking(false);
            // On success the channel is registered with the returned selector, with a Packet as
            // its key's attachment.
            Selector selector = ProxyConnector.openTunnel(vpn, channel, Selector.open(), (InetSocketAddress) server.getLocalSocketAddress(),
                    ByteBuffer.allocate(32768), ProxyConnector.modeAuth);
            assertTrue(channel.keyFor(selector).attachment() instanceof Packet);
            // The assigned address comes from the login reply's body, which arrived in 9-byte
            // pieces.
            assertEquals("10.8.0.9", vpn.assignedIp);
            // The front query is put before the server address, and 8553 is the port the CONNECT
            // targets.
            String target = "free.example@127.0.0.1:8553";
            // Pins the exact bytes in order. The HEAD request carries Host and X-Online-Host, and
            // an extra line ending follows before the CONNECT. The fake counts that line ending as
            // the start of the second request. Then comes the POST to /initiate.
            assertTrue(heard.get().startsWith("HEAD http://free.example/ HTTP/1.1\r\nHost: free.example\r\nX-Online-Host: " + target
                    + "\r\n\r\n\r\nCONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\nPOST /initiate HTTP/1.1\r\n"));
        }
    }

    @Test
    public void refusedTunnelAndBrokenLoginReplyRaiseTheirErrors() throws Exception {
        // Injection mode 2: the CONNECT is expected first, and a 403 to it is a refusal.
        AppConfig.setConfig(new JSONObject().put("injection_host", "free.example").put("injection_mode", 2));
        login("tester", "s3cret");
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            InetSocketAddress address = (InetSocketAddress) server.getLocalSocketAddress();
            CompletableFuture<String> heard = fake(server, "HTTP/1.1 403 Forbidden\r\n\r\n", "HTTP/1.1 200 OK\r\n\r\n");
            // Mode 0 is the last argument here.
            assertThrows(ProxyUnreachableException.class, () -> ProxyConnector.openChannel(vpn(), Selector.open(), address, ByteBuffer.allocate(8192), 0));
            assertTrue(heard.get().startsWith("CONNECT 127.0.0.1:8553 HTTP/1.1\r\n"));

            // With injection off, the fake answers the login straight away. Its reply promises 40
            // body bytes but sends 10 and then closes, so the body ends early.
            AppConfig.setConfig(new JSONObject().put("enable_injection", false));
            fake(server, "HTTP/1.1 200 OK\r\nContent-Length: 40\r\n\r\n{\"code\":1,");
            SocketChannel channel = SocketChannel.open();
            channel.configureBlocking(false);
            assertThrows(ConfigReceiveException.class, () -> ProxyConnector.openTunnel(vpn(), channel, Selector.open(), address,
                    ByteBuffer.allocate(32768), ProxyConnector.modeAuth));
            // A failed login closes the channel it was given.
            assertFalse(channel.isOpen());
        }
    }

    @Test
    public void replyBodiesLongerThanTheBufferOrSplitOverReadsComeWhole() {
        // 9000 bytes of 'x' make a body far longer than one small read.
        byte[] body = new byte[9000];
        Arrays.fill(body, (byte) 'x');
        byte[] reply = ("HTTP/1.1 200 OK\r\nContent-Length: 9000\r\n\r\n" + new String(body, StandardCharsets.US_ASCII))
                .getBytes(StandardCharsets.US_ASCII);
        HttpResponseReader reader = new HttpResponseReader();
        // Fed whole, the reply yields one message with the full body.
        reader.feed(ByteBuffer.wrap(reply));
        assertArrayEquals(body, ((HttpResponse) reader.parsedMessages.get(0)).getBody());
        // The first 100 bytes are the 41-byte header block and 59 body bytes.
        reader.feed(ByteBuffer.wrap(reply, 0, 100));
        // Expects parsedMessages to hold only what the latest feed completed: the earlier message
        // is gone and the partial one is not there yet.
        assertTrue(reader.parsedMessages.isEmpty());
        reader.feed(ByteBuffer.wrap(reply, 100, reply.length - 100));
        assertArrayEquals(body, ((HttpResponse) reader.parsedMessages.get(0)).getBody());
    }
}

/*
 * Logs in and carries packets over the SSL tunnel by driving MainActivity's connect button.
 * VpnServer runs on port 443, and BitVPNSSL is bound and started by hand where Android would do
 * it. setUp writes a users file, starts the server and resets static state on MainActivity,
 * BitVPN, AppConfig and ShadowVpnBuilder, because these outlive each activity. It then opens the
 * screen and sets a protocol-1 profile. connect binds the service, taps connect, grants VPN
 * consent and starts the service from the intent the app issued. tearDown stops any tunnel and
 * waits for its two CLEAR_UI broadcasts before the next test. The tests cover login checks,
 * refused logins, failover to the next server, packet echo and byte counts, disconnect, declined
 * consent and the server hanging up. A final test reads a login reply that arrives in 8-byte
 * pieces.
 */
package com.seldetec.vpn.seldetec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.seldetec.crypto.AesCipher;
import com.seldetec.vpn.seldetec.ssl.AuthCallback;
import com.seldetec.vpn.seldetec.ssl.AuthStatus;
import com.seldetec.vpn.seldetec.ssl.Authenticator;
import com.seldetec.vpn.seldetec.ssl.SessionConfig;
import com.seldetec.vpn.seldetec.ssl.SocketConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.ShadowVpnBuilder;
import standin.VpnServer;

/** Log in and carry packets over the SSL tunnel to the VPN stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SslTunnelTest {
    /**
     * Used both as the users file's end date and in the expected success toast.
     */
    private static final String EXPIRES = LocalDate.now().plusDays(30).toString();
    private File users;
    private VpnServer server;
    private ActivityController<MainActivity> screen;
    private MainActivity activity;
    private MainTabFragment tab;
    private ShadowApplication app;
    private BitVPNSSL vpn;
    /**
     * Counts CLEAR_UI broadcasts so tearDown knows the tunnel has fully ended.
     */
    private final AtomicInteger cleared = new AtomicInteger();
    private final BroadcastReceiver clearCounter = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            cleared.incrementAndGet();
        }
    };

    @Before
    public void setUp() throws Exception {
        // The only active subscription: the bundled users plus one added here.
        JSONObject file = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/users.json")), StandardCharsets.UTF_8));
        file.getJSONArray("users").put(new JSONObject().put("name", "tester").put("password", "s3cret")
                .put("ends", EXPIRES).put("sessions", 1));
        users = File.createTempFile("users", ".json");
        Files.write(users.toPath(), file.toString().getBytes(StandardCharsets.UTF_8));
        // Runs with 20 as the last argument; the refused-login test restarts it with 0 and then
        // expects the server-full message.
        server = new VpnServer(443, users, 20).start();
        // Statics carry over from the previous test's activity and service, so each is reset
        // before the screen opens.
        MainActivity.vpnState = VpnState.Stopped;
        BitVPN.currentState = 0;
        MainActivity.serviceBound = false;
        MainActivity.tunnel = null;
        MainActivity.permissionDenied = false;
        MainActivity.serverIndex = 0;
        AppConfig.uploadTotal = 0;
        AppConfig.downloadTotal = 0;
        ShadowVpnBuilder.peer = null;
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        // The connect tests type into this fragment's username and password fields.
        tab = (MainTabFragment) MainActivity.homeFragment;
        app = shadowOf(activity.getApplication());
        LocalBroadcastManager.getInstance(activity).registerReceiver(clearCounter, new IntentFilter(BitVPN.ACTION_CLEAR_UI));
        // Lets the new screen's posted work run before the profile is set.
        idle();
        // What choosing a protocol-1 profile leaves behind.
        AppConfig.setConfig(new JSONObject().put("protocol", 1).put("host", "localhost"));
    }

    @After
    public void tearDown() throws Exception {
        try {
            // A tunnel ends with two CLEAR_UI broadcasts (stop receiver, worker); wait for both
            // here so that none reaches the next test.
            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("stop_service"));
            // A peer exists only once a tunnel came up, and only then do two CLEAR_UI broadcasts
            // follow.
            if (ShadowVpnBuilder.peer != null) {
                await(() -> cleared.get() >= 2);
                ShadowVpnBuilder.peer.close();
            }
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(clearCounter);
            screen.destroy();
        } finally {
            server.stop();
            users.delete();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Like the plain-tunnel wait, but it idles once more after polling so work posted by the last
     * change runs before the assert.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        idle();
        assertTrue(done.getAsBoolean());
    }

    private void tap(String username, String password) {
        tab.username.setText(username);
        tab.password.setText(password);
        MainActivity.connectButton.performClick();
        idle();
    }

    /** Taps connect and does Android's part: binds and starts the service the app asked for. */
    private void connect(String username, String password) {
        // What choosing the local server leaves behind (a failure moves the choice on).
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("current_address", "127.0.0.1").commit();
        Intent intent = new Intent(activity, BitVPNSSL.class);
        ServiceController<BitVPNSSL> controller = Robolectric.buildService(BitVPNSSL.class, intent);
        vpn = controller.get();
        // Makes bindService for this intent hand the activity the binder from this service's
        // onBind.
        app.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(activity, BitVPNSSL.class), vpn.onBind(intent));
        tap(username, password);
        // VPN consent is asked; the user grants it.
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        // The app must have started BitVPNSSL, and that exact intent is used to create and start
        // the service.
        Intent started = app.getNextStartedService();
        assertEquals(BitVPNSSL.class.getName(), started.getComponent().getClassName());
        controller.withIntent(started).create().startCommand(0, 1);
    }

    /** The filter on the connect button's background; a layer drawable carries it on its layer. */
    private static ColorFilter buttonTint() {
        Drawable background = MainActivity.connectButton.getBackground();
        return background instanceof LayerDrawable ? ((LayerDrawable) background).getDrawable(0).getColorFilter() : background.getColorFilter();
    }

    private static void awaitToast(String text) throws InterruptedException {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loginChecksUsernameAndPasswordThenConnects() throws Exception {
        // A username of "abc" is refused, and so is an empty password; no service starts for
        // either.
        tap("abc", "s3cret");
        assertNotNull(tab.username.getError());
        tap("tester", "");
        assertNotNull(tab.password.getError());
        assertNull(app.getNextStartedService());

        connect("tester", "s3cret");
        awaitToast("Authentication successful! Your login expires on " + EXPIRES);
        // The password is saved encrypted with AppConfig.passwordKey.
        assertEquals("s3cret", AesCipher.decrypt(AppConfig.passwordKey,
                PreferenceManager.getDefaultSharedPreferences(activity).getString("password", "")));
        await(() -> ShadowVpnBuilder.peer != null);
        assertEquals("10.8.0.2", ShadowVpnBuilder.address);
    }

    @Test
    public void refusedLoginsGiveTheServersMessage() throws Exception {
        // Each refusal must return the state to Stopped before the next connect.
        connect("tester", "wrong");
        awaitToast("Authentication Failed. Username or password incorrect");
        await(() -> MainActivity.vpnState == VpnState.Stopped);
        connect("alice", "alice-pass");
        awaitToast("Your subscription has expired");
        await(() -> MainActivity.vpnState == VpnState.Stopped);
        server.stop();
        // Restarted with 0 as the last argument, the server is expected to report itself full.
        server = new VpnServer(443, users, 0).start();
        connect("tester", "s3cret");
        awaitToast("Sorry, the server you selected is full. Please try another server");
        // A full server leaves no tun.
        assertNull(ShadowVpnBuilder.peer);
    }

    @Test
    public void connectedTintsTheButtonAndFailureMovesToTheNextServer() throws Exception {
        // Starting at index 1, a failed login moves the index to 2, while the spinner keeps
        // position 1 and the button stays untinted.
        MainActivity.serverIndex = 1;
        connect("tester", "wrong");
        await(() -> MainActivity.serverIndex == 2);
        assertEquals(1, MainActivity.serversSpinner.getSelectedItemPosition());
        assertNull(buttonTint());

        connect("tester", "s3cret");
        await(() -> MainActivity.vpnState == VpnState.Started);
        // A started tunnel tints the button with a LightingColorFilter.
        assertTrue(buttonTint() instanceof LightingColorFilter);
    }

    @Test
    public void packetWrittenToTheTunComesBackAndCountsGrow() throws Exception {
        connect("tester", "s3cret");
        await(() -> ShadowVpnBuilder.peer != null);
        // IPv4/UDP from the assigned address to 192.0.2.53:53, with a payload that compresses.
        byte[] packet = ByteBuffer.allocate(60).put(new byte[] {0x45, 0, 0, 60, 0, 1, 0, 0, 64, 17, 0, 0,
                10, 8, 0, 2, (byte) 192, 0, 2, 53, (byte) 0x9c, 0x40, 0, 53, 0, 40, 0, 0}).array();
        ShadowVpnBuilder.peer.write(ByteBuffer.wrap(packet));
        ShadowVpnBuilder.peer.socket().setSoTimeout(10000);
        byte[] echo = new byte[60];
        new DataInputStream(ShadowVpnBuilder.peer.socket().getInputStream()).readFully(echo);
        // The echo's source is the sent destination, and its destination is the sent source.
        assertArrayEquals(Arrays.copyOfRange(packet, 16, 20), Arrays.copyOfRange(echo, 12, 16));
        assertArrayEquals(Arrays.copyOfRange(packet, 12, 16), Arrays.copyOfRange(echo, 16, 20));
        // Everything after the UDP header comes back unchanged.
        assertArrayEquals(Arrays.copyOfRange(packet, 28, 60), Arrays.copyOfRange(echo, 28, 60));

        // Download counts exactly the 60 echoed bytes; upload is only checked to be above zero.
        await(() -> AppConfig.uploadTotal > 0 && AppConfig.downloadTotal == 60);
        assertEquals("60B", ((TextView) activity.findViewById(R.id.download)).getText().toString());
        assertEquals(AppConfig.uploadTotal + "B", ((TextView) activity.findViewById(R.id.upload)).getText().toString());
        // The service runs in the foreground under notification id 5.
        assertEquals(5, shadowOf(vpn).getLastForegroundNotificationId());
    }

    @Test
    public void disconnectStopsTheServiceAndClearsTotals() throws Exception {
        connect("tester", "s3cret");
        await(() -> MainActivity.vpnState == VpnState.Started && ShadowVpnBuilder.peer != null);
        // A 20-byte header with no payload, sent to produce some download traffic.
        ShadowVpnBuilder.peer.write(ByteBuffer.wrap(new byte[] {0x45, 0, 0, 20, 0, 0, 0, 0, 64, 17, 0, 0, 10, 8, 0, 2, 10, 8, 0, 1}));
        await(() -> AppConfig.downloadTotal > 0);

        // Tapping connect while the tunnel is up disconnects.
        MainActivity.connectButton.performClick();
        await(() -> MainActivity.vpnState == VpnState.Stopped);
        assertEquals(BitVPNSSL.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(vpn).isStoppedBySelf());
        // Disconnecting resets both totals and removes the tint.
        assertEquals(0, AppConfig.uploadTotal);
        assertEquals(0, AppConfig.downloadTotal);
        assertNull(buttonTint());
        // The pipeline closed the tun: its other end reads the end of the stream.
        ShadowVpnBuilder.peer.socket().setSoTimeout(10000);
        // Skips the 20-byte echo of the packet above; after that the stream must be at its end.
        ShadowVpnBuilder.peer.socket().getInputStream().skip(20);
        assertEquals(-1, ShadowVpnBuilder.peer.socket().getInputStream().read());
    }

    @Test
    public void declinedVpnConsentStartsNoService() {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("current_address", "127.0.0.1").commit();
        tap("tester", "s3cret");
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // A declined consent leaves no service started and the state Stopped.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(app.getNextStartedService());
        assertEquals(VpnState.Stopped, MainActivity.vpnState);
    }

    @Test
    public void serviceDestroyedBeforeTheAppBindsItEndsQuietly() {
        // Passes if destroying an unbound service throws nothing.
        Robolectric.buildService(BitVPNSSL.class).create().destroy();
    }

    @Test
    public void serverHangingUpEndsTheTunnel() throws Exception {
        connect("tester", "s3cret");
        await(() -> MainActivity.vpnState == VpnState.Started && ShadowVpnBuilder.peer != null);
        // Stopping the server mid-tunnel must end the tunnel and stop the service itself.
        server.stop();
        await(() -> MainActivity.vpnState == VpnState.Stopped);
        assertTrue(shadowOf(vpn).isStoppedBySelf());
        // The tunnel has ended already: nothing is left for tearDown to stop.
        ShadowVpnBuilder.peer.close();
        ShadowVpnBuilder.peer = null;
    }

    @Test
    public void loginReplyArrivingInPiecesIsReadWholeWithTheSameDeviceToken() throws Exception {
        String body = "{\"code\":1,\"ip\":\"10.8.0.7\",\"expires\":\"" + EXPIRES + "\"}";
        byte[] reply = ("HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.US_ASCII);
        // Overrides both streams, so no socket is opened: the reply is read from memory and
        // requests are written into a discarded buffer.
        SocketConnection connection = new SocketConnection(new InetSocketAddress("127.0.0.1", 443), null) {
            @Override
            public InputStream openInputStream() {
                // A network that hands the reply over eight bytes at a time.
                return new FilterInputStream(new ByteArrayInputStream(reply)) {
                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        return super.read(b, off, Math.min(len, 8));
                    }
                };
            }

            @Override
            public OutputStream openOutputStream() {
                return new ByteArrayOutputStream();
            }
        };
        // Both callbacks do nothing; the outcome is read from the returned session.
        AuthCallback ignored = new AuthCallback() {
            @Override
            public void onAuthenticated(SessionConfig session) {
            }

            @Override
            public void onAuthError(String message, Exception e) {
            }
        };
        // Authenticate must keep reading until the whole body has arrived through the 8-byte
        // reads.
        SessionConfig session = new Authenticator(activity, ignored).authenticate(connection, new SessionConfig(activity));
        assertEquals(AuthStatus.SUCCESSFUL, session.getStatus());
        assertEquals("10.8.0.7", session.getIp());
        // Two calls must give the same checksum.
        assertEquals(AppConfig.getApkChecksum(activity), AppConfig.getApkChecksum(activity));
    }
}

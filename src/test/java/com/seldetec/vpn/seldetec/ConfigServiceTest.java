/*
 * Drives MainActivity under Robolectric against a local ConfigServer, which the app reaches as its
 * HTTP proxy through the http.proxyHost and http.proxyPort system properties. setUp starts the
 * server and sets those properties before building the activity, so its first requests already go
 * through the server; tearDown undoes this in reverse. Downloads finish on other threads and post
 * their results to the UI, so the tests poll with await, which sleeps and idles the main looper
 * until the spinners or the status text show the expected data.
 */
package com.seldetec.vpn.seldetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.ConfigServer;

/** The app's downloads from the config stand-in, reached as an HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
public class ConfigServiceTest {
    private ConfigServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which getPort then reports for the proxy
        // setting.
        server = new ConfigServer(0, new File("stubs/data")).start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // The activity's refresh timer is cancelled so that no refresh runs after destroy or leaks
        // into the next test.
        activity.refreshTimer.cancel();
        controller.destroy();
        server.stop();
        // The properties are cleared so that later tests in the same JVM do not send their
        // requests through a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 20 ms, about 10 seconds, idling the main looper each round so
        // that posted UI updates are applied.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private static List<Object> names(Spinner spinner) {
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            names.add(spinner.getItemAtPosition(i));
        }
        return names;
    }

    private void refreshFromMenu() throws InterruptedException {
        shadowOf(activity).clickMenuItem(R.id.refresh_config);
        // The refresh counts as done once "Local", a server from the served list, appears in the
        // servers spinner.
        await(() -> names(MainActivity.serversSpinner).contains("Local"));
    }

    private static void choose(Spinner spinner, String name) {
        spinner.setSelection(names(spinner).indexOf(name));
        // Idling delivers the selection callback, which is what updates AppConfig and the
        // preferences.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void menuRefreshListsServedProfilesAndServersLeavingOutAFailedProfile() throws Exception {
        refreshFromMenu();
        // Only profiles that download successfully are listed, in this order, and saved as
        // NAME.json in the files directory.
        assertEquals(Arrays.asList("DU", "ETISALAT", "SSL", "HTTP"), names(MainActivity.configSpinner));
        assertTrue(new File(activity.getFilesDir(), "HTTP.json").exists());
        assertFalse(new File(activity.getFilesDir(), "Retired.json").exists());
        assertEquals(7, MainActivity.serversSpinner.getCount());
        assertTrue(ShadowToast.showedToast("Server refresh complete"));
    }

    @Test
    public void profileLongPressReloadsOffTheUiThread() throws Exception {
        ProxySelector system = ProxySelector.getDefault();
        List<Thread> callers = new CopyOnWriteArrayList<>();
        // Wraps the default selector to record which thread asks for a proxy on each connection,
        // while delegating the actual choice to the original selector.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                callers.add(Thread.currentThread());
                return system.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                system.connectFailed(uri, address, e);
            }
        });
        // SSL is absent before the long press, so its appearance shows that the reload happened.
        assertFalse(names(MainActivity.configSpinner).contains("SSL"));
        try {
            assertTrue(MainActivity.configSpinner.performLongClick());
            await(() -> names(MainActivity.configSpinner).contains("SSL"));
        } finally {
            // The original selector is restored even if the wait fails, so later tests are not
            // affected.
            ProxySelector.setDefault(system);
        }
        assertTrue(ShadowToast.showedToast("Reloading configuration..."));
        assertTrue(ShadowToast.showedToast("Config reload completed"));
        // At least one request must have been made, and none of them may come from the main
        // looper's thread.
        assertFalse(callers.isEmpty());
        for (Thread t : callers) {
            assertNotSame(Looper.getMainLooper().getThread(), t);
        }
    }

    @Test
    public void choosingServedProfileAndServerSetsConfigAndAddress() throws Exception {
        refreshFromMenu();
        choose(MainActivity.configSpinner, "SSL");
        assertEquals(1, AppConfig.getProtocol());
        choose(MainActivity.configSpinner, "HTTP");
        assertEquals(2, AppConfig.getProtocol());
        // The HTTP profile's settings are applied on selection, including its proxy port of 8080.
        assertEquals(8080, AppConfig.getProxyPort());
        choose(MainActivity.serversSpinner, "Local");
        // Choosing a server stores its decrypted address and also saves its name in the default
        // preferences.
        assertEquals("127.0.0.1", AppConfig.getCurrentAddress(activity));
        assertEquals("Local", PreferenceManager.getDefaultSharedPreferences(activity).getString("current_server_name", ""));
    }

    @Test
    public void welcomeMessageReachesTheMarqueeAfterConnecting() throws Exception {
        // The expected text is read from the same welcome.json that the server answers with.
        String welcome = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/welcome.json").toPath())))
                .getString("welcome_msg");
        refreshFromMenu();
        choose(MainActivity.configSpinner, "HTTP");
        // Android's part: the receiver binds the plain service, which hands back its binder.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, BitVPN.class), Robolectric.buildService(BitVPN.class).get().onBind(null));
        // The connection-success broadcast is what starts the welcome-message fetch.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(BitVPN.ACTION_CONNECTION_SUCCESS));
        await(() -> welcome.contentEquals(MainActivity.statusText.getText()));
        // A TextView's marquee only scrolls while the view is selected.
        assertTrue(MainActivity.statusText.isSelected());
    }
}

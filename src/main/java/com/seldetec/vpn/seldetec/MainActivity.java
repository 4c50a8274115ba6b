/*
 * The main screen of the VPN client. On first launch it seeds the app's files directory with
 * profile, config and server JSON files, then builds the toolbar, a two-tab pager and one receiver
 * for local broadcasts from the VPN service and the downloaders. Network helpers fetch server and
 * config lists synchronously with OkHttp, save them as length-prefixed files through
 * writeConfigFile, keep parsed copies in static fields and hand UI work back to the main thread.
 * The receiver turns those broadcasts into UI state: it binds to the service on success, moves to
 * another server on failure, and formats the traffic counters and the log. Nearly all state is
 * static and shared, so onCreate must run before any helper that uses activityContext.
 */
package com.seldetec.vpn.seldetec;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.LightingColorFilter;
import android.net.VpnService;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import com.google.android.gms.analytics.Tracker;
import com.seldetec.vpn.seldetec.ssl.TunnelListener;

public class MainActivity extends AppCompatActivity implements Stoppable {


    /**
     * Only delegates to super; stop() also calls it directly with RESULT_OK when VPN consent has
     * already been given.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
    }
    private static LocalBroadcastManager broadcastManager;
    /**
     * Wraps a new VpnRestarter for the given context in a VpnServiceConnection. It stores that
     * connection in the static vpnConnection as well as returning it, so stopVpn and onDestroy
     * later unbind the same instance.
     */
    public static ServiceConnection createVpnConnection(Context context) {
        VpnRestarter restarter = new VpnRestarter(context);
        vpnConnection = new VpnServiceConnection(restarter);
        return vpnConnection;
    }
    /**
     * Reverses a DES encryption whose key is the bytes of AppConfig.saltValue. The input is
     * Base64-decoded, decrypted with the provider's default DES mode and padding, and turned into
     * text with the platform default charset. On any of the caught key, encoding, padding or
     * block-size failures, the stack trace is printed and the input string is returned unchanged,
     * so a caller cannot tell a failure from a result.
     */
    public static String decrypt(String cipher) {
        try {
            // DESKeySpec reads only the first 8 bytes of the key material and throws
            // InvalidKeyException when fewer than 8 are present.
            DESKeySpec keySpec = new DESKeySpec(AppConfig.saltValue.getBytes("UTF8"));
            SecretKey secretKeyFactory =
                    SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
            byte[] decodedKey = Base64.decode(cipher, Base64.DEFAULT);
            Cipher cipherInstance = Cipher.getInstance("DES");
            cipherInstance.init(Cipher.DECRYPT_MODE, secretKeyFactory);
            byte[] decrypted = cipherInstance.doFinal(decodedKey);
            String decryptKey = new String(decrypted);
            Log.d("A","Decrypted: " + cipher);

            return decryptKey;
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return cipher;
    }

    private static SeldeTecApplication application;
    private static String configDownloadFailedAction = "CONFIG_DOWNLOADED_FAILED";
    /**
     * Set in onCreate. writeConfigFile and populateSpinner dereference it, so calling them before
     * the activity is created throws NullPointerException.
     */
    private static Context activityContext;
    /**
     * Creates or overwrites one file in the app's private files directory. IOException from the
     * name check, the open or the write reaches the caller.
     */
    public static void writeConfigFile(String configJson, String configName) throws IOException {
        // return value unused; the content is written unchanged
        configJson.replace("\\r", "\r").replace("\\n", "\n");
        File f = new File(activityContext.getFilesDir().getAbsolutePath(), configName);
        String basePath = activityContext.getFilesDir().getCanonicalPath();
        // Canonical paths resolve ".." segments and links. A name such as "../shared_prefs/x",
        // which points outside the files directory, is therefore rejected before anything is
        // opened.
        if (!f.getCanonicalPath().startsWith(basePath + File.separator)) {
            throw new IOException("Invalid config name: " + configName);
        }
        FileOutputStream stream = new FileOutputStream(f);
        FileChannel channel = stream.getChannel();
        // length-prefixed content; the prefix counts bytes
        byte[] contentBytes = configJson.getBytes();
        // The layout is a 4-byte big-endian int, ByteBuffer's default order, followed by the
        // bytes. For example, "{}" becomes 6 bytes: 00 00 00 02 7B 7D.
        ByteBuffer buf = ByteBuffer.allocate(contentBytes.length + 4);
        buf.putInt(contentBytes.length);
        buf.put(contentBytes);
        // flip moves the limit to the end of the written data and the position to 0, so write
        // sends exactly the prefix and the content.
        buf.flip();
        try {
            channel.write(buf);
        } finally {
            // Closing in finally releases the file descriptor even when write throws; the
            // exception still propagates.
            channel.close();
            stream.close();
        }
    }
    public static Fragment subscriptionFragment;
    public static Fragment homeFragment;
    public static ProgressDialog progressDialog;
    static Button connectButton;
    /**
     * Moved between Stopped, Starting and Started only by the receiver below and by stopVpn.
     */
    static VpnState vpnState = VpnState.Stopped;
    /**
     * Set by a CONNECTION_FAILED broadcast and never cleared in this class. Once it is true,
     * stop() does nothing.
     */
    static boolean permissionDenied = false;
    static TextView statusText;

    static TextView uploadText;
    static TextView downloadText;
    /**
     * Counts calls to stop() that actually ran. Nothing here resets it, so after 10 such calls
     * stop() stops trying.
     */
    public static int prepareAttempts = 0;
    static TextView logText;
    /**
     * The server position to select on the next connection failure. The receiver advances it and
     * wraps it back to 0.
     */
    public static int serverIndex = 0;
    static JSONObject serversJson;
    static JSONObject configJson;
    public static Spinner configSpinner;
    public static Spinner serversSpinner;
    /**
     * Per instance. It is replaced with a fresh Timer whenever it is cancelled.
     */
    Timer refreshTimer = new Timer();
    static boolean tunnelReady;
    static boolean pendingUpdate;

    /**
     * Fills the spinner with the top-level keys of the JSON object, in the order its key iterator
     * returns them; the values are not used. An empty object gives an empty spinner.
     */
    public static void populateSpinner(JSONObject json, Spinner spinner) {
        Iterator<String> configKeys = json.keys();
        ArrayList<String> keyList = new ArrayList<String>();
        while (configKeys.hasNext()) {
            keyList.add(configKeys.next());
        }

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(activityContext, android.R.layout.simple_spinner_item, keyList);
        spinnerAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
    }
    static String serversDownloadedAction = "SERVERS_DOWNLOADED";
    static String configDownloadedAction = "CONFIG_DOWNLOADED";
    /**
     * Makes a blocking HTTP GET with execute(), so it must run on a background thread. Only a
     * successful response is merged with the built-in AppConfig.serverAddresses, saved as
     * servers.json and announced by a toast posted to the UI thread. True is returned only after
     * all of that succeeds; any IOException or JSONException gives false.
     */
    public static boolean fetchServers(Activity activity) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url("http://www.servers.example/server.json").build();
        try {
            Response response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                String jsonContent = response.body().string();
                serversJson = AppConfig.mergeJson(AppConfig.serverAddresses, jsonContent);
                MainActivity.writeConfigFile(jsonContent, "servers.json");
                activity.runOnUiThread(new ServerRefreshToast(activity));
                return true;
            } else {
                // A non-success status returns false without reading the body or touching
                // servers.json.
                return false;
            }

        } catch (IOException e) {
            e.printStackTrace();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same flow and return contract as fetchServers, but the URL comes from decrypt. If decryption
     * fails, the encoded text itself is handed to Request.Builder.url, and the
     * IllegalArgumentException that OkHttp raises for a non-HTTP URL is not among the exceptions
     * caught here.
     */
    public static boolean fetchBackupServers(Activity activity) {
        String backupServerUrl = decrypt("eN6++p+OqTjlXJvxtJXMFFB1ouPlVIBgb0nQm6XPbQw9M9VtrgNpZdyOUHaYCnsF");
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(backupServerUrl).build();
        try {
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                String jsonContent = response.body().string();
                serversJson = AppConfig.mergeJson(AppConfig.serverAddresses, jsonContent);
                MainActivity.writeConfigFile(jsonContent, "servers.json");
                activity.runOnUiThread(new ServerRefreshToast(activity));
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return false;
    }

    /**
     * Another server source with the same flow as fetchBackupServers; only the decrypted URL
     * differs.
     */
    public static boolean fetchAlternateServers(Activity activity) {
        String altServersUrl = decrypt("eN6++p+OqTgqDVX5dQO/BCzo2UjXLt9KeFal3ct09YKBFVpDSKHKrAPpMlDmLLKhNc5ArOWXthLBiZcozb5IAvxBL5ziq9QKO0eJ+ATrIKk1P0UDfOBUJA==");
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(altServersUrl).build();
        try {
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                String contents = response.body().string();
                serversJson = AppConfig.mergeJson(AppConfig.serverAddresses, contents);
                MainActivity.writeConfigFile(contents, "servers.json");
                activity.runOnUiThread(new ServerRefreshToast(activity));
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return false;
    }

    /**
     * AppConfig is initialised and activityContext is set before the first-run block, because
     * writeConfigFile resolves its paths through activityContext.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        application = (SeldeTecApplication) getApplication();
        AppConfig.init(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Connecting...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // The dialog can only be dismissed from code or through this Cancel button, which hands
        // off to StopDialogListener.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new StopDialogListener(this));

        String filesDir = getFilesDir().getAbsolutePath();
        activityContext = this;
        // The template maps the two profile names to absolute paths under the files directory. The
        // format string has only two %s, so Formatter ignores the extra arguments and only the
        // DU.json and ETISALAT.json paths appear.
        configTemplate = String.format("{\n  \"DU\": \"%s\",\n  \"ETISALAT\": \"%s\"\n}\n",
                filesDir + "/DU.json",
                filesDir + "/ETISALAT.json",
                filesDir + "/Tweak3.json",
                filesDir + "/Tweak4.json",
                filesDir + "/Tweak5.json",
                filesDir + "/Tweak6.json",
                filesDir + "/Tweak7.json",
                filesDir + "/Tweak8.json",
                filesDir + "/Tweak9.json",
                filesDir + "/Tweak10.json",
                filesDir + "/Tweak11.json");
        try {
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            // first_load defaults to true, so the four seed files are written only on the first
            // start. The flag is committed only after all four writes succeed. If any write
            // throws, the commit is skipped and the next launch tries again.
            if (pref.getBoolean("first_load", true)) {
                byte[] b = MainActivity.configTemplate.getBytes();
                String json = new String(b, "UTF-8");
                byte[] serverBytes = AppConfig.serverAddresses.getBytes();
                String servers = new String(serverBytes, "UTF-8");
                // Re-reads the ISO-8859-1 bytes of encryptedConfig as UTF-8 before it is saved.
                String duProfile = new String(AppConfig.encryptedConfig.getBytes("ISO-8859-1"), "UTF-8");
                String etisalatProfile = new String(AppConfig.encryptedKey.getBytes(), "UTF-8");

                MainActivity.writeConfigFile(duProfile, "DU.json");
                MainActivity.writeConfigFile(etisalatProfile, "ETISALAT.json");
                MainActivity.writeConfigFile(json, "config.json");
                MainActivity.writeConfigFile(servers, "servers.json");

                final SharedPreferences.Editor edit = pref.edit();
                edit.putBoolean("first_load", false);
                edit.commit();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcastManager = LocalBroadcastManager.getInstance(this);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("NetShield");

        TabLayout tabLayout = findViewById(R.id.my_tab);
        ViewPager viewPager = findViewById(R.id.pager);

        homeFragment = new MainTabFragment();
        subscriptionFragment = new LogTabFragment();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        // Overwrites current_server with a fixed address every time the activity is created.
        editor.putString("current_server", "203.0.113.10");
        editor.commit();
        TabLayout.Tab tab1 = tabLayout.newTab().setText("HOME");
        TabLayout.Tab tab2 = tabLayout.newTab().setText("SUBSCRIPTION");
        tabLayout.addTab(tab1, true);
        tabLayout.addTab(tab2);

        final MainPagerAdapter pagerAdapter = new MainPagerAdapter(this, getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        Tracker tracker = application.getTracker();
        tabLayout.setOnTabSelectedListener(new TabAnalyticsListener(this,tracker,viewPager));
        // Kept in a static field so onDestroy can unregister it. LocalBroadcastManager delivers
        // only broadcasts sent within this process.
        updateReceiver = new UpdateReceiver(this);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BitVPN.ACTION_CONNECTION_SUCCESS);
        filter.addAction(BitVPN.ACTION_INTERNAL_CONNECTION_FAILED);
        filter.addAction(BitVPN.ACTION_CONNECTION_FAILED);
        filter.addAction(BitVPN.ACTION_CLEAR_UI);
        filter.addAction(BitVPN.ACTION_STARTING_BACKGROUND);
        filter.addAction(AppConfig.downloadAction);
        filter.addAction(AppConfig.uploadAction);
        filter.addAction(AppConfig.logMessageAction);
        filter.addAction(serversDownloadedAction);
        filter.addAction(configDownloadedAction);
        filter.addAction(configDownloadFailedAction);
        lbm.registerReceiver(updateReceiver, filter);
    }


    public static TunnelListener tunnel;

    static String configTemplate = "";

    /**
     * Blocking; call it off the main thread. It fetches an index whose keys are profile names and
     * whose values are addresses, downloads each address and saves it as name.json, and drops the
     * names that failed. It then saves the pruned index as config.json, merges it into
     * configTemplate as configJson, and posts ConfigReloader to the UI thread.
     */
    public static void downloadConfigs(Activity activity) {
        ArrayList<String> errors = new ArrayList();
        OkHttpClient client = new OkHttpClient();
        String url = "http://www.configs.example/conf.json";
        Request request = new Request.Builder().url(url).build();
        try {
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                String contents = response.body().string();
                JSONObject json = new JSONObject(contents);
                Iterator<String> iterator = json.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String configAddress = json.getString(key);
                    if (!configAddress.startsWith("http://") && !configAddress.startsWith("https://")) {
                        configAddress = "http://" + configAddress;
                    }
                    Request configRequest = new Request.Builder().url(configAddress).build();
                    // An IOException from any single request ends the whole method. In that case
                    // config.json and configJson keep their earlier contents.
                    Response configResponse = client.newCall(configRequest).execute();
                    if (configResponse.isSuccessful()) {
                        contents = configResponse.body().string();
                        MainActivity.writeConfigFile(contents, key + ".json");
                    } else {
                        // On success, string() reads and closes the body; a failed response is
                        // closed here explicitly.
                        configResponse.close();
                        // Failed keys are only recorded here and removed after the loop, so the
                        // JSONObject is not changed while its key iterator is in use.
                        errors.add(key);
                    }
                }

                for (String errorConfig : errors) {
                    json.remove(errorConfig);
                }
                configJson = AppConfig.mergeJson(configTemplate, json.toString());
                MainActivity.writeConfigFile(json.toString(), "config.json");
                activity.runOnUiThread(new ConfigReloader(activity));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
    }



    static boolean serviceBound;
    public static ServiceConnection vpnConnection;

    @Override
    public final void stop() {
        if (!permissionDenied && prepareAttempts < 10) {
            Intent i = VpnService.prepare(this);
            if (i != null) {
                startActivityForResult(i, 0);
            } else {
                onActivityResult(0, RESULT_OK, null);
            }
            prepareAttempts++;
            AppConfig.saveRetryCount(0);
        }

    }



    /**
     * connectButton must already be set, or this throws NullPointerException. The unbind and the
     * reset of the tunnel, the traffic totals and the log run only while a connection exists. An
     * IllegalArgumentException from unbindService, which is thrown when the connection is not
     * bound, is printed and ignored.
     */
    public final void stopVpn() {
        vpnState = VpnState.Stopped;

        Button button = connectButton;
        button.getBackground().clearColorFilter();
        if (vpnConnection != null) {
            try {
                unbindService(vpnConnection);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            serviceBound = false;
            vpnConnection = null;
            tunnel = null;
            AppConfig.downloadTotal = 0;
            AppConfig.uploadTotal = 0;
            if (logText != null) {
                logText.setText("");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back moves the task to the background instead of finishing the activity, so the activity
        // and its binding stay alive.
        moveTaskToBack(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.refresh_config) {
            // ServerRefresher runs on its own thread because the fetch methods block on network
            // I/O.
            Thread refresh = new Thread(new ServerRefresher(this));
            refresh.start();

            return true;
        } else if (id == R.id.settings) {
            // This branch does not return true, so after starting SettingsActivity the call falls
            // through to super.
            Intent i = new Intent(this, SettingsActivity.class);
            startActivity(i);

        } else if (id == R.id.diagnosis) {

            Intent i = new Intent(this, TestActivity.class);
            startActivity(i);
            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Unbinds only while bound, because unbindService throws IllegalArgumentException for a
        // connection that is not bound.
        if (serviceBound && vpnConnection != null) {
            unbindService(vpnConnection);
            serviceBound = false;
        }
        if (updateReceiver != null) {
            broadcastManager.unregisterReceiver(updateReceiver);
        }
        super.onDestroy();
    }

    private static UpdateReceiver updateReceiver;

    /**
     * One receiver handles every action registered in onCreate. onReceive branches on the action
     * string and runs on the main thread, so it can update views directly.
     */
    public static class UpdateReceiver extends BroadcastReceiver {
        private MainActivity activity;

        public UpdateReceiver(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BitVPN.ACTION_CONNECTION_SUCCESS)) {
                // Binds only when there is no binding or no tunnel yet. Flag 0 omits
                // BIND_AUTO_CREATE, so this connects only to a BitVPN service that is already
                // running.
                if (!serviceBound || tunnel == null) {
                    vpnConnection = createVpnConnection(context);
                    Intent serviceIntent = new Intent(activity.getBaseContext(), BitVPN.class);
                    activity.bindService(serviceIntent, vpnConnection, 0);
                }

                progressDialog.dismiss();
                connectButton.getBackground().setColorFilter(new LightingColorFilter(-3406587, -3406587));
                vpnState = VpnState.Started;
                // Runs WelcomeMessageTask at once and then every 30*60*1000 = 1,800,000 ms, which
                // is 30 minutes.
                activity.refreshTimer.schedule(new WelcomeMessageTask(activity),0,30*60*1000);

                ProgressBar progressBar = activity.findViewById(R.id.progress_bar);
                progressBar.setVisibility(View.GONE);
            }
            else if (action.equals(BitVPN.ACTION_INTERNAL_CONNECTION_FAILED)) {
                progressDialog.dismiss();
                // Selects the current index, then advances it. With 3 servers and index 2,
                // position 2 is selected and the index becomes 3, which wraps to 0, so the next
                // failure selects position 0.
                serversSpinner.setSelection(serverIndex++);
                if (serverIndex >= serversSpinner.getAdapter().getCount()){
                    serverIndex = 0;
                }
                activity.refreshTimer.cancel();
                // a cancelled Timer cannot schedule again
                activity.refreshTimer = new Timer();
                activity.stopVpn();
            }
            else if (action.equals(BitVPN.ACTION_CLEAR_UI)) {
                ProgressBar progressBar = activity.findViewById(R.id.progress_bar);
                progressBar.setVisibility(View.GONE);
                activity.stopVpn();
            }
            else if (action.equals(BitVPN.ACTION_CONNECTION_FAILED)) {
                // Unlike an internal failure, this sets permissionDenied, which blocks further
                // stop() attempts, and it leaves the refresh timer running.
                permissionDenied = true;
                progressDialog.dismiss();
                serversSpinner.setSelection(serverIndex++);
                if (serverIndex >= serversSpinner.getAdapter().getCount()){
                    serverIndex = 0;
                }
                activity.stopVpn();
            }
            else if (action.equals(AppConfig.uploadAction)) {
                if (uploadText != null) {
                    String uploadText;
                    long bytesUp = AppConfig.uploadTotal;
                    // Totals up to 1024 are shown as raw bytes, e.g. "1024B". Above that, exp is
                    // the whole part of log base 1024. For example, 1025 gives exp 1 and "1.0 KB",
                    // and 1,572,864 gives exp 2 and "1.5 MB".
                    if (bytesUp <= 1024) {
                        uploadText = (String.valueOf(bytesUp + "B"));
                    }
                    else {
                        int exp = (int) (Math.log(bytesUp) / Math.log(1024));
                        // "KMGTPE" covers exp 1 to 6, and a long value cannot go past 6.
                        String pre = ("KMGTPE").charAt(exp - 1) + "";
                        uploadText = (String.format("%.1f %sB", bytesUp / Math.pow(1024, exp), pre));
                    }

                    MainActivity.uploadText.setText(uploadText);
                }
            }
            else if (action.equals(AppConfig.downloadAction)) {
                if (downloadText != null) {
                    String downloadText;
                    long bytesDown = AppConfig.downloadTotal;
                    // Same thresholds and formatting as the upload branch.
                    if (bytesDown <= 1024) {
                        downloadText = (String.valueOf(bytesDown + "B"));
                    }
                    else {
                        int exp = (int) (Math.log(bytesDown) / Math.log(1024));
                        String pre = ("KMGTPE").charAt(exp - 1) + "";
                        downloadText = (String.format("%.1f %sB", bytesDown / Math.pow(1024, exp), pre));
                    }
                    MainActivity.downloadText.setText(downloadText);
                }
            }
            else if (action.equals(AppConfig.logMessageAction)) {
                if (logText != null) {
                    // The new message is put in front of the old text. Cutting to the first 900
                    // characters keeps the newest text and drops the oldest tail.
                    String newText = intent.getStringExtra("logmessage") + MainActivity.logText.getText().toString();

                    if (newText.length() > 900) {
                        newText = newText.substring(0, 900);
                    }
                    MainActivity.logText.setText(newText);
                }
            }
            else if (action.equals(configDownloadedAction)) {
                // The broadcast content is saved to config.json, but the spinner is refilled from
                // the static configJson, not from this content.
                String jsonContent = intent.getStringExtra("json_content");

                try {
                    MainActivity.writeConfigFile(jsonContent, "config.json");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                MainActivity.populateSpinner(configJson, configSpinner);
            }
            else if (action.equals(serversDownloadedAction)) {
                // As above: servers.json gets the broadcast content, while the spinner shows the
                // static serversJson.
                String jsonContent = intent.getStringExtra("json_content");

                try {
                    MainActivity.writeConfigFile(jsonContent, "servers.json");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                MainActivity.populateSpinner(serversJson, serversSpinner);
            }
            else if (action.equals(BitVPN.ACTION_STARTING_BACKGROUND)) {
                // Marks the VPN as starting and shows the progress bar until a success or CLEAR_UI
                // broadcast hides it again.
                vpnState = VpnState.Starting;

                ProgressBar progressBar = activity.findViewById(R.id.progress_bar);
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }
}

/*
 * Runs the main tab. It wires the spinners, the reload icon and the connect button to their
 * listeners, restores the remembered name and password, and loads saved config.json and
 * servers.json into the spinners with their stored selections. Many views are published as
 * MainActivity statics for the listeners to share. It also answers the VPN permission request from
 * ConnectButtonListener by binding to and starting the chosen service, keeping the intent in
 * serviceIntent for the later stop.
 */
package com.seldetec.vpn.seldetec;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidAppProcess;
import com.seldetec.crypto.AesCipher;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainTabFragment extends Fragment {
    /**
     * Intent of the started VPN service; null until onActivityResult builds one after a permission
     * grant. ConnectButtonListener reads it to stop the service.
     */
    public Intent serviceIntent;
    public EditText username = null;
    public EditText password = null;
    public CheckBox rememberBox = null;
    private AdView adView = null;
    private ArrayList entries = new ArrayList();
    private SharedPreferences prefs = null;

    /**
     * Checks every running app process against each entry of AppConfig.snifferPackages by
     * substring, so an entry matches anywhere in a process name; returns true on the first hit.
     */
    public static boolean isSnifferRunning() {
        for (AndroidAppProcess process : AndroidProcesses.getRunningAppProcesses()) {
            for (String str : AppConfig.snifferPackages) {
                if (process.name.contains(str)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Reads a file made of a 4-byte length followed by that many bytes of text
    private static String readFileText(String path) {
        // Closing the channel closes its stream too, on every path.
        try (FileChannel channel = new FileInputStream(path).getChannel()) {
            // The prefix is read as a big-endian int, ByteBuffer's default order. For example,
            // bytes 00 00 00 05 followed by five more bytes give a five-byte string.
            ByteBuffer sizeBuf = ByteBuffer.allocate(4);
            channel.read(sizeBuf);
            sizeBuf.flip();
            int size = sizeBuf.getInt();
            ByteBuffer stringBuf = ByteBuffer.allocate(size);
            channel.read(stringBuf);
            stringBuf.flip();
            // The bytes are decoded with the platform default charset; a missing file or a read
            // error returns null instead.
            return new String(stringBuf.array());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        return null;
    }

    final JSONObject readConfigJson(String path) {
        // The file text is passed through MainActivity.decrypt before parsing, and a parse failure
        // returns null.
        String text = MainActivity.decrypt(readFileText(path));

        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the VPN permission request (code 0) is answered here; when the user declines it,
        // the screen is told the connection failed and no service starts.
        if (requestCode != 0) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(BitVPN.ACTION_CONNECTION_FAILED));
            return;
        }
        // Protocol 1 selects the SSL service class; any other value selects the plain service.
        this.serviceIntent = AppConfig.getProtocol() == 1 ? new Intent(getContext(), BitVPNSSL.class) : new Intent(getContext(), BitVPN.class);
        // Flags of 0 omit BIND_AUTO_CREATE, so the binding connects only once startService on the
        // next line has brought the service up.
        getContext().bindService(this.serviceIntent, MainActivity.createVpnConnection(getContext()), 0);
        getContext().startService(this.serviceIntent);
    }

    @Override
    @Nullable
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_tab, container, false);
    }

    @Override
    public final void onPause() {
        this.adView.pause();
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // If the service is already connected when the tab comes back, the button is tinted and
        // vpnState is set to Started, so the next tap takes the disconnect path in
        // ConnectButtonListener.
        if (BitVPN.currentState == BitVPN.STATE_CONNECTED) {
            MainActivity.connectButton.getBackground().setColorFilter(new LightingColorFilter(-3406587, -3406587));
            MainActivity.vpnState = VpnState.Started;
        }
        this.adView.resume();
    }

    @Override
    public final void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        MainActivity.configSpinner = getActivity().findViewById(R.id.profiles);
        MainActivity.serversSpinner = getActivity().findViewById(R.id.servers);
        this.username = getActivity().findViewById(R.id.username);
        this.password = getActivity().findViewById(R.id.password);
        this.rememberBox = getActivity().findViewById(R.id.remember_username);
        MainActivity.statusText = getActivity().findViewById(R.id.admin_message);
        this.adView = getActivity().findViewById(R.id.adView);
        // Devices added with addTestDevice are served test ads rather than live ones.
        this.adView.loadAd(new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").addTestDevice("54C1ABFF0AAD5A4DB2A4C1243D31F07C").addTestDevice("F649D760B3EE03CD247258524396E591").build());
        this.prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The box is checked just before the test, so restoring the name and password depends only
        // on the stored remember_name flag.
        this.rememberBox.setChecked(true);
        if (this.rememberBox.isChecked() && this.prefs.getBoolean("remember_name", false)) {
            this.username.setText(this.prefs.getString("username", ""));
            String encrypted = this.prefs.getString("password", "");
            try {
                // The stored password was encrypted by ConnectButtonListener with the same
                // AppConfig.passwordKey. If decryption throws, the password field is not set.
                String plainText = AesCipher.decrypt(AppConfig.passwordKey, encrypted);
                this.password.setText(plainText);
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
            }
        }
        MainActivity.progressDialog.setMessage("Connecting...");
        // Long presses reload remote data on a background thread, while selections record the
        // current profile or server.
        MainActivity.configSpinner.setOnLongClickListener(new ProfileLongClickListener(this));
        MainActivity.configSpinner.setOnItemSelectedListener(new ProfileSelectedListener(this));
        MainActivity.serversSpinner.setOnLongClickListener(new ServerLongClickListener(this));
        MainActivity.serversSpinner.setOnItemSelectedListener(new ServerSelectedListener(this));
        ImageView redoServers = getActivity().findViewById(R.id.imageView);
        MainActivity.connectButton = getActivity().findViewById(R.id.connect_button);
        redoServers.setOnClickListener(new ReloadServersClickListener(this));
        MainActivity.connectButton.setOnClickListener(new ConnectButtonListener(this));
        String absolutePath = getContext().getFilesDir().getAbsolutePath() + "/config.json";

        // Unlike profile files, config.json is read without decryption and merged over
        // MainActivity.configTemplate. If the file is missing, the profile spinner is not filled
        // here.
        String configText = readFileText(absolutePath);
        if (configText != null) {
            try {
                MainActivity.configJson = AppConfig.mergeJson(MainActivity.configTemplate, configText);
                MainActivity.populateSpinner(MainActivity.configJson, MainActivity.configSpinner);
                // A saved index past the end of the newly loaded list falls back to the first entry.
                int currentConfig = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("current_profile", 0);
                // For example, a saved 3 with three entries (positions 0 to 2) is out of range and
                // becomes 0.
                if (currentConfig >= MainActivity.configSpinner.getCount()) {
                    currentConfig = 0;
                }
                MainActivity.configSpinner.setSelection(currentConfig);
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
        String serversText = readFileText(getContext().getFilesDir().getAbsolutePath() + "/servers.json");
        if (serversText != null) {
            try {
                // Server names key encrypted addresses in serversJson, which merges the file over
                // AppConfig.serverAddresses; ServerSelectedListener decrypts the chosen one.
                MainActivity.serversJson = AppConfig.mergeJson(AppConfig.serverAddresses, serversText);
                MainActivity.populateSpinner(MainActivity.serversJson, MainActivity.serversSpinner);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

                int serverIndex = prefs.getInt("current_ip", 0);
                if (serverIndex >= MainActivity.serversSpinner.getCount()) {
                    serverIndex = 0;
                }
                MainActivity.serversSpinner.setSelection(serverIndex);
                // The name at the clamped index is saved as current_server_name. For example, a
                // saved index 7 with four servers stores the first server's name.
                String serverName = (String) MainActivity.serversSpinner.getItemAtPosition(serverIndex);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("current_server_name", serverName);
                editor.commit();
            } catch (JSONException e3) {
                e3.printStackTrace();
            }
        }
    }
}

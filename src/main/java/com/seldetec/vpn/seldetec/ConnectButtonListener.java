/*
 * Toggles the VPN on connect-button taps, driven by the shared MainActivity.vpnState. Any tap is
 * refused while a listed sniffer process runs. From Stopped it checks the form, saves the name,
 * encrypted password and remember flag, shows the progress dialog and requests VpnService
 * permission, which is answered in MainTabFragment.onActivityResult. From Started it disconnects
 * the tunnel, then unbinds and stops the service.
 */
package com.seldetec.vpn.seldetec;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Toast;

import com.seldetec.crypto.AesCipher;

import java.security.GeneralSecurityException;

final class ConnectButtonListener implements View.OnClickListener {
    private MainTabFragment fragment;

    ConnectButtonListener(MainTabFragment mainTabFragment) {
        this.fragment = mainTabFragment;
    }

    @Override
    public final void onClick(View view) {
        if (MainTabFragment.isSnifferRunning()) {
            Toast.makeText(fragment.getContext(), "Disable the sniffer and continue", Toast.LENGTH_SHORT).show();
            return;
        }
        switch (MainActivity.vpnState) {
            case Stopped: {
                String username = fragment.username.getText().toString();
                String password = fragment.password.getText().toString();
                // A name passes only if it has no space and at least four characters. For example,
                // "bob" fails on length and "jo smith" fails on the space; a failing name falls
                // through to the username error below.
                if (!(username.contains(" ") || username.length() < 4 || username.isEmpty())) {
                    if (password.isEmpty()) {
                        fragment.password.setError("Please input your password");
                        return;
                    }
                    if (AppConfig.getCurrentAddress(fragment.getContext()).isEmpty()) {
                        fragment.getActivity().runOnUiThread(new ToastMessageRunnable(fragment, "Please select a server"));
                    }
                    // State moves to Starting before permission is asked, so further taps hit the
                    // Starting case and are ignored while it stays there.
                    MainActivity.vpnState = VpnState.Starting;
                    MainActivity.permissionDenied = false;
                    MainActivity.prepareAttempts = 0;
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(fragment.getContext()).edit();
                    editor.putString("username", username);
                    // If encryption throws, the stored password keeps its old value, while the
                    // name and remember flag are still committed.
                    try {
                        editor.putString("password", AesCipher.encrypt(AppConfig.passwordKey, fragment.password.getText().toString()));
                    } catch (GeneralSecurityException e) {
                        e.printStackTrace();
                    }
                    editor.putBoolean("remember_name", fragment.rememberBox.isChecked());
                    // commit writes synchronously, so the values are stored before permission is
                    // requested.
                    editor.commit();
                    MainActivity.progressDialog.setMessage("Connecting...");
                    MainActivity.progressDialog.show();
                    // A null intent means permission is already granted, so the result handler is
                    // called directly with RESULT_OK.
                    Intent intent = VpnService.prepare(fragment.getContext());
                    if (intent != null) {
                        this.fragment.startActivityForResult(intent, 0);
                        return;
                    } else {
                        this.fragment.onActivityResult(0, Activity.RESULT_OK, null);
                        return;
                    }
                }
                fragment.username.setError("Please input your username");
                break;
            }
            case Starting:
                return;
            case Started: {
                // Moving to Stopping first means further taps fall to the default branch and do
                // nothing.
                MainActivity.vpnState = VpnState.Stopping;
                MainActivity.permissionDenied = true;
                MainActivity.tunnel.disconnect(true);

                // The service is told to stop by local broadcast, then unbound and stopped.
                // serviceIntent is null until a permission grant has built it, and in that case
                // stopService is skipped.
                Intent intent = new Intent("stop_service");
                LocalBroadcastManager.getInstance(fragment.getContext()).sendBroadcast(intent);
                fragment.getContext().unbindService(MainActivity.vpnConnection);
                if (fragment.serviceIntent != null) {
                    fragment.getContext().stopService(fragment.serviceIntent);
                }
                break;
            }
            default:
                break;
        }
    }
}

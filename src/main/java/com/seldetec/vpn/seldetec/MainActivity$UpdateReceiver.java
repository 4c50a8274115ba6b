package com.seldetec.vpn.seldetec;

import static com.seldetec.vpn.seldetec.MainActivity.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.view.View;
import android.widget.ProgressBar;

import java.io.IOException;
import java.util.Timer;

public class MainActivity$UpdateReceiver extends BroadcastReceiver {
    private MainActivity activity;

    public MainActivity$UpdateReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals(BitVPN.ACTION_CONNECTION_SUCCESS)) {
            if (!serviceBound || tunnel == null) {
                vpnConnection = createVpnConnection(context);
                Intent serviceIntent = new Intent(activity.getBaseContext(), BitVPN.class);
                activity.bindService(serviceIntent, vpnConnection, 0);
            }

            progressDialog.dismiss();
            connectButton.getBackground().setColorFilter(new LightingColorFilter(-3406587, -3406587));
            vpnState = VpnState.Started;
            Timer fvTimer=activity.refreshTimer;
            fvTimer.schedule(new WelcomeMessageTask(activity),0,30*60*1000);

            ProgressBar progressBar = activity.findViewById(R.id.progress_bar);
            progressBar.setVisibility(View.GONE);
        }
        else if (action.equals(BitVPN.ACTION_INTERNAL_CONNECTION_FAILED)) {
            progressDialog.dismiss();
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
            permissionDenied = true;
            progressDialog.dismiss();
            serversSpinner.setSelection(serverIndex++);
            if (serverIndex >= serversSpinner.getAdapter().getCount()){
                serverIndex = 0;
            }
            activity.stopVpn();
        }
        else if (action.equals(AppConfig.uploadAction)) {
            if (downloadText != null) {
                String uploadText;
                long bytesUp = AppConfig.lastSeen;
                if (bytesUp <= 1024) {
                    uploadText = (String.valueOf(bytesUp + "B"));
                }
                else {
                    int exp = (int) (Math.log(bytesUp) / Math.log(1024));
                    String pre = ("KMGTPE").charAt(exp - 1) + "";
                    uploadText = (String.format("%.1f %sB", bytesUp / Math.pow(1024, exp), pre));
                }

                MainActivity.downloadText.setText(uploadText);
            }
        }
        else if (action.equals(AppConfig.downloadAction)) {
            if (uploadText != null) {
                String downloadText;
                long bytesDown = AppConfig.lastChecksum;
                if (bytesDown <= 1024) {
                    downloadText = (String.valueOf(bytesDown + "B"));
                }
                else {
                    int exp = (int) (Math.log(bytesDown) / Math.log(1024));
                    String pre = ("KMGTPE").charAt(exp - 1) + "";
                    downloadText = (String.format("%.1f %sB", bytesDown / Math.pow(1024, exp), pre));
                }
                MainActivity.uploadText.setText(downloadText);
            }
        }
        else if (action.equals(AppConfig.logMessageAction)) {
            if (logText != null) {
                String newText = intent.getStringExtra("logmessage") + MainActivity.logText.getText().toString();

                if (newText.length() > 900) {
                    newText = newText.substring(0, 900);
                }
                MainActivity.logText.setText(newText);
            }
        }
        else if (action.equals(configDownloadedAction)) {
            String jsonContent = intent.getStringExtra("json_content");

            try {
                MainActivity.writeConfigFile(jsonContent, "config.json");
            } catch (IOException e) {
                e.printStackTrace();
            }
            MainActivity.populateSpinner(configJson, configSpinner);
            boolean pending = pendingUpdate;
        }
        else if (action.equals(serversDownloadedAction)) {
            String jsonContent = intent.getStringExtra("json_content");

            try {
                MainActivity.writeConfigFile(jsonContent, "servers.json");
            } catch (IOException e) {
                e.printStackTrace();
            }
            MainActivity.populateSpinner(serversJson, serversSpinner);
            boolean pending = pendingUpdate;
        }
        else if (action.equals(BitVPN.ACTION_STARTING_BACKGROUND)) {
            vpnState = VpnState.Starting;

            ProgressBar progressBar = activity.findViewById(R.id.progress_bar);
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}

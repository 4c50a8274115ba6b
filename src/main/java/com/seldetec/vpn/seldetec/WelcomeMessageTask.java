/*
 * Fetches a welcome message over HTTP on a timer thread. If the JSON reply's "status" is true, it
 * posts "welcome_msg" to SetWelcomeText on the UI thread. Network errors, parse errors and missing
 * keys are only printed, leaving the status text as it was.
 */
package com.seldetec.vpn.seldetec;

import java.io.IOException;
import java.util.TimerTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public final class WelcomeMessageTask extends TimerTask {
    private MainActivity activity;

    public WelcomeMessageTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Request httpRequest = new Request.Builder().url("http://www.vpn-service.example/index.php/api/security/Welcome_msg").build();

        OkHttpClient client = new OkHttpClient();

        try {
            // execute blocks this timer thread until the reply arrives, which is why the view
            // update is posted to the UI thread instead of being made here.
            String body = client.newCall(httpRequest).execute().body().string();
            try {
                JSONObject json = new JSONObject(body);
                if(json.getBoolean("status")) {
                    String welcomeMsg = json.getString("welcome_msg");
                    activity.runOnUiThread(new SetWelcomeText(this, welcomeMsg));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Refills the server spinner from MainActivity.serversJson and confirms with a toast. It touches
 * views, so it must run on the UI thread.
 */
package com.seldetec.vpn.seldetec;

import android.app.Activity;
import android.widget.Toast;

final class ServerRefreshToast implements Runnable {
    private Activity activity;

    ServerRefreshToast(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity.populateSpinner(MainActivity.serversJson, MainActivity.serversSpinner);
        Toast.makeText(this.activity, "Server refresh complete", Toast.LENGTH_SHORT).show();
    }
}

package com.seldetec.vpn.seldetec;

import android.widget.Toast;

/**
 * Posted to the UI thread by worker threads to show a short toast.
 */
final class ToastRunnable implements Runnable {
    private TestActivity activity;
    private String message;

    ToastRunnable(TestActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void run() {
        Toast.makeText(this.activity, this.message, Toast.LENGTH_SHORT).show();
    }
}

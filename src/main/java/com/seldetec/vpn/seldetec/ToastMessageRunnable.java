/*
 * Shows a short toast using the fragment's context. Callers post it through runOnUiThread, so
 * background threads can report progress.
 */
package com.seldetec.vpn.seldetec;

import android.widget.Toast;

final class ToastMessageRunnable implements Runnable {
    private MainTabFragment fragment;
    private String message;

    ToastMessageRunnable(MainTabFragment mainTabFragment, String str) {
        this.fragment = mainTabFragment;
        this.message = str;
    }

    @Override
    public final void run() {
        Toast.makeText(this.fragment.getContext(), this.message, Toast.LENGTH_SHORT).show();
    }
}

/*
 * Posted to a looper thread, it shows the message as a short toast with BitVPN as context, as
 * Toast needs a thread with a Looper.
 */
package com.seldetec.vpn.seldetec;

import android.widget.Toast;

final class VpnToastTask implements Runnable {
    private BitVPN vpn;
    private String message;

    VpnToastTask(BitVPN vpn, String message) {
        this.vpn = vpn;
        this.message = message;
    }

    @Override
    public final void run() {
        Toast.makeText(vpn, message, Toast.LENGTH_SHORT).show();
    }
}

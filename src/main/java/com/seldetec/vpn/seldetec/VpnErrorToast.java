/*
 * Shows the message as a short toast with BitVPN as context, wrapped as a Runnable so it can be
 * posted to a looper thread.
 */
package com.seldetec.vpn.seldetec;

import android.widget.Toast;

final class VpnErrorToast implements Runnable {
    private BitVPN vpn;
    private String message;

    VpnErrorToast(BitVPN vpn, String message) {
        this.vpn = vpn;
        this.message = message;
    }

    @Override
    public final void run() {
        Toast.makeText(vpn, message, Toast.LENGTH_SHORT).show();
    }
}

/*
 * Shows the message as a short toast with BitVPNSSL as context, wrapped as a Runnable so it can
 * run on a looper thread.
 */
package com.seldetec.vpn.seldetec;

import android.widget.Toast;

final class SslToastTask implements Runnable {
    private BitVPNSSL vpn;
    private String message;

    SslToastTask(BitVPNSSL vpn, String message) {
        this.vpn = vpn;
        this.message = message;
    }

    @Override
    public final void run() {
        Toast.makeText(vpn, message, Toast.LENGTH_SHORT).show();
    }
}

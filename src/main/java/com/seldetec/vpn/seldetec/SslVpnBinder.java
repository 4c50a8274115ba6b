/*
 * Binder that hands clients holding it the BitVPNSSL instance through vpn.
 */
package com.seldetec.vpn.seldetec;

import android.os.Binder;

public final class SslVpnBinder extends Binder {
    final BitVPNSSL vpn;

    public SslVpnBinder(BitVPNSSL vpn) {
        this.vpn = vpn;
    }
}

/*
 * Binder that hands clients holding it the BitVPN instance through vpn.
 */
package com.seldetec.vpn.seldetec;

import android.os.Binder;

public final class VpnBinder extends Binder {
    final BitVPN vpn;

    public VpnBinder(BitVPN vpn) {
        this.vpn = vpn;
    }
}

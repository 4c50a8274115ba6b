/*
 * Restarts the VPN service when a network is available, marking the start with the started_bg
 * extra. With no network it enables the ConnectivityReceiver component instead and starts nothing.
 */
package com.seldetec.vpn.seldetec;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

final class VpnRestartTask implements Runnable {
    private BitVPN vpn;

    VpnRestartTask(BitVPN bitVPN) {
        this.vpn = bitVPN;
    }

    @Override
    public final void run() {
        // Network availability is checked with the service's own context. A true result restarts
        // at once and returns before the receiver is touched.
        if (BitVPN.isNetworkAvailable(this.vpn)) {
            Log.i(vpn.logTag, "restarting immediately");
            Intent intent = new Intent(this.vpn, BitVPN.class);
            intent.putExtra("started_bg", true);
            vpn.startService(intent);
            return;
        }
        ComponentName componentName = new ComponentName(this.vpn, ConnectivityReceiver.class);
        // DONT_KILL_APP keeps the running process alive while the setting changes.
        vpn.getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }
}

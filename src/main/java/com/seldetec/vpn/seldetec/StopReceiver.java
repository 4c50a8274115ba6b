/*
 * On any broadcast it receives, logs under the service's tag, runs BitVPNSSL.shutdown and then
 * stopSelf, so the service's own cleanup happens before it is stopped.
 */
package com.seldetec.vpn.seldetec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class StopReceiver extends BroadcastReceiver {
    private BitVPNSSL vpnService;

    StopReceiver(BitVPNSSL vpnService) {
        this.vpnService = vpnService;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.i(vpnService.logTag, "Received");
        vpnService.shutdown();
        vpnService.stopSelf();
    }
}

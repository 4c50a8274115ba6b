package com.seldetec.vpn.seldetec;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

/**
 * Stop listener that tries to bring the tunnel back, unless permission was denied or ten prepare
 * attempts have been made. It selects the spinner entry at serverIndex and advances the index,
 * wrapping it to 0 at the end. It then starts and binds BitVPNSSL with a new connection, counts
 * the attempt and resets the saved retry count. It always starts the SSL service, whatever the
 * protocol setting.
 */
final class VpnRestarter implements Stoppable {
  
  private Context context;
      
  VpnRestarter(Context context) {
    this.context = context;
  }

  @Override
  public final void stop() {
    if (!MainActivity.permissionDenied && MainActivity.prepareAttempts < 10) {
      Log.i("VPNStopper", "trying to restart VPN");
      MainActivity.serversSpinner.setSelection(MainActivity.serverIndex++);
      if (MainActivity.serverIndex >= MainActivity.serversSpinner.getAdapter().getCount()) {
        MainActivity.serverIndex = 0;
      }
      //Prepare for VPN
      VpnService.prepare(context);
      //Bind to service
      Intent intent = null;
      intent = new Intent(context, BitVPNSSL.class);
      context.startService(intent);
      context.bindService(intent, MainActivity.createVpnConnection(context), 0);
      MainActivity.prepareAttempts++;
      AppConfig.saveRetryCount(0);
    }
  }

}

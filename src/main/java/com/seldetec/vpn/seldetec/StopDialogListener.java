package com.seldetec.vpn.seldetec;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Dialog click handler. When MainActivity.tunnel is set, it stops the service that matches the
 * protocol (BitVPNSSL for 1, BitVPN otherwise) and then calls stopVpn; with no tunnel, any button
 * does nothing.
 */
final class StopDialogListener implements DialogInterface.OnClickListener {
  
  private MainActivity activity;
  
  StopDialogListener(MainActivity activity) {
    this.activity = activity;
  }


  public final void onClick(final DialogInterface dialog, final int whichButton) {
    if (MainActivity.tunnel != null) {
      if (AppConfig.getProtocol() == 1) {
        activity.stopService(new Intent(activity, BitVPNSSL.class));
      } else {
        activity.stopService(new Intent(activity, BitVPN.class));
      }
      activity.stopVpn();
    }
  }

}

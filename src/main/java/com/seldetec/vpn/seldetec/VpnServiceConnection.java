package com.seldetec.vpn.seldetec;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Service connection that stores the bound service's vpn in MainActivity.tunnel and sets
 * serviceBound. With protocol 1 the binder is cast to SslVpnBinder and the stop listener is
 * attached; otherwise it is cast to VpnBinder and no listener is set. Disconnection is ignored, so
 * tunnel and serviceBound keep their values.
 */
final class VpnServiceConnection implements ServiceConnection {

  private Stoppable listener = null;

  VpnServiceConnection(Stoppable listener) {
    this.listener = listener;
  }

  public final void onServiceConnected(final ComponentName className, final IBinder iBinder) {
    if (AppConfig.getProtocol() == 1) {
      SslVpnBinder socket = (SslVpnBinder) iBinder;
      MainActivity.tunnel = socket.vpn;
      MainActivity.tunnel.setStopListener(listener);
      
    } else {
      VpnBinder socket = (VpnBinder) iBinder;
      MainActivity.tunnel = socket.vpn;
    }

    MainActivity.serviceBound = true;

  }

  public final void onServiceDisconnected(final ComponentName className) {
    
  }

}

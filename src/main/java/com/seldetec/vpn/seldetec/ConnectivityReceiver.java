/*
 * Starts the VPN service in background mode whenever it receives a broadcast while the device's
 * active network is connected or connecting. The receiver loads app config first and marks the
 * start intent with "started_bg" so the service knows no screen launched it.
 */
package com.seldetec.vpn.seldetec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityReceiver extends BroadcastReceiver
{
	private Context context = null;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		AppConfig.init(context);

		// Kept so isConnected can reach the system connectivity service.
		this.context = context;

		AppConfig.isSupported();

		if (this.isConnected()) {
			Intent bitVPNIntent = new Intent(context, BitVPN.class);
			bitVPNIntent.putExtra("started_bg", true);
			// Starts BitVPN, not BitVPNSSL directly, with the background flag set.
			context.startService(bitVPNIntent);
		}
	}

	private boolean isConnected() {
		boolean connected = false;

		ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		// getActiveNetworkInfo returns null when there is no active network, which counts as not
		// connected.
		if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
			connected = true;
		}

		return connected;
	}

}

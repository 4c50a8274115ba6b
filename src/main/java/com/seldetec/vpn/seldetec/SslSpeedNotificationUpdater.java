/*
 * On BitVPNSSL's handler, formats the two rates from SslSpeedMonitorTask with
 * ByteCountFormatter.formatBytes, writes them as value, unit and "/s" into the service's
 * RemoteViews, and reposts the notification built from the builder holding those views. It posts
 * under BitVPN.speedNotificationId, not an id of BitVPNSSL.
 */
package com.seldetec.vpn.seldetec;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.util.Pair;

final class SslSpeedNotificationUpdater implements Runnable {
    private Integer[] rates;
    private SslSpeedMonitorTask monitor;

    SslSpeedNotificationUpdater(SslSpeedMonitorTask monitor, Integer[] rates) {
        this.monitor = monitor;
        this.rates = rates;
    }

    @Override
    public final void run() {
        int downloadRate = rates[0];
        int uploadRate = rates[1];
        Pair downloadPair = ByteCountFormatter.formatBytes(downloadRate);
        // Example: 3145728 yields exponent 2, so "3.0" and "MB", shown as 3.0MB/s; 0 shows as
        // 0B/s.
        Pair uploadPair = ByteCountFormatter.formatBytes(uploadRate);

        monitor.vpn.notificationViews.setTextViewText(R.id.notify_upload_speed, (String) uploadPair.first + (String) uploadPair.second + "/s");
        monitor.vpn.notificationViews.setTextViewText(R.id.notify_download_speed, (String) downloadPair.first + (String) downloadPair.second + "/s");
        ((NotificationManager) monitor.vpn.getSystemService(Context.NOTIFICATION_SERVICE)).notify(BitVPN.speedNotificationId, monitor.vpn.notificationBuilder.build());
    }
}

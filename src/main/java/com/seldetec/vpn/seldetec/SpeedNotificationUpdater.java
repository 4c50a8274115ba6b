/*
 * Runs on BitVPN's main handler with rates from SpeedMonitorTask, download first. Each rate
 * becomes value, unit and "/s" in the service's RemoteViews, and the notification is rebuilt from
 * the builder holding those views and posted under BitVPN.speedNotificationId.
 */
package com.seldetec.vpn.seldetec;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.util.Pair;

final class SpeedNotificationUpdater implements Runnable {
    private Integer[] rates;
    private SpeedMonitorTask monitor;

    SpeedNotificationUpdater(SpeedMonitorTask monitor, Integer[] rates) {
        this.monitor = monitor;
        this.rates = rates;
    }

    @Override
    public final void run() {
        int downloadRate = rates[0];
        int uploadRate = rates[1];
        // Example: 1536 gives exponent 1 from log base 1024, so "1.5" and "KB"; 1024 or less stays
        // in bytes, as "1024" and "B".
        Pair downloadPair = ByteCountFormatter.formatBytes(downloadRate);
        String downloadUnit = (String) downloadPair.second;
        String downloadValue = (String) downloadPair.first;
        Pair uploadPair = ByteCountFormatter.formatBytes(uploadRate);
        String uploadValue = (String) uploadPair.first;
        String uploadUnit = (String) uploadPair.second;
        monitor.vpn.notificationViews.setTextViewText(R.id.notify_upload_speed, uploadValue + uploadUnit + "/s");
        monitor.vpn.notificationViews.setTextViewText(R.id.notify_download_speed, downloadValue + downloadUnit + "/s");
        ((NotificationManager) monitor.vpn.getSystemService(Context.NOTIFICATION_SERVICE)).notify(BitVPN.speedNotificationId, monitor.vpn.notificationBuilder.build());
    }
}

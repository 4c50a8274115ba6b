/*
 * Builds BitVPN's notification and puts the service in the foreground under id 1. The builder and
 * RemoteViews are stored on the service because SpeedNotificationUpdater and TotalTrafficUpdater
 * later write into those same views, so both rely on this having run first.
 */
package com.seldetec.vpn.seldetec;

import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

final class ForegroundNotifier implements Runnable {
    private BitVPN vpn;

    ForegroundNotifier(BitVPN vpn) {
        this.vpn = vpn;
    }

    @Override
    public final void run() {
        vpn.notificationBuilder = new NotificationCompat.Builder(vpn, "com..seldetec.vpn.seldetec.service");
        vpn.notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        vpn.notificationViews = new RemoteViews(vpn.getPackageName(), R.layout.notification_view);
        vpn.notificationViews.setTextViewText(R.id.notify_download_speed, "100kb");
        vpn.notificationViews.setTextViewText(R.id.notify_upload_speed, "50kbps");
        vpn.notificationBuilder.setContent(vpn.notificationViews);
        vpn.startForeground(1, vpn.notificationBuilder.build());
    }
}

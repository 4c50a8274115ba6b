/*
 * Builds BitVPNSSL's notification on channel "seldetec" with placeholder speed texts and puts the
 * service in the foreground under id 1, not the id 5 that SslInitialNotifier uses. The builder and
 * views stay on the service, where SslSpeedNotificationUpdater later rewrites the speed texts.
 */
package com.seldetec.vpn.seldetec;

import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

final class SslPersistentNotifier implements Runnable {
    private BitVPNSSL vpn;

    SslPersistentNotifier(BitVPNSSL vpn) {
        this.vpn = vpn;
    }

    @Override
    public final void run() {
        vpn.notificationBuilder = new NotificationCompat.Builder(vpn, "seldetec");
        vpn.notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        vpn.notificationViews = new RemoteViews(vpn.getPackageName(), R.layout.notification_view);
        vpn.notificationViews.setTextViewText(R.id.notify_download_speed, "100kb");
        vpn.notificationViews.setTextViewText(R.id.notify_upload_speed, "50kbps");
        vpn.notificationBuilder.setCustomContentView(vpn.notificationViews);
        vpn.startForeground(1, vpn.notificationBuilder.build());
    }
}

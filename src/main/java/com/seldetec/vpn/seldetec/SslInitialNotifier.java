package com.seldetec.vpn.seldetec;

import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

/**
 * Foreground notification with id 5, the id that BitVPNSSL.shutdown cancels.
 */
final class SslInitialNotifier implements Runnable {
    private BitVPNSSL vpn;

    SslInitialNotifier(BitVPNSSL vpn) {
        this.vpn = vpn;
    }

    @Override
    public final void run() {
        // Channel "seldetec" must be registered for the notification to show on newer Android
        // versions.
        vpn.notificationBuilder = new NotificationCompat.Builder(vpn, "seldetec");
        vpn.notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        vpn.notificationViews = new RemoteViews(vpn.getPackageName(), R.layout.notification_view);
        vpn.notificationViews.setTextViewText(R.id.notify_download_speed, "100kb");
        vpn.notificationViews.setTextViewText(R.id.notify_upload_speed, "50kbps");
        vpn.notificationBuilder.setCustomContentView(vpn.notificationViews);
        vpn.startForeground(5, vpn.notificationBuilder.build());
    }
}

package com.seldetec.vpn.seldetec;

import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

final class NotificationStarter implements Runnable {
    private BitVPN service;

    NotificationStarter(BitVPN service) {
        this.service = service;
    }

    /**
     * Builds the notification and calls startForeground with it, keeping the service in the
     * foreground.
     */
    @Override
    public final void run() {
        // The channel id "seldetec" must match a channel created elsewhere on Android 8+, or the
        // notification is not shown.
        this.service.notificationBuilder = new NotificationCompat.Builder(this.service, "seldetec"); // Builder which will hold all the notifications data.
        this.service.notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        this.service.notificationViews = new RemoteViews(this.service.getPackageName(), R.layout.notification_view); // Form notification view
        this.service.notificationViews.setTextViewText(R.id.notify_download_speed, "100kb"); // Placeholder download speed
        this.service.notificationViews.setTextViewText(R.id.notify_upload_speed, "50kbps"); // Placeholder upload speed
        this.service.notificationBuilder.setContent(this.service.notificationViews); // Set RemoteViews into Notification
        // Id 1 must be non-zero for startForeground; reusing it replaces this notification later.
        this.service.startForeground(1, this.service.notificationBuilder.build()); // Run the service in the foreground with this notification.
    }
}

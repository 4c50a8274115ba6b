/*
 * Writes the upload and download totals, formatted by BitVPN.formatBytes, into the service's speed
 * views without calling notify, so they show only once the notification is next rebuilt.
 */
package com.seldetec.vpn.seldetec;

final class TotalTrafficUpdater implements Runnable {
    private SpeedMonitorTask monitor;

    TotalTrafficUpdater(SpeedMonitorTask monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void run() {
        monitor.vpn.notificationViews.setTextViewText(R.id.notify_upload_speed, BitVPN.formatBytes(AppConfig.uploadTotal));
        monitor.vpn.notificationViews.setTextViewText(R.id.notify_download_speed, BitVPN.formatBytes(AppConfig.downloadTotal));
    }
}

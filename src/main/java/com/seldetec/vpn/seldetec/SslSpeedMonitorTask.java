/*
 * Computes BitVPNSSL's rates from the same shared AppConfig totals SpeedMonitorTask reads: each
 * run takes the bytes moved since the previous run and posts a SslSpeedNotificationUpdater to the
 * service's handler when either rate changed. Unlike SpeedMonitorTask it posts no totals update.
 */
package com.seldetec.vpn.seldetec;

import java.util.TimerTask;

final class SslSpeedMonitorTask extends TimerTask {
    private long startTime = System.currentTimeMillis();
    private long lastDownloadTotal = AppConfig.downloadTotal;
    private long lastUploadTotal = AppConfig.uploadTotal;
    private int lastDownloadRate = 0;
    private int lastUploadRate = 0;
    private int downloadRate;
    private int uploadRate;
    final BitVPNSSL vpn;

    SslSpeedMonitorTask(BitVPNSSL vpn) {
        this.vpn = vpn;
    }

    @Override
    public final void run() {
        long downloadTraffic = AppConfig.downloadTotal - this.lastDownloadTotal;
        long uploadTraffic = AppConfig.uploadTotal - this.lastUploadTotal;
        // Either total still at 0 forces both rates to 0, so traffic in one direction only shows
        // as nothing.
        if (AppConfig.downloadTotal == 0 || AppConfig.uploadTotal == 0) {
            downloadRate = 0;
            uploadRate = 0;
        } else if (AppConfig.downloadTotal != this.lastDownloadTotal || AppConfig.uploadTotal != this.lastUploadTotal) {
            if (downloadTraffic == 0) {
                downloadRate = 0;
                uploadRate = (int) uploadTraffic;
            } else if (uploadTraffic == 0) {
                downloadRate = (int) downloadTraffic;
                uploadRate = 0;
            } else {
                downloadRate = (int) downloadTraffic;
                uploadRate = (int) uploadTraffic;
            }
        } else {
            downloadRate = 0;
            uploadRate = 0;
        }

        Integer[] integers = new Integer[]{downloadRate, uploadRate};
        // Posted only on change: rates of 4096 and 0 following 4096 and 0 post nothing.
        if (downloadRate != lastDownloadRate || uploadRate != lastUploadRate) {
            vpn.handler.post(new SslSpeedNotificationUpdater(this, integers));
        }

        // Baselines move every run, so each rate covers only the bytes since the previous run.
        this.lastDownloadTotal = AppConfig.downloadTotal;
        this.lastUploadTotal = AppConfig.uploadTotal;
        this.lastDownloadRate = downloadRate;
        this.lastUploadRate = uploadRate;
    }
}

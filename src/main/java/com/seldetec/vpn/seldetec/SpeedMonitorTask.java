/*
 * Timer task that takes as upload and download rates the change in the shared AppConfig byte
 * totals since its previous run. It posts a SpeedNotificationUpdater to the service's main handler
 * only when a rate differs from the last one, then always posts a TotalTrafficUpdater; rates are
 * bytes per run, matching the "/s" label only with a one-second timer period.
 */
package com.seldetec.vpn.seldetec;

import java.util.TimerTask;

final class SpeedMonitorTask extends TimerTask {
    private long startTime = System.currentTimeMillis();
    private long lastDownloadTotal = AppConfig.downloadTotal;
    private long lastUploadTotal = AppConfig.uploadTotal;
    private int lastDownloadRate = 0;
    private int lastUploadRate = 0;
    private int downloadRate;
    private int uploadRate;
    final BitVPN vpn;

    SpeedMonitorTask(BitVPN vpn) {
        this.vpn = vpn;
    }

    @Override
    public final void run() {
        long downloadTraffic = AppConfig.downloadTotal - this.lastDownloadTotal;
        long uploadTraffic = AppConfig.uploadTotal - this.lastUploadTotal;
        // Until both directions have carried traffic both rates stay 0: 500 bytes uploaded with
        // nothing downloaded yet still reports 0 and 0.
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
        // Compared with the last rates, not the totals: going from 0 to 2048 posts an update, and
        // a second run at 2048 posts nothing.
        if (downloadRate != lastDownloadRate || uploadRate != lastUploadRate) {
            vpn.mainHandler.post(new SpeedNotificationUpdater(this, integers));
        }

        this.lastDownloadTotal = AppConfig.downloadTotal;
        this.lastUploadTotal = AppConfig.uploadTotal;
        this.lastDownloadRate = downloadRate;
        this.lastUploadRate = uploadRate;
        vpn.mainHandler.post(new TotalTrafficUpdater(this));
    }
}

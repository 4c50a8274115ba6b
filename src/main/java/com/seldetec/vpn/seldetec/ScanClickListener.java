/*
 * On each click, launches a ZXing scan limited to QR codes from the given activity, using camera 0
 * with the beep and barcode image saving off. initiateScan only starts the scanner, and the result
 * reaches the activity's result callback afterwards.
 */
package com.seldetec.vpn.seldetec;

import android.app.Activity;
import android.view.View;

import com.google.zxing.integration.android.IntentIntegrator;

final class ScanClickListener implements View.OnClickListener {
    private ReceiveSeldetec receiver;
    private Activity activity;

    ScanClickListener(ReceiveSeldetec receiver, Activity activity) {
        this.receiver = receiver;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // The integrator is built from the plain activity, so that activity is the one that
        // receives the scan result.
        IntentIntegrator integrator = new IntentIntegrator(this.activity);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.setPrompt("Scan");
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(false);
        integrator.initiateScan();
        this.receiver.findViewById(R.id.openButton);
        this.receiver.findViewById(R.id.searchButton);
        this.receiver.findViewById(R.id.copyButton);
        this.receiver.findViewById(R.id.shareButton);
    }
}

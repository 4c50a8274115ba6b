package com.seldetec.vpn.seldetec;

import android.app.Activity;
import android.view.View;

final class ScanClickListener implements View.OnClickListener {
    private ReceiveSeldetec receiver;
    private Activity activity;

    ScanClickListener(ReceiveSeldetec receiver, Activity activity) {
        this.receiver = receiver;
        this.activity = activity;
    }

    /**
     * Configures and starts the scanner via the integrator; the findViewById results are
     * discarded.
     */
    @Override
    public final void onClick(View v) {
        com.google.a.e.a.a_2 integrator = new com.google.a.e.a.a_2(this.activity);
        integrator.a(com.google.a.e.a.a_2.a);
        integrator.a("Scan");
        integrator.a(0);
        integrator.a(false);
        integrator.b(false);
        integrator.a();
        this.receiver.findViewById(R.id.openButton);
        this.receiver.findViewById(R.id.searchButton);
        this.receiver.findViewById(R.id.copyButton);
        this.receiver.findViewById(R.id.shareButton);
    }
}

/*
 * Shares the text of a ZXing scan result from ReceiveSeldetec as plain text through a chooser.
 */
package com.seldetec.vpn.seldetec;

import android.content.Intent;
import android.view.View;

import com.google.zxing.integration.android.IntentResult;

final class ShareResultClickListener implements View.OnClickListener {
    /**
     * The scan result captured when the listener was built; its contents are read at click time.
     */
    private IntentResult result;
    private ReceiveSeldetec activity;

    ShareResultClickListener(ReceiveSeldetec activity, IntentResult result) {
        this.activity = activity;
        this.result = result;
    }

    /**
     * Sends the scanned text as plain text to whichever app the user picks.
     */
    @Override
    public final void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, this.result.getContents());
        this.activity.startActivity(Intent.createChooser(intent, "Share via"));
    }
}

/*
 * Copies the text of a finished barcode scan to the clipboard on each click and confirms with a
 * short toast. The activity and scan result are fixed when the listener is built.
 */
package com.seldetec.vpn.seldetec;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentResult;

final class CopyClickListener implements View.OnClickListener {
    private IntentResult result;
    private ReceiveSeldetec activity;

    CopyClickListener(ReceiveSeldetec activity, IntentResult result) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void onClick(View v) {
        ClipboardManager clipboardManager = (ClipboardManager) this.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip has an empty label, and setting it replaces any earlier primary clip.
        ClipData clip = ClipData.newPlainText("", this.result.getContents());
        clipboardManager.setPrimaryClip(clip);
        Toast.makeText(this.activity.getApplicationContext(), "Copied to clipboard", Toast.LENGTH_SHORT).show();
    }
}

package com.seldetec.vpn.seldetec;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

final class CopyClickListener implements View.OnClickListener {
    private com.google.zxing.integration.android.IntentResult result;
    private ReceiveSeldetec activity;

    CopyClickListener(ReceiveSeldetec activity, com.google.zxing.integration.android.IntentResult result) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void onClick(View v) {
        ClipboardManager clipboardManager = (ClipboardManager) this.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // An empty label is used; only the scanned text matters for pasting.
        ClipData clip = ClipData.newPlainText("", this.result.getContents());
        clipboardManager.setPrimaryClip(clip);
        Toast.makeText(this.activity.getApplicationContext(), "Copied to clipboard", Toast.LENGTH_SHORT).show();
    }
}

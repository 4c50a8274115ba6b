/*
 * On each click, opens the scanned text in a viewing app if it starts with an http or https
 * scheme, and shows an "Invalid Url" toast otherwise.
 */
package com.seldetec.vpn.seldetec;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentResult;

final class OpenUrlClickListener implements View.OnClickListener {
    private IntentResult result;
    private ReceiveSeldetec activity;

    OpenUrlClickListener(ReceiveSeldetec activity, IntentResult result) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void onClick(View v) {
        String url = this.result.getContents();
        if (url.startsWith("https://") || url.startsWith("http://")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            this.activity.startActivity(intent);
        } else {
            Toast.makeText(this.activity, "Invalid Url", Toast.LENGTH_SHORT).show();
        }
    }
}

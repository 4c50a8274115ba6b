package com.seldetec.vpn.seldetec;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.zxing.integration.android.IntentResult;

final class SearchClickListener implements View.OnClickListener {
    private IntentResult result;
    private ReceiveSeldetec activity;

    SearchClickListener(ReceiveSeldetec activity, IntentResult result) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void onClick(View v) {
        // The scanned text is encoded, so characters like spaces or '&' stay part of the query.
        String url = "http://www.google.com/#q=" + Uri.encode(this.result.getContents());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        this.activity.startActivity(intent);
    }
}

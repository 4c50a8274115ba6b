/*
 * Shares the QR code shown on ShareSeldetec as an image. The view is rendered to a bitmap, written
 * as a PNG into the cache directory, and offered to a chooser through a content Uri.
 */
package com.seldetec.vpn.seldetec;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class ShareClickListener implements View.OnClickListener {
    private ShareSeldetec activity;

    ShareClickListener(ShareSeldetec activity) {
        this.activity = activity;
    }

    /**
     * Draws the QR image into a PNG in the cache folder and sends it through the app's
     * FileProvider, since a file:// Uri may not leave the app.
     */
    @Override
    public final void onClick(View v) {
        Bitmap bitmap = ShareSeldetec.viewToBitmap(this.activity, this.activity.qrImage);
        // One fixed name, so each share overwrites the previous file instead of adding another.
        File file = new File(this.activity.getCacheDir(), "qr_code.png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Toast.makeText(this.activity, "Could not save the QR code", Toast.LENGTH_SHORT).show();
            return;
        }
        // The authority must match the FileProvider the app declares, and the cache file must lie
        // under its configured paths, or this call throws.
        Uri uri = FileProvider.getUriForFile(this.activity, this.activity.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the Uri without any storage permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        this.activity.startActivity(Intent.createChooser(intent, "Share QR code"));
    }
}

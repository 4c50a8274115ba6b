/*
 * Shows a QR code built from the text field's starting content and wires the share button to
 * ShareClickListener. The text is read once in onCreate, so later edits do not change the image.
 * viewToBitmap renders a laid-out view into a bitmap.
 */
package com.seldetec.vpn.seldetec;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

public class ShareSeldetec extends AppCompatActivity {
    private Button shareButton;
    ImageView qrImage;
    private EditText textInput;
    private String shareText;

    // Draws the view into a bitmap, filling it white when the view has no background
    static Bitmap viewToBitmap(ShareSeldetec activity, View view) {
        // The view must already be laid out with a nonzero size, since createBitmap rejects a zero
        // width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable background = view.getBackground();
        if (background != null) {
            background.draw(canvas);
        } else {
            // Views with no background still get a white backdrop.
            canvas.drawColor(Color.WHITE);
        }
        // The view then draws itself over the backdrop laid down above.
        view.draw(canvas);
        return bitmap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.share);

        // Find the EditText and ImageView
        textInput = findViewById(R.id.text);
        qrImage = findViewById(R.id.image);

        shareText = textInput.getText().toString().trim();
        shareButton = findViewById(R.id.OnClickShare);

        MultiFormatWriter writer = new MultiFormatWriter();
        try {
            // Encoding asks for a 200 by 200 matrix, and the returned width and height size the
            // pixel array.
            BitMatrix matrix = writer.encode(shareText, BarcodeFormat.QR_CODE, 200, 200, null);
            int width = matrix.getWidth();
            int height = matrix.getHeight();

            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++)
            {
                // Pixels are stored row by row, so module (x, y) lands at y * width + x. For
                // example, x = 3, y = 2 in a 200-wide matrix is index 403. Set modules become
                // opaque black and the rest opaque white.
                int offset = y * width;
                for (int x = 0; x < width; x++)
                {
                    pixels[offset + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            qrImage.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        shareButton.setOnClickListener(new ShareClickListener(ShareSeldetec.this));
    }
}

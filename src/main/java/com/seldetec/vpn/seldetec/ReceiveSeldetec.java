/*
 * Starts a ZXing QR-code scan as soon as the screen is created and shows the decoded text when the
 * scanner returns. The open, search, copy and share buttons are then bound to that scan result.
 * The scan button gets a ScanClickListener, so scanning can be started again from the same screen.
 */
package com.seldetec.vpn.seldetec;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class ReceiveSeldetec extends AppCompatActivity {
    private Button scanButton;
    /**
     * parseActivityResult returns null for results that do not belong to the scan, and those go to
     * super. A non-null result with null contents means the user left the scanner without reading
     * a code.
     */
    @Override


    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        TextView formatTxt = findViewById(R.id.someText);
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if(scanResult != null) {
            if (scanResult.getContents() == null){
                Toast.makeText(this, "You cancelled scanning", Toast.LENGTH_LONG).show();
            }
            else{
                formatTxt.setText(scanResult.getContents());
                Button openButton = findViewById(R.id.openButton);
                Button searchButton = findViewById(R.id.searchButton);
                Button copyButton = findViewById(R.id.copyButton);
                Button shareButton = findViewById(R.id.shareButton);
                // The listeners are replaced after each successful scan, so every button acts on
                // the latest result. Before the first scan, this class has set no listeners on
                // them.
                openButton.setOnClickListener(new OpenUrlClickListener(this, scanResult));
                searchButton.setOnClickListener(new SearchClickListener(this, scanResult));
                copyButton.setOnClickListener(new CopyClickListener(this, scanResult));
                shareButton.setOnClickListener(new ShareResultClickListener(this, scanResult));
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    /**
     * initiateScan launches the scanner right away. It is limited to QR codes, uses camera id 0,
     * and has the beep and the saving of the barcode image turned off.
     */
    @Override


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.receive);
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.receive);
        dialog.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.setPrompt("Scan QR_Code");
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(false);
        integrator.initiateScan();
        scanButton = findViewById(R.id.scan_btn);
        scanButton.setOnClickListener(new ScanClickListener(this, this));
    }
}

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
    @Override


    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        TextView formatTxt = (TextView) findViewById(R.id.someText);
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if(scanResult != null) {
            if (scanResult.getContents() == null){
                Toast.makeText(this, "You cancelled scanning", Toast.LENGTH_LONG).show();
            }
            else{
                formatTxt.setText(scanResult.getContents());
                Button button1 = findViewById(R.id.openButton);
                Button button2 = findViewById(R.id.searchButton);
                Button button3 = findViewById(R.id.copyButton);
                Button button4 = findViewById(R.id.shareButton);
                button1.setOnClickListener(new OpenUrlClickListener(this, scanResult));
                button2.setOnClickListener(new SearchClickListener(this, scanResult));
                button3.setOnClickListener(new CopyClickListener(this, scanResult));
                button4.setOnClickListener(new ShareResultClickListener(this, scanResult));
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    @Override


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.receive);
        Dialog msgBox_1 =  new Dialog(this);
        msgBox_1.requestWindowFeature(Window.FEATURE_NO_TITLE);
        msgBox_1.setCancelable(true);
        msgBox_1.setContentView(R.layout.receive);
        msgBox_1.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        TextView formatTxt = (TextView) findViewById(R.id.someText);
        IntentIntegrator icon1= new IntentIntegrator(this);
        icon1.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        icon1.setPrompt("Scan QR_Code");
        icon1.setCameraId(0);
        icon1.setBeepEnabled(false);
        icon1.setBarcodeImageEnabled(false);
        icon1.initiateScan();
        scanButton = (Button)findViewById(R.id.scan_btn);
        scanButton.setOnClickListener(new ScanClickListener(this, this));
    }
}

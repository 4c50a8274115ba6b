package com.seldetec.vpn.seldetec;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.a.e.a.a_2;
import com.google.a.e.a.b_2;

public class ReceiveSeldetec extends AppCompatActivity {
    private static Button scanButton;
    @Override


    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        TextView formatTxt = (TextView) findViewById(R.id.someText);
        b_2 scanResult = a_2.a(requestCode, resultCode, data);
        if(scanResult != null) {
            if (scanResult.a() == null){
                Toast.makeText(this, "You cancelled scanning", Toast.LENGTH_LONG).show();
            }
            else{
                formatTxt.setText(scanResult.a());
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
        a_2 icon1= new a_2(this);
        icon1.a(a_2.a);
        icon1.a("Scan QR_Code");
        icon1.a(0);
        icon1.a(false);
        icon1.b(false);
        icon1.a();
        scanButton = (Button)findViewById(R.id.scan_btn);
        scanButton.setOnClickListener(new ScanClickListener(this, this));
    }
}

/*
 * Diagnosis screen. It shows the device name and Android version, sets up a toolbar with an up
 * arrow and a recycler view list, and hands the start button to ToggleClickListener. Its options
 * menu opens a report dialog prefilled with a saved draft, whose SEND and CANCEL buttons are
 * handled by ReportClickListener and CancelClickListener.
 */
package com.seldetec.vpn.seldetec;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

public class TestActivity extends AppCompatActivity {
    static int runCount = 2;
    static RecyclerView resultsList;
    static FloatingActionButton startButton;
    LogAdapter diagnosisRunner;
    NetworkCheckThread diagnosisHelper = new NetworkCheckThread(this, diagnosisRunner);
    private Toolbar toolbar;
    private LinearLayoutManager layoutManager;

    /**
     * Uppercases only the first character and returns "" for null or empty input. For example,
     * "samsung" gives "Samsung" and "LG" comes back unchanged.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        }
        return Character.toUpperCase(first) + s.substring(1);
    }

    /**
     * Posts a ToastRunnable with the text to the UI thread, so code on other threads can show a
     * message.
     */
    final void postToUiThread(String str) {
        runOnUiThread(new ToastRunnable(this, str));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        resultsList = findViewById(R.id.recycler_view);
        startButton = findViewById(R.id.start_diagnosis);
        String deviceName;
        TextView dName = findViewById(R.id.device_name);
        TextView aVersion = findViewById(R.id.android_version);
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The check is case-sensitive. A model that already begins with the manufacturer is shown
        // alone: "Google" with "Google Pixel" shows "Google Pixel", while "samsung" with
        // "SM-G950F" shows "Samsung SM-G950F".
        if (model.startsWith(manufacturer)) {
            deviceName = capitalize(model);
        } else {
            deviceName = capitalize(manufacturer) + " " + model;
        }
        dName.setText(deviceName);

        String version = Build.VERSION.RELEASE;
        // For example, SDK_INT 28 with release "9" shows "Android SDK: 28 (9)".
        aVersion.setText("Android SDK: " + Build.VERSION.SDK_INT + " (" + version + ")");

        toolbar = findViewById(R.id.test_toolbar);
        toolbar.setTitle("Run Diagnosis");
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_ab_up_compat);
        layoutManager = new LinearLayoutManager(this);
        resultsList.setLayoutManager(layoutManager);
        startButton.setOnClickListener(new ToggleClickListener(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.test_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the report item is handled here; any other item goes to the superclass.
        if (item.getItemId() != R.id.report) {
            return super.onOptionsItemSelected(item);
        }
        final EditText edittext = new EditText(this);
        edittext.setHint("Type Report Details");
        edittext.setLines(4);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = settings.edit();
        // The dialog starts with the draft saved under saved_report. The editor is created now and
        // handed, with the text field, to the SEND handler.
        edittext.setText(settings.getString("saved_report", ""));
        new AlertDialog.Builder(this)
                .setTitle("Message Body")
                .setView(edittext)
                .setPositiveButton("SEND", new ReportClickListener(this, edittext, editor))
                .setNegativeButton("CANCEL", new CancelClickListener(this))
                .create()
                .show();
        return true;
    }
}

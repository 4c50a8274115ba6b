/*
 * Handles the report dialog's send click. The typed text is saved to preferences first, so it is
 * kept even when no mail app takes the intent. It is then sent as a mailto ACTION_SENDTO through a
 * chooser.
 */
package com.seldetec.vpn.seldetec;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Toast;

/**
 * The report dialog's SEND button: keeps the typed text as saved_report and hands it to an
 * e-mail app addressed to the support address.
 */
final class ReportClickListener implements DialogInterface.OnClickListener {
    private TestActivity activity;
    private EditText editText;
    private SharedPreferences.Editor editor;

    ReportClickListener(TestActivity activity, EditText editText, SharedPreferences.Editor editor) {
        this.activity = activity;
        this.editText = editText;
        this.editor = editor;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String report = this.editText.getText().toString();
        this.editor.putString("saved_report", report);
        // commit writes synchronously, so the text is stored before the chooser opens.
        this.editor.commit();
        // ACTION_SENDTO with a mailto Uri limits the choice to apps that handle e-mail addresses.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + AppConfig.getSupportEmail()));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Diagnosis report");
        intent.putExtra(Intent.EXTRA_TEXT, report);
        try {
            this.activity.startActivity(Intent.createChooser(intent, "Send report"));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this.activity, "No e-mail app found", Toast.LENGTH_SHORT).show();
        }
    }
}

package com.seldetec.vpn.seldetec;

import android.content.DialogInterface;

/**
 * The report dialog's CANCEL button: closes the dialog without saving or sending.
 */
final class CancelClickListener implements DialogInterface.OnClickListener {
    private TestActivity activity;

    CancelClickListener(TestActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}

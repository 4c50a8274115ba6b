package com.google.android.gms.d;

/**
 * Called when the task is canceled.
 */
public interface OnCanceledListener {
    void onCanceled();
}

package com.google.android.gms.d;

/**
 * Called when the task succeeds.
 */
public interface OnSuccessListener {
    void onSuccess();
}

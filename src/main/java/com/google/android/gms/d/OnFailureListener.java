package com.google.android.gms.d;

/**
 * Called when the task fails.
 */
public interface OnFailureListener {
    void onFailure();
}

package com.google.android.gms.d;

/**
 * Called when the task finishes, whatever the outcome.
 */
public interface OnCompleteListener {
    void onComplete();
}

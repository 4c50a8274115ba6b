package com.google.android.gms.d;

/**
 * Called when the task is canceled.
 */
public interface b_2 {
    void a();
}

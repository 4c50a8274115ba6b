package com.google.android.gms.d;

/**
 * Called when the task fails.
 */
public interface d {
    void b();
}

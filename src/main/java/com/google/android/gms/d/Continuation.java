/*
 * Callback that computes a new result from a finished Task.
 */
package com.google.android.gms.d;

import android.support.annotation.NonNull;

import java.io.IOException;

public interface Continuation {
    Object then(@NonNull Task task) throws IOException;
}

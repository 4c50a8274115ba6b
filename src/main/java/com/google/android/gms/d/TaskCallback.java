/*
 * Callback that receives the finished Task when a TaskCallbackQueue is flushed.
 */
package com.google.android.gms.d;

import android.support.annotation.NonNull;

interface TaskCallback {
    void onTaskFinished(@NonNull Task task);
}

package com.seldetec.vpn.seldetec;

import android.util.Pair;

/**
 * Receives the progress of a diagnosis run; isCancelled is true once the run has been stopped.
 */
interface CheckListener {
    void onStepStarted(String taskName, int position, boolean isCancelled);

    void onPingResult(Pair pair, int position, boolean isCancelled);

    void onChecksFinished(boolean isCancelled);
}

/*
 * Combines the success, failure and cancellation listeners so one object can receive any outcome.
 */
package com.google.android.gms.d;

interface OutcomeListener extends OnCanceledListener, OnFailureListener, OnSuccessListener {
}

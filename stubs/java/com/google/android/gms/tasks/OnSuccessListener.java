/*
 * Stand-in for Google Play services' OnSuccessListener, which this host lacks: handed the result
 * of a Task on the main looper.
 */
package com.google.android.gms.tasks;

/**
 * Receives the result of a task that succeeded.
 */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}

/*
 * Stand-in for the push SDK's OnCompleteListener: told when a Task has finished.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}

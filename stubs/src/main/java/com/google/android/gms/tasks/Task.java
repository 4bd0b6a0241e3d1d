// Stand-in for the Play services Task (not served on Maven Central). The stand-ins here only hand
// out work that is already complete, so each listener runs at once.
package com.google.android.gms.tasks;

public class Task<TResult> {
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}

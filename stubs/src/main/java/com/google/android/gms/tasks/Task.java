// Stand-in for the Play services Task (not served on Maven Central): work that completes once;
// each listener runs when it is complete, at once if it already is.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private boolean complete;
    private final List<OnCompleteListener<TResult>> listeners = new ArrayList<>();

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        synchronized (this) {
            if (!complete) {
                listeners.add(listener);
                return this;
            }
        }
        listener.onComplete(this);
        return this;
    }

    public void complete() {
        List<OnCompleteListener<TResult>> waiting;
        synchronized (this) {
            complete = true;
            waiting = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (OnCompleteListener<TResult> listener : waiting) {
            listener.onComplete(this);
        }
    }
}

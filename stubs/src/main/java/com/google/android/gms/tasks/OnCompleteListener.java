// Stand-in for the Play services task listener (not served on Maven Central).
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}

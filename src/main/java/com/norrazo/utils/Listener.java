/*
 * Callback with one no-argument notification that an operation has finished.
 */
package com.norrazo.utils;

public interface Listener {
    void onFinished();

}

/*
 * Receives the URL of a failed download attempt together with the exception message.
 */
package com.norrazo.utils;

public interface ErrorListener {
    void onError(String url, String exceptionMessage);
}

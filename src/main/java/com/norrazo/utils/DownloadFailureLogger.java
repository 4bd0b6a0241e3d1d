package com.norrazo.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class DownloadFailureLogger implements ErrorListener {
    private final Context context;
    private final String eventSuffix;

    public DownloadFailureLogger(String eventSuffix, Context context) {
        this.context = context;
        this.eventSuffix = eventSuffix;
    }

    @Override
    public void onError(String url, String errorMessage) {
        Log.d("DLFail", "Download failed: " + url);
        Log.d("DLFail", "Error Message: " + errorMessage);

        Bundle parameters = new Bundle();
        parameters.putString("url", url);
        parameters.putString("error", errorMessage);
        FirebaseAnalytics.getInstance(context).logEvent("dl_fail_" + eventSuffix, parameters);
    }
}

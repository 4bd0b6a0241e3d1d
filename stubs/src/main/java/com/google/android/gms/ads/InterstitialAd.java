// Plain stand-in for the Google Mobile Ads (AdMob) interstitial (an ad service, not rebuilt
// here). loadAd answers on the main thread with onAdFailedToLoad(ERROR_CODE_NO_FILL), unless a
// test's own call to setFillForTests(true) makes it load; show() then reports onAdClosed.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private static boolean fill = false;

    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public static void setFillForTests(boolean fillAds) {
        fill = fillAds;
    }

    /**
     * The id is ignored here; the real class needs it set before loadAd.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        final boolean answer = fill;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                if (answer) {
                    loaded = true;
                    listener.onAdLoaded();
                } else {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public void show() {
        if (loaded && listener != null) listener.onAdClosed();
    }
}

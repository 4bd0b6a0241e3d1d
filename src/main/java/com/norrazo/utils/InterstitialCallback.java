package com.norrazo.utils;

import com.facebook.ads.Ad;
import com.facebook.ads.InterstitialAd;

/**
 * Report ad loading and dismissal events. If all facebook ads are attempted
 * to load then fail, then call onAllFailed().
 */
public interface InterstitialCallback {
    /**
     * Called on the first successful load, unless the load was cancelled.
     */
    void onAdReady(InterstitialAd interstitialAd);

    /**
     * On failure, index is the number of ids tried and length is the total.
     */
    void onLoadResult(boolean success, int index, int length);
    void onDismissed(Ad ad);

    void onAllFailed();
}

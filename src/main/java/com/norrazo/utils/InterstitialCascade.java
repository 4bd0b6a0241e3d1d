/*
 * Drives interstitial loading from the ad SDK as a chain: loadAds starts the first placement, and
 * each onError destroys the failed ad and starts the next, so one ad loads at a time. Every
 * attempt is reported through InterstitialCallback.onLoadResult, a loaded ad is handed over
 * through onAdReady, and onAllFailed follows the last failure. The loaded and cancelled flags are
 * guarded by the object's lock, so tryCancel either stops later load results from reaching the
 * listener or reports that loading has already ended.
 */
package com.norrazo.utils;

import android.content.Context;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

/**
 * Loads interstitial ads from the given placement ids in turn until one loads
 * or all have failed.
 */
public class InterstitialCascade implements InterstitialAdListener {
    private InterstitialAd interstitialAd;
    private String[] placementIds;
    /**
     * Position in placementIds of the placement currently loading.
     */
    private int index;
    private Context context;
    private InterstitialCallback listener;
    /**
     * Set once loading has ended, either with an ad or with every placement failed; after that
     * tryCancel returns false.
     */
    private boolean loaded;
    private boolean cancelled;


    public InterstitialCascade(Context context, String[] placementIds, InterstitialCallback listener) {
        this.placementIds = placementIds;
        index = 0;
        this.listener = listener;
        this.context = context;
        loaded = false;
        cancelled = false;
    }

    public void destroyAd() {
        Log.d("FbIntCas", "destroy() called");
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
    }

    public void loadAds() {
        Log.d("FbIntCas", "loadAds()");
        if (placementIds == null || placementIds.length == 0) {
            Log.e("FbIntCas", "loadAds: interstitials placement id array not initialized!!");
            return;
        }

        // Later placements are started only from onError.
        interstitialAd = new InterstitialAd(context, placementIds[0]);
        interstitialAd.setAdListener(this);
        interstitialAd.loadAd();
    }

    /**
     *
     * @return true if cancelled, false if loading has already finished
     */
    public synchronized boolean tryCancel() {
        boolean result = false;
        if (!loaded) {
            cancelled = true;
            result = true;
        }
        return result;
    }

    @Override
    public synchronized void onError(Ad ad, AdError adError) {
        Log.d("FbIntCas", "onError() - " + ad.getPlacementId() + " Error: " + adError.getErrorMessage());
        // After cancellation, errors are ignored and no further placement is tried.
        if (cancelled) return;
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        index++;
        // Index counts failed attempts; with three ids, the first failure reports (false, 1, 3)
        // and the last reports (false, 3, 3) just before onAllFailed.
        listener.onLoadResult(false, index, placementIds.length);
        if (index < placementIds.length) {
            interstitialAd = new InterstitialAd(context, placementIds[index]);
            interstitialAd.setAdListener(this);
            interstitialAd.loadAd();
        } else {
            interstitialAd = null;
            listener.onAllFailed();
            loaded = true;
        }
    }

    @Override
    public synchronized void onAdLoaded(Ad ad) {
        Log.d("FbIntCas", "onAdLoaded - " + ad.getPlacementId());
        if (cancelled) return;
        // On success the index and length arguments are passed as 0.
        listener.onLoadResult(true, 0, 0);
        loaded = true;
        listener.onAdReady(interstitialAd);
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        // Dismissal is forwarded regardless of the cancelled flag.
        listener.onDismissed(ad);
    }

    @Override
    public void onAdClicked(Ad ad) {
    }

    @Override
    public void onLoggingImpression(Ad ad) {
    }
}

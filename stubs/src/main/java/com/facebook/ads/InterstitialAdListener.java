// Plain stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here).
package com.facebook.ads;

public interface InterstitialAdListener {
    void onError(Ad ad, AdError error);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);

    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}

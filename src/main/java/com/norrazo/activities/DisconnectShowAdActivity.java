/*
 * Runs the step after a disconnect: a non-cancellable progress dialog stays up while a Facebook
 * interstitial and an AdMob interstitial load at the same time, then at most one of them is shown
 * before the app moves to MainActivityNavDrawer. Every ad callback and both timeouts become
 * messages on one Handler, and its AdMessageHandler callback holds the state that decides what
 * happens. An AdMob ad that loads before being resolved is shown; a loaded Facebook ad is shown
 * only after AdMob has failed or timed out; if neither loads, the server list opens directly.
 * Closing the ad that was shown also opens the server list.
 */
package com.norrazo.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.firebase.crash.FirebaseCrash;
import com.norrazo.R;

public class DisconnectShowAdActivity extends AppCompatActivity {

    private ProgressDialog progressDialog;
    /**
     * AdMob gets 30 * 500 = 15,000 ms and Facebook 20 * 500 = 10,000 ms before a timeout message
     * is sent.
     */
    private final int admobTimeout = 30 * 500, fbTimeout = 20 * 500;
    private com.google.android.gms.ads.InterstitialAd admobInterstitial;

    private FacebookAdListener fbListener;
    private InterstitialAd fbInterstitial;
    private Handler adHandler;
    /**
     * Checked by AdMessageHandler so messages arriving after onDestroy are ignored.
     */
    private boolean isActive = false;

    /**
     * Each constant's ordinal is used as Message.what, and handleMessage maps it back through
     * values().
     */
    private enum AD_MESSAGE {
        FB_LOADED,
        FB_FAILED,
        FB_TIMEOUT,
        FB_DISMISSED,
        ADMOB_LOADED,
        ADMOB_FAILED,
        ADMOB_TIMEOUT
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set the flag that this activity is active
        isActive = true;
        Log.d("DiscoAd", "onCreate called");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disconnect_show_ad2);
        // Created on the main thread in onCreate, so every ad message is handled there one at a
        // time and the resolution flags need no further locking.
        adHandler = new Handler(new AdMessageHandler());

        // The last argument makes the dialog non-cancellable; it stays until an ad is shown or the
        // server list is opened.
        progressDialog = ProgressDialog.show(this, "Disconnecting ...", "Please wait...", true, false);

        // Both requests start before any message can be handled, because queued messages only run
        // after onCreate returns.
        loadFacebookInterstitial();
        loadAdmobInterstitial();
    }

    private void loadAdmobInterstitial() {
        admobInterstitial = new com.google.android.gms.ads.InterstitialAd(this);
        admobInterstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        admobInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Go to server list if admob ad closed
                goToServerList();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // If admob fails to load, send FAILED message
                adHandler.obtainMessage(AD_MESSAGE.ADMOB_FAILED.ordinal()).sendToTarget();
            }

            @Override
            public void onAdLoaded() {
                // If admob loads, send LOADED message
                adHandler.obtainMessage(AD_MESSAGE.ADMOB_LOADED.ordinal()).sendToTarget();
            }
        });

        // Send TIMEOUT message after admobTimeout milliseconds
        adHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                adHandler.obtainMessage(AD_MESSAGE.ADMOB_TIMEOUT.ordinal()).sendToTarget();
            }
        }, admobTimeout);

        admobInterstitial.loadAd(new AdRequest.Builder().build());
    }

    private void loadFacebookInterstitial() {
        fbInterstitial = new InterstitialAd(this, "YOUR_PLACEMENT_ID");
        fbListener = new FacebookAdListener();
        fbInterstitial.setAdListener(fbListener);

        // Send TIMEOUT message if fb fails to return appropriate broadcast
        adHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                adHandler.obtainMessage(AD_MESSAGE.FB_TIMEOUT.ordinal()).sendToTarget();
            }
        }, fbTimeout);
        fbInterstitial.loadAd();
    }

    private class FacebookAdListener implements InterstitialAdListener {
        @Override
        public void onInterstitialDismissed(Ad ad) {
            // Dismissing the shown Facebook ad leads to the server list, like closing the AdMob
            // ad.
            adHandler.obtainMessage(AD_MESSAGE.FB_DISMISSED.ordinal()).sendToTarget();
        }

        @Override
        public void onError(Ad ad, AdError error) {
            adHandler.obtainMessage(AD_MESSAGE.FB_FAILED.ordinal()).sendToTarget();
        }

        @Override
        public void onAdLoaded(Ad ad) {
            adHandler.obtainMessage(AD_MESSAGE.FB_LOADED.ordinal()).sendToTarget();
        }

        @Override
        public void onAdClicked(Ad ad) {
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {

        }

        @Override
        public void onLoggingImpression(Ad ad) {
        }
    }

    private class AdMessageHandler implements Handler.Callback {
        /**
         * Each "Resolved" flag turns true on the first load, failure or timeout for that network,
         * so only the first outcome per network counts.
         */
        private boolean fbResolved = false, fbShown = false;
        private boolean admobResolved = false, admobShown = false;
        private boolean admobFlag = false, fbLoaded = false;

        @Override
        public boolean handleMessage(Message msg) {
            // Don't bother if the activity is no-longer active
            if (!isActive) {
                // Returning false lets any remaining Handler processing continue, but nothing is
                // shown or started.
                return false;
            }

            AD_MESSAGE m;

            try {
                // A what value outside the enum's range causes an IndexOutOfBoundsException, which
                // is logged and the message is ignored.
                m = AD_MESSAGE.values()[msg.what];
            } catch (IndexOutOfBoundsException e) {
                Log.e("DiscoAd", "AdLoadCallback: unknown message!", e);
                return false;
            }

            Log.d("DiscoAd", "handleMessage: " + m.toString());

            switch (m) {
                case FB_DISMISSED:
                    goToServerList();
                    break;

                case FB_FAILED:
                case FB_TIMEOUT:
                    if (!fbResolved) {
                        fbResolved = true;
                        fbLoaded = false;

                        // If admob has been resolved and no admob ad has been shown
                        if (admobResolved && !admobShown) {
                            dismissProgress();
                            Log.d("DiscoAd", "handleMessage: no ad will be shown");
                            goToServerList();
                        }
                    }
                    break;

                case ADMOB_FAILED:
                case ADMOB_TIMEOUT:
                    if (!admobResolved) {
                        admobResolved = true;
                        admobShown = false;

                        // If fb has been resolved
                        if (fbResolved) {
                            if (!fbLoaded) {
                                Log.d("DiscoAd", "handleMessage: admob failed, going to server list");
                                dismissProgress();
                                goToServerList();
                            } else {
                                // Actually show the FB ad
                                dismissProgress();
                                showFacebookAd();
                            }
                        }
                    }
                    break;

                case FB_LOADED:
                    if (!fbResolved) {
                        fbResolved = true;
                        fbLoaded = true;
                        // If admob has already been resolved and admob has not been shown
                        if (admobResolved && !admobShown) {
                            Log.d("DiscoAd", "handleMessage: showing facebook ad");
                            dismissProgress();
                            showFacebookAd();
                            fbShown = true;
                        }
                    }
                    break;

                case ADMOB_LOADED:
                    // AdMob wins whenever it loads first in its own resolution, even if Facebook
                    // has already loaded; that Facebook ad is then never shown.
                    if (!admobResolved) {
                        admobResolved = true;
                        admobShown = true;
                        Log.d("DiscoAd", "handleMessage: admob will be shown");
                        dismissProgress();
                        admobInterstitial.show();
                    }
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    @Override
    protected synchronized void onDestroy() {
        // Set the is-active flag to false
        isActive = false;
        // Passing null removes every pending timeout runnable and ad message for this handler, so
        // none arrives after destruction.
        adHandler.removeCallbacksAndMessages(null);
        Log.d("DiscoAd", "onDestroy: ");
        if(fbInterstitial != null) {
            fbInterstitial.destroy();
        }

        super.onDestroy();
    }

    void goToServerList(){
        Log.d("DiscoAd", "goToServerList: ");
        // Call the MainActivityNavDrawer, which has the server list
        Intent i = new Intent(this, MainActivityNavDrawer.class);
        startActivity(i);
        finish();
    }

    private void dismissProgress() {
        // Any exception from dismissing, such as when the window is already gone, is only printed.
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void showFacebookAd()
    {
        // Posts the show call to the UI thread and reports any exception it throws to Firebase
        // crash reporting instead of crashing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    fbInterstitial.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrash.report(e);
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

}

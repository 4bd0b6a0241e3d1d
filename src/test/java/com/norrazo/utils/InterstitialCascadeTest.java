/*
 * Builds an InterstitialCascade over the ids a, b and c with a callback that records every event
 * as text. The com.facebook.ads InterstitialAd posts each load answer to the main looper, so
 * nothing happens until the test idles that looper. The tests cover every id failing, the first id
 * filling, and cancelling before any answer.
 */
package com.norrazo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.ads.Ad;
import com.facebook.ads.InterstitialAd;
import com.norrazo.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The interstitial cascade that runs before a connection. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialCascadeTest {
    private final List<String> events = new ArrayList<>();
    /**
     * Records each callback as a short string, so a whole sequence can be compared with one
     * assertEquals.
     */
    private final InterstitialCallback recorder = new InterstitialCallback() {
        public void onAdReady(InterstitialAd ad) {
            events.add("ready " + ad.getPlacementId());
        }

        public void onLoadResult(boolean success, int index, int length) {
            events.add(success + " " + index + "/" + length);
        }

        public void onDismissed(Ad ad) {
            events.add("dismissed");
        }

        public void onAllFailed() {
            events.add("all failed");
        }
    };

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    private InterstitialCascade load() {
        InterstitialCascade cascade = new InterstitialCascade(RuntimeEnvironment.getApplication(), new String[]{"a", "b", "c"}, recorder);
        cascade.loadAds();
        return cascade;
    }

    @Test
    public void triesEachIdInTurnThenReportsAllFailedOnce() {
        InterstitialCascade cascade = load();
        // Runs the posted answers, including the loads each failure starts for the next id.
        shadowOf(Looper.getMainLooper()).idle();
        // Each failure reports its position out of 3, and all failed comes once, after the third.
        assertEquals(Arrays.asList("false 1/3", "false 2/3", "false 3/3", "all failed"), events);
        // false once the cascade has finished.
        assertFalse(cascade.tryCancel());
    }

    @Test
    public void reportsTheLoadedAd() {
        // loadAd reads this static flag at call time, so it must be set before load.
        InterstitialAd.setFillForTests(true);
        InterstitialCascade cascade = load();
        shadowOf(Looper.getMainLooper()).idle();
        // Success reports 0/0 and then the ad for a; b and c are never loaded.
        assertEquals(Arrays.asList("true 0/0", "ready a"), events);
        assertFalse(cascade.tryCancel());
    }

    @Test
    public void ignoresResultsAfterCancelling() {
        InterstitialCascade cascade = load();
        // Cancelling before the looper runs returns true, and the answers that still arrive are
        // ignored.
        assertTrue(cascade.tryCancel());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(), events);
    }
}

/*
 * Runs the ad screen shown after a disconnect three times, with the Facebook and AdMob test
 * interstitials set to fill or not, and reads the "DiscoAd" log to tell which ad path ran. Every
 * run must start MainActivityNavDrawer and finish, whichever ads load.
 */
package com.norrazo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norrazo.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The ad after disconnecting always ends on the server list, with at most one ad shown. */
@RunWith(RobolectricTestRunner.class)
public class DisconnectShowAdActivityTest {

    /** Runs the screen with the ad networks loading or not; returns what it logged. */
    private String run(boolean facebookFills, boolean admobFills) throws Exception {
        // reset and a cleared log are needed inside run because the three runs share one test
        // method; without them the fill flags and log lines of a run would leak into the next.
        TestSupport.reset();
        ShadowLog.clear();
        com.facebook.ads.InterstitialAd.setFillForTests(facebookFills);
        com.google.android.gms.ads.InterstitialAd.setFillForTests(admobFills);
        DisconnectShowAdActivity activity = Robolectric.buildActivity(DisconnectShowAdActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivityNavDrawer.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        StringBuilder log = new StringBuilder();
        // Only the "DiscoAd" tag is kept, one message a line, so the assertions can use contains.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DiscoAd")) log.append(item.msg).append('\n');
        return log.toString();
    }

    @Test
    public void endsOnTheServerListWithAtMostOneAd() throws Exception {
        // With neither network filling, the screen goes on to the server list after AdMob fails,
        // with no Facebook dismissal.
        String neither = run(false, false);
        assertTrue(neither.contains("admob failed, going to server list"));
        assertFalse(neither.contains("FB_DISMISSED"));

        // With both filling, the log shows the AdMob path and no Facebook dismissal, so only one
        // ad is shown.
        String admob = run(true, true);
        assertTrue(admob.contains("admob will be shown"));
        assertFalse(admob.contains("FB_DISMISSED"));

        // With only Facebook filling, the path ends through the FB_DISMISSED message and AdMob is
        // never shown.
        String facebook = run(true, false);
        assertTrue(facebook.contains("handleMessage: FB_DISMISSED"));
        assertFalse(facebook.contains("admob will be shown"));
    }
}

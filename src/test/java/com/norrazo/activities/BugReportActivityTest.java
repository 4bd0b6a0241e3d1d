/*
 * Drives the bug report screen under Robolectric, starting each test from TestSupport.reset so
 * singletons such as LocalConfig and LogSender hold nothing from an earlier test. One test checks
 * that the send button follows whether the message has non-blank text, and that the last-update
 * label moves from "Never" to the timestamp a config fetch stores. The other checks that sending
 * stores the typed text on the LogSender singleton, shows a thanks toast, finishes the screen and
 * in time calls the listener.
 */
package com.norrazo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norrazo.R;
import com.norrazo.TestSupport;
import com.norrazo.utils.LocalConfig;
import com.norrazo.utils.LogSender;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

/** The bug report screen. */
@RunWith(RobolectricTestRunner.class)
public class BugReportActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void sendIsEnabledOnlyWithTextAndTheLastConfigUpdateShows() throws Exception {
        BugReportActivity activity = Robolectric.buildActivity(BugReportActivity.class).setup().get();
        TextView lastUpdate = activity.findViewById(R.id.txtLastUpdate);
        // No fetch has run yet, so no timestamp is stored and the label falls back to "Never".
        assertEquals("Last configuration update: Never", lastUpdate.getText().toString());
        Button send = activity.findViewById(R.id.buttonCopy);
        EditText message = activity.findViewById(R.id.txtLog);
        assertFalse(send.isEnabled());
        message.setText("no connection");
        assertTrue(send.isEnabled());
        // Text of only spaces counts as empty, so the button turns off again.
        message.setText("  ");
        assertFalse(send.isEnabled());

        // init must come before fetchConfig; the fetch writes "ConfigTimeStamp" into the "Config"
        // preferences, which the label shows.
        LocalConfig.getInstance().init(RuntimeEnvironment.getApplication());
        LocalConfig.getInstance().fetchConfig();
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("Config", 0).getString("ConfigTimeStamp", "");
        // A fresh activity is built so the label is read again after the fetch; the first one was
        // set up before the timestamp existed.
        activity = Robolectric.buildActivity(BugReportActivity.class).setup().get();
        lastUpdate = activity.findViewById(R.id.txtLastUpdate);
        // Without this, an empty timestamp could let the next equality pass while proving nothing
        // about the fetch.
        assertFalse(stored.isEmpty());
        assertEquals("Last configuration update: " + stored, lastUpdate.getText().toString());
    }

    @Test
    public void sendHandsTheMessageToTheLogReportThanksAndCloses() throws Exception {
        BugReportActivity activity = Robolectric.buildActivity(BugReportActivity.class).setup().get();
        AtomicBoolean sent = new AtomicBoolean();
        // The listener is set before the click because the send can finish on another thread
        // before the test would look.
        LogSender.getInstance().setListener(() -> sent.set(true));
        ((EditText) activity.findViewById(R.id.txtLog)).setText("slow server");
        activity.findViewById(R.id.buttonCopy).performClick();
        assertEquals("Feedback sent. Thank you !", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // The typed text is checked on the private userMessage field, read through reflection.
        assertEquals("slow server", TestSupport.get(LogSender.getInstance(), "userMessage"));
        // Polls up to 200 times, each idling the looper 50 ms and sleeping 25 ms (about 10 s of
        // looper time), and fails if the report is never sent.
        TestSupport.idleUntil(sent::get);
    }
}

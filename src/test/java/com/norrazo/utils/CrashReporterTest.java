/*
 * Installs a recording default handler, then passes two exceptions to CrashReporter. One with an
 * SQLiteException cause is logged once under the FirebaseCrash tag and not forwarded; the other
 * goes to the previous handler and sends a log report, seen through a LogSender listener. The
 * finally block restores the original handler.
 */
package com.norrazo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.database.sqlite.SQLiteException;

import com.norrazo.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** Uncaught errors go to the crash service, or to a log report and then the previous handler. */
@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    @Test
    public void databaseErrorsGoToTheCrashServiceOthersToALogReportAndThePreviousHandler() throws Exception {
        TestSupport.reset();
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> previous = new AtomicReference<>();
        // Set after the reset and before CrashReporter.getInstance(), and the assertSame below
        // shows the reporter forwards to this handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.set(e));
        try {
            CrashReporter reporter = CrashReporter.getInstance();
            AtomicBoolean sent = new AtomicBoolean();
            LogSender.getInstance().setListener(() -> sent.set(true));

            // The SQLiteException is only the cause, so the reporter has to look past the outer
            // RuntimeException.
            Exception database = new RuntimeException(new SQLiteException("unable to open /data/data/com.norrazo/databases/ads.db"));
            reporter.uncaughtException(Thread.currentThread(), database);
            assertNull(previous.get());
            // Exactly one entry under the tag, so the database error is logged once.
            assertEquals(1, ShadowLog.getLogsForTag("FirebaseCrash").size());

            Exception other = new IllegalStateException("boom");
            reporter.uncaughtException(Thread.currentThread(), other);
            assertSame(other, previous.get());
            // Waits until the listener reports a send, with no fixed sleep.
            TestSupport.idleUntil(sent::get);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
    }
}

/*
 * Launches SplashScreenActivity under Robolectric and checks the setup it finishes before the
 * launch throws from inside StringCipher. That setup installs CrashReporter as the default
 * uncaught-exception handler, fills LogSender's package name, app version and carrier, and starts
 * no list download. Each test begins from TestSupport.reset().
 */
package com.norrazo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norrazo.TestSupport;
import com.norrazo.utils.CrashReporter;
import com.norrazo.utils.LogSender;
import com.norrazo.utils.StringCipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launch, up to the hidden list address. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void launchSetsUpThenStopsAtTheHiddenListAddress() throws Exception {
        // Gives the shadowed TelephonyManager a carrier name so the LogSender assertion below can
        // check the launch copied it.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(android.telephony.TelephonyManager.class)).setNetworkOperatorName("Test Carrier");
        // The launch replaces the process-wide default handler with CrashReporter; the finally
        // block checks that and then restores the saved one, so later tests keep their own
        // handler.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        try {
            Robolectric.buildActivity(SplashScreenActivity.class).setup();
            fail("the list address is hidden");
        } catch (RuntimeException e) {
            boolean fromCipher = false;
            // Scans every frame, and the |= keeps the flag true once any frame names StringCipher,
            // so the exception may come from deep inside the cipher call.
            for (StackTraceElement frame : e.getStackTrace()) {
                fromCipher |= frame.getClassName().equals(StringCipher.class.getName());
            }
            assertTrue(fromCipher);
        } finally {
            assertSame(CrashReporter.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertEquals("com.norrazo", TestSupport.get(LogSender.getInstance(), "packageName"));
        assertEquals("1.0", TestSupport.get(LogSender.getInstance(), "appVersion"));
        assertEquals("Test Carrier", TestSupport.get(LogSender.getInstance(), "carrier"));
        // A null id shows the launch stopped before any list download was started.
        assertNull(SplashScreenActivity.getListDownloadId());
    }
}

/*
 * Checks LocalConfig's built-in values before any fetch, how it reads numbered keys such as
 * ostate0, ostate1 and so on, and the timestamps a fetch stores in the "Config" preferences. Each
 * test starts from TestSupport.reset, so no earlier fetch or defaults carry over.
 */
package com.norrazo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.norrazo.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The remote config's built-in defaults, its prefixed values and the fetch's timestamps. */
@RunWith(RobolectricTestRunner.class)
public class LocalConfigTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void builtInDefaultsBeforeAnyFetch() {
        LocalConfig config = LocalConfig.getInstance();
        // Four built-in servers are present before any fetch.
        assertEquals(4, config.getServers().length);
        // Built-in states are listed in order, with the connect state carrying its message.
        assertEquals(Arrays.asList("CONNECTED|SUCCESS", "AUTH_FAILED", "USER_VPN_PERMISSION_CANCELLED"), config.getOstateMessages());
        assertEquals("GET_CONFIG", config.getVpnLogonState());
        assertTrue(config.getFlag("web_connected_activity"));
        assertEquals(false, config.getFlag("show_uae_message"));
        // The built-in defaults are registered with FirebaseRemoteConfig itself, so the key can
        // also be read directly.
        assertEquals(443, FirebaseRemoteConfig.getInstance().getLong("vpp"));
    }

    @Test
    public void prefixedValuesStopAtTheFirstEmptyValue() {
        LocalConfig config = LocalConfig.getInstance();
        Map<String, Object> values = new HashMap<>();
        values.put("ostate0", "A");
        values.put("ostate1", "");
        values.put("ostate2", "C");
        // With A, an empty string and C, reading stops at the empty ostate1, so ostate2 is never
        // read.
        FirebaseRemoteConfig.getInstance().setDefaults(values);
        assertEquals(Arrays.asList("A"), config.getPrefixedValues("ostate"));
    }

    @Test
    public void fetchStoresBothTimestamps() {
        long before = System.currentTimeMillis();
        // init supplies the context for the preferences, so it has to run before fetchConfig.
        LocalConfig.getInstance().init(RuntimeEnvironment.getApplication());
        LocalConfig.getInstance().fetchConfig();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Config", 0);
        assertTrue(prefs.getLong("ConfigTimestampLong", 0) >= before);
        // The time is stored twice: in milliseconds as a long and as a non-empty string.
        assertTrue(!prefs.getString("ConfigTimeStamp", "").isEmpty());
    }
}

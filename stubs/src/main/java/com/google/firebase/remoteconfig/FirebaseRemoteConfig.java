// Stand-in for the Firebase Remote Config client. The client part works for real: defaults,
// typed values, keys by prefix. The config server is not here, so fetch() completes successfully
// with nothing new, and activation has nothing to apply.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** Developer mode only changes how often the real service may be fetched from. */
    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    /** Replaces the defaults; values are kept as their text, as the real client does. */
    public synchronized void setDefaults(Map<String, Object> values) {
        defaults.clear();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            defaults.put(e.getKey(), String.valueOf(e.getValue()));
        }
    }

    public synchronized String getString(String key) {
        String value = defaults.get(key);
        return value != null ? value : "";
    }

    public boolean getBoolean(String key) {
        String value = getString(key).toLowerCase();
        return value.equals("true") || value.equals("1") || value.equals("yes")
                || value.equals("y") || value.equals("on") || value.equals("t");
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public synchronized Set<String> getKeysByPrefix(String prefix) {
        Set<String> keys = new TreeSet<>();
        for (String key : defaults.keySet()) {
            if (key.startsWith(prefix)) keys.add(key);
        }
        return keys;
    }

    public Task<Void> fetch() {
        return new Task<>();
    }

    /** @return whether fetched values took effect: none can be fetched here */
    public boolean activateFetched() {
        return false;
    }
}

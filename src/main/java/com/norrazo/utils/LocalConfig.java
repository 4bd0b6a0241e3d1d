/*
 * Lazily created singleton over Firebase Remote Config. The constructor installs local defaults,
 * so every getter returns a value even before any fetch; fetchConfig pulls and activates remote
 * values and records when that happened in the "Config" shared preferences. init has to store the
 * Application context before fetchConfig is called. Server entries are kept encrypted and are
 * decrypted with StringCipher in getServer.
 */
package com.norrazo.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class LocalConfig {
    private static LocalConfig instance;

    /**
     * Default values for the keys server0 to server3, stored in encrypted form.
     */
    private static String[] serverKeys = {
            "Wsqtd5JxqPT45b1ja5nRFw==",
            "wANqO3O64465t3/cix456g==",
            "AeSM9EGsbknZ2cODl5HP0g==",
            "Nw/NMbTwjBMry9DsXZUKqA=="
    };

    private Context context = null;
    private final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

    private LocalConfig() {
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        remoteConfig.setConfigSettings(configSettings);
        Map<String, Object> defaults = new HashMap<>();
        // Keys are "server" plus the array index, so the four entries become server0 through
        // server3.
        for (int i = 0; i < serverKeys.length; i++) {
            defaults.put("server" + i, serverKeys[i]);
        }
        defaults.put("web_connected_activity", true);
        defaults.put("vpnlogonstate", "GET_CONFIG");
        defaults.put("ostate0", "CONNECTED|SUCCESS");
        defaults.put("ostate1", "AUTH_FAILED");
        defaults.put("ostate2", "USER_VPN_PERMISSION_CANCELLED");
        defaults.put("uae_carrier0", "RoAdDk0u1c9tWBH7Spw/+A==");
        defaults.put("uae_carrier1", "PBg0yIqQ5dcQtn9MH4CQnw==");
        defaults.put("uae_carrier2", "qI4bNxKemiA=");
        defaults.put("disable_feedback_popup", false);
        defaults.put("disable_fake_ip", false);
        defaults.put("show_uae_message", false);
        defaults.put("vpp", 443);
        remoteConfig.setDefaults(defaults);
    }

    public static LocalConfig getInstance() {
        if (instance == null) {
            instance = new LocalConfig();
        }
        return instance;
    }

    /**
     * A key with no default and no fetched value reads as false.
     */
    public boolean getFlag(String key) {
        return remoteConfig.getBoolean(key);
    }

    public void init(Application application) {
        Log.d("LclConf", "Local Config init: ");
        this.context = application;
    }

    public String getServer(int i) {
        // For i of 1 or more the entry getServers()[i - 1] is decrypted and a decrypted prefix is
        // prepended, so i = 1 uses the first entry; if the index is out of range or decryption
        // throws, the exception is caught and an empty string is returned. Any i of 0 or less
        // returns one fixed decrypted value.
        if (i > 0) {
            String prefix = StringCipher.decrypt("2rzZ+5YGoJ4=");
            String server = "";
            try {
                server = prefix + StringCipher.decrypt(getServers()[i - 1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return server;
        } else {
            return StringCipher.decrypt("kPfwlBIwpLQr7WLQ9zFwoOVzkzKZxdWD2w44Z/rSQNPn823yGmQgZlPDn88OYT3zb6Eca8FR09Q=");
        }
    }

    public void fetchConfig() {
        // Needs the context set by init.
        SharedPreferences prefConfig = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
        Log.d("LclConf", "startUpdateConfig: Last config update: " +
                (prefConfig != null ? prefConfig.getString("ConfigTimeStamp", "Never") : "Never"));
        remoteConfig.fetch().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // This runs whether the fetch succeeded or failed, so the stored timestamp records
                // the last completed attempt.
                remoteConfig.activateFetched();
                Log.d("LclConf", "onComplete (fetch config)");
                if (context != null) {
                    DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
                    Date d = new Date();
                    String date = df.format(d);
                    SharedPreferences prefs = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    // A millisecond value and a formatted display string are both stored; the log
                    // line in fetchConfig reads the string.
                    edit.putLong("ConfigTimestampLong", d.getTime());
                    edit.putString("ConfigTimeStamp", date);
                    Log.d("LclConf", "onComplete (fetch config): Date: " + date);
                    edit.apply();
                }
            }
        });
    }

    public String[] getServers() {
        // The set holds every key beginning with "server", from the defaults and from fetched
        // values, and the result follows the set's iteration order.
        Set<String> servers = remoteConfig.getKeysByPrefix("server");
        ArrayList<String> results = new ArrayList<>();
        for (String s : servers) {
            results.add(remoteConfig.getString(s));
        }
        return results.toArray(new String[servers.size()]);
    }

    public List<String> getOstateMessages() {
        return getPrefixedValues("ostate");
    }

    /**
     * Reads prefix0, prefix1 and so on until a value is empty, which is what a missing key reads
     * as; with the defaults, "ostate" yields three messages. A gap in the numbering ends the list
     * early.
     */
    public List<String> getPrefixedValues(String prefix) {
        ArrayList<String> result = new ArrayList<String>();
        int i = 0;
        String value;
        do {
            value = remoteConfig.getString(prefix + i);
            if (value != null && !value.isEmpty()) {
                result.add(value);
            }
            i++;
        } while (value != null && !value.isEmpty());
        return result;
    }

    public String getVpnLogonState() {
        return remoteConfig.getString("vpnlogonstate");
    }
}

package com.norrazo.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.norrazo.utils.CarrierChecker;
import com.norrazo.utils.CrashReporter;
import com.norrazo.utils.DownloadFailureLogger;
import com.norrazo.utils.DownloadManager;
import com.norrazo.utils.LocalConfig;
import com.norrazo.utils.LogSender;
import com.norrazo.utils.StringCipher;

/**
 * The launcher: sets up crash reporting, the remote config and the log report's details, starts
 * the background server-list download, then opens the server list.
 */
public class SplashScreenActivity extends Activity {

    /**
     * Static so later screens can query the download started here. Null until onCreate has run in
     * this process.
     */
    private static Long listDownloadId = null;

    /**
     * The DownloadManager id of the background server-list download, or null before it started.
     */
    public static Long getListDownloadId() {
        return listDownloadId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so crashes in the rest of startup are reported.
        Thread.setDefaultUncaughtExceptionHandler(CrashReporter.getInstance());
        // Set up with the application before the config is fetched or read below.
        LocalConfig.getInstance().init(getApplication());
        LocalConfig.getInstance().fetchConfig();

        LogSender logSender = LogSender.getInstance();
        logSender.setPackageName(getPackageName());
        try {
            logSender.setAppVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // Without a version name the report just lacks it, and startup goes on.
            e.printStackTrace();
        }
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // getSystemService can return null, and then the carrier is left unset.
        if (telephonyManager != null) {
            logSender.setCarrier(telephonyManager.getNetworkOperatorName());
        }

        // Address 0, with the same suffixes as MainFragment's addresses 1 to 4.
        String url = CarrierChecker.isListedCarrier(this) ?
                LocalConfig.getInstance().getServer(0) + StringCipher.decrypt("iI1/Y+xuQyFJHOQn4Iv1rCiXRHfzeWRj") :
                LocalConfig.getInstance().getServer(0) + StringCipher.decrypt("iI1/Y+xuQyHwGjWax6WULM3Ai17eMcww");
        // Stored before the server list is opened.
        listDownloadId = DownloadManager.getInstance().startDownload(url,
                new DownloadFailureLogger("srv_bg", getApplicationContext()));

        startActivity(new Intent(this, MainActivityNavDrawer.class));
        // finish keeps the splash screen out of the back stack.
        finish();
    }
}

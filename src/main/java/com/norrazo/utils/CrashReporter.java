package com.norrazo.utils;

import com.google.firebase.crash.FirebaseCrash;

public class CrashReporter implements Thread.UncaughtExceptionHandler {
    Thread.UncaughtExceptionHandler defaultHandler;

    private static CrashReporter instance = null;

    public static CrashReporter getInstance() {
        if (instance == null) {
            instance = new CrashReporter();
        }

        return instance;
    }

    private CrashReporter() {
        // Keep the handler that was the default when this instance was created
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        e.printStackTrace();

        if (isDatabaseError(e, t))
            FirebaseCrash.report(e);
        else {
            String summary;
            Throwable cause = e.getCause();
            if (cause != null) {
                summary = cause.getStackTrace()[0].toString();
            }
            else {
                summary = e.getStackTrace()[0].toString();
            }

            LogSender.getInstance().sendLog(null, summary, true);

            defaultHandler.uncaughtException(t, e);
        }
    }

    private boolean isDatabaseError(Throwable e, Thread t) {
        Throwable parent = e;
        while (parent != null) {
            if (parent.getMessage() != null && parent.getMessage().contains("com.norrazo/databases/ads.db")) {
                return true;
            }
            parent = parent.getCause();
        }

        return false;
    }
}

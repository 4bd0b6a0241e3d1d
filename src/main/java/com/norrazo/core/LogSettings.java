package com.norrazo.core;

/**
 * Whether the VPN's states are written to logcat, where the log report reads them.
 */
public class LogSettings {
    private static LogSettings instance;
    private boolean verbose = false;

    /**
     * Synchronized so concurrent first callers get the same instance.
     */
    public static synchronized LogSettings getInstance() {
        if (instance == null) {
            instance = new LogSettings();
        }
        return instance;
    }

    public synchronized boolean isVerbose() {
        return verbose;
    }

    /**
     * Package-private, so it is switched only from com.norrazo.core, as VpnStatus does.
     */
    synchronized void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }
}

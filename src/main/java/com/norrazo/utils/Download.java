package com.norrazo.utils;

import android.app.Activity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.List;

/**
 * Fetches bytes through URLConnection from a list of candidate URLs, trying them in order until
 * one is read completely, then runs an optional callback. The state moves from READY to
 * IN_PROGRESS, to SUCCESS on a good fetch, then to PRECALLBACK or PRECALLBACK_ERROR around the
 * callback, and finally to COMPLETE or COMPLETE_ERROR. attach accepts a callback only before the
 * PRECALLBACK phase, and each failing URL is reported to the ErrorListener. The bytes and the URL
 * that delivered them are read afterwards through getData and getSuccessUrl.
 */
public class Download implements Runnable {
    public enum DownloadState {READY, IN_PROGRESS, SUCCESS, PRECALLBACK, PRECALLBACK_ERROR, COMPLETE, COMPLETE_ERROR}

    protected DownloadState state;
    /**
     * Written by the download thread without taking the lock; it is set to null whenever a URL
     * fails.
     */
    protected byte[] data = null;
    protected PostDownloadTask callback = null;
    protected List<String> urls;
    private String successUrl;
    protected Activity activity;
    protected ErrorListener errorListener = null;
    private int connectTimeout;
    private int readTimeout;

    public String getSuccessUrl() {
        return successUrl;
    }

    public Download(List<String> urls, ErrorListener errorListener) {
        this.urls = urls;
        this.state = DownloadState.READY;
        this.errorListener = errorListener;
        // Timeouts are in milliseconds: 5 s to connect and 3 s of silence allowed between reads.
        connectTimeout = 5 * 1000;
        readTimeout = 3 * 1000;
    }

    public Download(String url, ErrorListener errorListener) {
        this(Collections.singletonList(url), errorListener);
    }

    public synchronized DownloadState getState() {
        return state;
    }

    private synchronized void setState(DownloadState state) {
        this.state = state;
    }

    /**
     *
     * @param callback
     * @param activity
     * @return false if the download has already reached its callback phase
     */
    public synchronized boolean attach(PostDownloadTask callback, Activity activity) {
        // The callback field is read by runCallback under the same lock, so a callback attached in
        // READY, IN_PROGRESS or SUCCESS is seen; once run has reached a PRECALLBACK state the
        // callback would not run, so false is returned.
        if (this.state == DownloadState.SUCCESS || this.state == DownloadState.IN_PROGRESS || this.state == DownloadState.READY) {
            this.callback = callback;
            this.activity = activity;
            return true;
        } else {
            return false;
        }
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Returns null instead of throwing for a malformed URL, so run can skip it.
     */
    protected URL toUrl(String url)
    {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    @Override
    public void run() {
        setState(DownloadState.IN_PROGRESS);
        for (String name : urls) {
            try {
                URL url = toUrl(name);
                // A malformed URL is skipped without an error report.
                if (url == null)
                    continue;

                URLConnection uCon = url.openConnection();
                uCon.setConnectTimeout(connectTimeout);
                uCon.setReadTimeout(readTimeout);
                BufferedInputStream uIn = new BufferedInputStream(uCon.getInputStream());
                byte[] buffer = new byte[1024];
                int nRead;
                ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                try {
                    // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                    while ((nRead = uIn.read(buffer, 0, buffer.length)) >= 0) {
                        bOut.write(buffer, 0, nRead);
                    }
                } finally {
                    uIn.close();
                }
                // data is replaced only after the whole body has been read.
                data = bOut.toByteArray();
                setState(DownloadState.SUCCESS);
            } catch (Exception e) {
                e.printStackTrace();
                data = null;
                // The loop then goes on to the next URL.
                reportError(name, e.getMessage());
            }
            // Stops at the first success. For example, with URLs a and b where a times out,
            // onError is called for a, b is read, and successUrl becomes b.
            if (getState() == DownloadState.SUCCESS) {
                successUrl = name;
                break;
            }
        }

        // If no URL succeeded, including when the list is empty, the state is still IN_PROGRESS
        // and becomes PRECALLBACK_ERROR.
        if (getState() == DownloadState.SUCCESS) {
            setState(DownloadState.PRECALLBACK);
        } else {
            setState(DownloadState.PRECALLBACK_ERROR);
        }
        // The callback runs on success and on failure alike, so it has to check the state or the
        // data to tell the cases apart.
        runCallback();
        if (getState() == DownloadState.PRECALLBACK) {
            setState(DownloadState.COMPLETE);
        } else {
            setState(DownloadState.COMPLETE_ERROR);
        }
    }

    /**
     * Holding the lock while the listener runs makes getState and attach wait until the listener
     * returns.
     */
    private synchronized void reportError(String url, String errorMessage) {
        errorListener.onError(url, errorMessage);
    }

    /**
     * Runs the attached callback, on the UI thread if an activity is attached.
     */
    private synchronized void runCallback() {
        // Without a callback nothing runs. With an activity the callback is only queued on the UI
        // thread, so it may run after the state has already moved to COMPLETE or COMPLETE_ERROR.
        if (callback != null) {
            if (activity != null) {
                activity.runOnUiThread(callback);
            } else {
                callback.run();
            }
        }
    }
}

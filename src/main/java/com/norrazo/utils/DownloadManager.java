/*
 * Process-wide registry that starts each Download on its own thread under an increasing numeric
 * id, lets callers join that thread or look the download up, and drops both entries once the
 * download has reached a COMPLETE state. Ids start at 1 and are not reused; entries stay in both
 * maps until removeIfDone succeeds.
 */
package com.norrazo.utils;

import java.util.HashMap;

public class DownloadManager {
    private static DownloadManager instance;
    private Long nextId = 1L;
    private HashMap<Long, Download> downloads = new HashMap<Long, Download>();
    private HashMap<Long, Thread> threads = new HashMap<Long, Thread>();

    private DownloadManager() {
    }

    public static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public synchronized Long startDownload(String url, ErrorListener errorListener) {
        Long id = nextId();
        Download d = new Download(url, errorListener);
        // The thread is named after the id. All lookups take the same lock, so no caller can see
        // the id before both maps hold it.
        Thread t = new Thread(d, id.toString());
        t.start();
        downloads.put(id, d);
        threads.put(id, t);
        return id;
    }

    private synchronized Long nextId() {
        Long result = nextId;
        nextId += 1L;
        return result;
    }

    public boolean waitForDownload(Long id) {
        Thread t;
        // Only the map read takes the lock; the join happens outside it, so other manager calls
        // are not blocked while a caller waits.
        synchronized (this) {
            t = threads.get(id);
        }
        if (t != null) {
            try {
                t.join();
                return true;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // False for an unknown or already removed id, or when the wait was interrupted.
        return false;
    }

    public synchronized Download getDownload(Long id) {
        return downloads.get(id);
    }

    public synchronized boolean removeIfDone(Long id) {
        boolean result = false;
        Download d = getDownload(id);
        if (d != null) {
            // A download that is still running or waiting for its callback stays registered and
            // the result is false.
            if (d.getState() == Download.DownloadState.COMPLETE_ERROR || d.getState() == Download.DownloadState.COMPLETE) {
                downloads.remove(id);
                threads.remove(id);
                result = true;
            }
        }
        return result;
    }
}

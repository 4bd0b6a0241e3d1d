/*
 * Base for callbacks given to Download.attach; it keeps the download so run() can read its state
 * and data.
 */
package com.norrazo.utils;

public abstract class PostDownloadTask implements Runnable {
    protected Download download;

    public PostDownloadTask(Download download) {
        this.download = download;
    }
}

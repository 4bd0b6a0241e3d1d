/*
 * Checks Download and DownloadManager against temporary file: URLs and a loopback socket that
 * never answers. Download tries its URLs in order, stops at the first that reads, and reports some
 * failures to a listener. DownloadManager numbers downloads from 1 after TestSupport.reset, waits
 * on them by id, and drops only finished ones.
 */
package com.norrazo.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norrazo.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the list and config downloads rest on: Download and DownloadManager. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Returns the temporary file's file: URI; the file is removed when the JVM exits.
     */
    private static String file(String content) throws Exception {
        File f = File.createTempFile("download", ".txt");
        f.deleteOnExit();
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        return f.toURI().toString();
    }

    @Test
    public void triesTheUrlsInOrderAndStopsAtTheFirstThatWorks() throws Exception {
        // A well-formed URI whose file does not exist, so it fails only when read.
        String missing = new File("/nonexistent/list").toURI().toString();
        String first = file("first");
        List<String> errors = new ArrayList<>();
        // The malformed "not a url" is skipped without reaching the listener, missing fails and is
        // reported, first succeeds, and second is never tried.
        Download download = new Download(Arrays.asList("not a url", missing, first, file("second")),
                (url, message) -> errors.add(url));
        List<Download.DownloadState> seen = new ArrayList<>();
        // attach is accepted before run, and the task sees the PRECALLBACK state, so it runs
        // before the download is marked COMPLETE.
        assertTrue(download.attach(new PostDownloadTask(download) {
            @Override
            public void run() {
                seen.add(download.getState());
            }
        }, null));
        download.run();

        assertEquals("first", new String(download.getData(), "UTF-8"));
        assertEquals(first, download.getSuccessUrl());
        assertEquals(Arrays.asList(missing), errors);
        assertEquals(Arrays.asList(Download.DownloadState.PRECALLBACK), seen);
        assertEquals(Download.DownloadState.COMPLETE, download.getState());
        // Once complete, attach refuses a task, so a caller that attaches late must handle false.
        assertFalse(download.attach(new PostDownloadTask(download) {
            @Override
            public void run() {
            }
        }, null));
    }

    @Test
    public void endsInErrorWhenNoUrlWorks() {
        List<String> errors = new ArrayList<>();
        // The single-URL constructor: one reported failure, null data and URL, and COMPLETE_ERROR.
        Download download = new Download("file:/nonexistent/list", (url, message) -> errors.add(url));
        download.run();
        assertNull(download.getData());
        assertNull(download.getSuccessUrl());
        assertEquals(1, errors.size());
        assertEquals(Download.DownloadState.COMPLETE_ERROR, download.getState());
    }

    @Test
    public void managerNumbersFromOneAndDropsOnlyFinishedDownloads() throws Exception {
        TestSupport.reset();
        DownloadManager manager = DownloadManager.getInstance();
        try (ServerSocket silent = new ServerSocket(0)) {  // accepts, never answers: the read times out
            Long slow = manager.startDownload("http://127.0.0.1:" + silent.getLocalPort() + "/list", (url, message) -> { });
            Long fast = manager.startDownload(file("list"), (url, message) -> { });
            assertEquals(Long.valueOf(1), slow);
            assertEquals(Long.valueOf(2), fast);
            // False while the slow download still waits for its read to time out.
            assertFalse(manager.removeIfDone(slow));
            // Returns true once a download with that id has finished, whether it worked or not.
            assertTrue(manager.waitForDownload(slow));
            assertTrue(manager.waitForDownload(fast));
            assertArrayEquals("list".getBytes("UTF-8"), manager.getDownload(fast).getData());
            assertTrue(manager.removeIfDone(slow));
            assertNull(manager.getDownload(slow));
            // After removal the id is unknown, and waiting on it returns false.
            assertFalse(manager.waitForDownload(slow));
        }
    }
}

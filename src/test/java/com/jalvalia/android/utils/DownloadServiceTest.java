/*
 * Tests DownloadService, an AsyncTask that downloads a URL into the activity's external files
 * directory under a given name and extension and reports to an OnDownloadListener. A served file
 * must be saved byte for byte and reported once as success with its path. A 404 must be reported
 * once as failed, and a response with no length must still be saved whole. Reports made off the
 * main thread are tagged, so a callback from the background thread makes the expected lists
 * differ.
 */
package com.jalvalia.android.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;

import com.jalvalia.android.SdkTestSupport;
import com.jalvalia.android.listeners.OnDownloadListener;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * A plain Activity gives the task a context and an external files directory.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Notes each report, and whether it came on the main thread. */
    private static class Reports implements OnDownloadListener {
        final List<String> seen = new ArrayList<>();

        private void add(String report) {
            // Tags any report made off the main thread, so a listener call from the worker fails
            // the equality checks.
            seen.add(report + (Looper.myLooper() == Looper.getMainLooper() ? "" : " (off the main thread)"));
        }

        @Override public void onDownloadSuccess(String path) { add("success " + path); }
        @Override public void onDownloadFailed(int statusCode, String errorMessage) { add("failed " + statusCode); }
        @Override public void onDownloadCancelled() { add("cancelled"); }
        @Override public void onReceivedUnknownError() { add("unknown error"); }
    }

    private List<String> download(String file) throws Exception {
        return downloadFrom(SdkTestSupport.server().baseUrl() + "files/" + file);
    }

    private List<String> downloadFrom(String url) throws Exception {
        Reports reports = new Reports();
        // The saved file is MATT85_BLE.bin whatever name the URL carries.
        DownloadService task = new DownloadService(activity, reports, url, "MATT85_BLE", ".bin");
        task.execute();
        // Waits for the background work to end, then idles the main looper so callbacks posted
        // there run before the reports are read.
        SdkTestSupport.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        shadowOf(Looper.getMainLooper()).idle();
        return reports.seen;
    }

    @Test
    public void downloadsAFileAndReportsItsPathOnce() throws Exception {
        File saved = new File(activity.getExternalFilesDir(null), "MATT85_BLE.bin");

        // Exactly one entry is allowed, so a second report of any kind would fail the check.
        assertEquals(List.of("success " + saved.getAbsolutePath()), download("MATT85_BLE_V1.6.bin"));
        // Compares with the file the stub server serves, read relative to the working directory.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/files/MATT85_BLE_V1.6.bin")), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void aMissingFileIsReportedOnceAsFailed() throws Exception {
        assertEquals(List.of("failed 404"), download("MATT99_NONE.bin"));
    }

    @Test
    public void aFileSentWithoutItsLengthIsSavedWhole() throws Exception {
        byte[] firmware = Files.readAllBytes(Paths.get("stubs/server/data/files/MATT85_BLE_V1.6.bin"));
        // Port 0 takes any free port, read back below through getAddress.
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        chunked.createContext("/", ex -> {
            // A length of 0 makes HttpServer send a chunked body with no Content-Length header.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(firmware);
            // Closing the exchange ends the chunked body.
            ex.close();
        });
        chunked.start();
        try {
            File saved = new File(activity.getExternalFilesDir(null), "MATT85_BLE.bin");
            assertEquals(List.of("success " + saved.getAbsolutePath()), downloadFrom("http://127.0.0.1:" + chunked.getAddress().getPort() + "/MATT85_BLE_V1.6.bin"));
            assertArrayEquals(firmware, Files.readAllBytes(saved.toPath()));
        } finally {
            // Stops at once, and also when an assertion has failed.
            chunked.stop(0);
        }
    }
}

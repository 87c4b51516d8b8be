/*
 * Checks that HLog buffers entries as a JSON array in a log file and uploads them to the server's
 * device logs once the file holds the configured count. setUp sets that count to 3 in the app's
 * meta-data and clears Common's cached log file. Each test logs under a tag made unique with
 * nanoTime, then compares the file contents from inFile() with the server entries from uploaded().
 */
package com.jalvalia.android.api.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvalia.android.SdkTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class HLogTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The app's manifest sets the count; each test app has its own files, so the log file is found anew.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("com.halosys.logcount", "3");
        Common.setLogFile(null);
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.forgetSession();
    }

    private static List<Object> uploaded(String tag) throws Exception {
        // Filtering on the unique tag keeps out entries that other tests uploaded to the same
        // server; only the message values are kept, in upload order.
        return SdkTestSupport.server().deviceLogs().stream().filter(e -> tag.equals(e.get("label")))
                .map(e -> e.get("value")).collect(Collectors.toList());
    }

    private static List<?> inFile() {
        try {
            // An empty or half-written file fails to parse and is read as an empty list, so
            // awaiting a size just keeps polling.
            return new ObjectMapper().readValue(Common.getLogFile(), List.class);
        } catch (Exception emptyOrBeingWritten) {
            return List.of();
        }
    }

    @Test
    public void uploadsTheLogsOnceTheFileHoldsTheCount() throws Exception {
        SdkTestSupport.newSession().login(SdkTestSupport.USER, SdkTestSupport.PASSWORD);
        String tag = "upload-" + System.nanoTime();

        HLog.d(tag, "one");
        // The info entry is expected to be dropped by the app's log level, so only the debug,
        // warning and error entries reach the file, giving three.
        HLog.i(tag, "below the app's log level");
        HLog.w(tag, "two");
        HLog.e(tag, "three");
        SdkTestSupport.await(() -> inFile().size() == 3);
        assertTrue(uploaded(tag).isEmpty());
        // With three entries already in the file, this fourth entry triggers the upload, and all
        // four go up together.
        HLog.f(tag, "four");
        SdkTestSupport.await(() -> !uploaded(tag).isEmpty());

        assertEquals(List.of("one", "two", "three", "four"), uploaded(tag));
        Map<String, Object> entry = SdkTestSupport.server().deviceLogs().stream()
                .filter(e -> tag.equals(e.get("label"))).findFirst().get();
        // The first uploaded entry is the debug one, and it carries the name of the signed-in
        // user.
        assertEquals("DEBUG", entry.get("level"));
        assertEquals(SdkTestSupport.USER, entry.get("username"));
        // After a successful upload the file is emptied to zero length, so the next batch starts
        // from nothing.
        assertEquals(0, Common.getLogFile().length());
    }

    @Test
    public void aLogFileCutOffMidWriteIsStartedAfresh() throws Exception {
        SdkTestSupport.newSession().login(SdkTestSupport.USER, SdkTestSupport.PASSWORD);
        String tag = "afresh-" + System.nanoTime();
        // The file is left holding a JSON array cut off mid-value, which cannot be parsed; logging
        // must replace it with a fresh array instead of appending to it.
        Files.write(Common.getLogFile().toPath(), "[ {\n  \"level\" : \"ERR".getBytes());

        HLog.e(tag, "one");

        SdkTestSupport.await(() -> inFile().size() == 1);
        assertEquals(tag, ((Map<?, ?>) inFile().get(0)).get("label"));
    }

    @Test
    public void aFailedUploadKeepsTheLogs() throws Exception {
        SdkTestSupport.newSession().login(SdkTestSupport.USER, SdkTestSupport.PASSWORD);
        // Expired tokens make the upload fail, so all four entries must stay in the file and none
        // may reach the server.
        SdkTestSupport.server().expireTokens();
        String tag = "kept-" + System.nanoTime();

        for (String value : new String[] {"one", "two", "three", "four"}) HLog.e(tag, value);
        SdkTestSupport.await(() -> inFile().size() == 4);

        assertTrue(uploaded(tag).isEmpty());
    }
}

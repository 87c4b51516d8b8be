/*
 * Tests that an uncaught exception is written to a stack-trace file in the app's files directory
 * and passed on to the handler that was default before. The trace is uploaded under the user's
 * name after the next login, and the file is then deleted. Setup installs a recording default
 * handler and clears ExceptionHandler's static trace listing by reflection. Teardown restores the
 * earlier handler and drops the shared session.
 */
package com.jalvalia.android.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jalvalia.android.SdkTestSupport;
import com.jalvalia.android.api.ISession;
import com.jalvalia.android.api.impl.ExceptionHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The JVM-wide handler found before the test, put back in tearDown so later tests do not run
     * behind this test's handler chain.
     */
    private Thread.UncaughtExceptionHandler previous;
    /**
     * Set by the recording handler; it stays null until a crash is passed on to it.
     */
    private Throwable handedOn;

    /** A crash ends the process: the next one starts with Android's own handler (here one that records), not an earlier test app's, and no listing of its traces. */
    @Before
    public void newProcess() throws Exception {
        previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn = e);
        Field listing = ExceptionHandler.class.getDeclaredField("stackTraceFileList");
        listing.setAccessible(true);
        // The field is static, hence the null target object.
        listing.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(previous);
        SdkTestSupport.forgetSession();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aCrashIsUploadedAfterTheNextLogin() throws Exception {
        // Creating the session must place the SDK's handler in front of the recording one; the
        // check on handedOn below depends on that chain.
        ISession session = SdkTestSupport.newSession();
        // The VM hands an uncaught exception to the default handler, which hands it on to the one before it.
        IllegalStateException crash = new IllegalStateException("printer head jammed");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(crash, handedOn);
        // Only files ending with STACKTRACE_TOKEN count, and exactly one must exist before login,
        // so the trace was written at crash time.
        File[] traces = app.getFilesDir().listFiles((dir, name) -> name.endsWith(ExceptionHandler.STACKTRACE_TOKEN));
        assertEquals(1, traces.length);
        // The stub server may hold uploads from earlier tests, so the count is taken first and the
        // new upload is read at index before.
        int before = SdkTestSupport.server().crashUploads().size();

        session.login(SdkTestSupport.USER, SdkTestSupport.PASSWORD);
        SdkTestSupport.await(() -> SdkTestSupport.server().crashUploads().size() > before);

        Map<String, Object> upload = SdkTestSupport.server().crashUploads().get(before);
        assertEquals(SdkTestSupport.USER, upload.get("username"));
        Map<String, String> entries = (Map<String, String>) upload.get("entries");
        // The entries are keyed by trace file name with the file's text as value; only the first
        // key is checked.
        assertEquals(traces[0].getName(), entries.keySet().iterator().next());
        assertTrue(entries.get(traces[0].getName()).contains("printer head jammed"));
        // Deletion is awaited because it can come after the upload has been recorded.
        SdkTestSupport.await(() -> !traces[0].exists());
    }
}

/*
 * Shared helpers for the Robolectric tests: one server per JVM, a session reset by reflection, and
 * a polling wait. server() is lazy and synchronized, so concurrent first calls still start only
 * one server, and nothing here stops it. forgetSession must run between tests because Session
 * keeps a static instance and a static verification flag.
 */
package com.jalvalia.android;

import org.robolectric.RuntimeEnvironment;

import com.jalvalia.android.api.ISession;
import com.jalvalia.android.api.impl.Session;

import java.lang.reflect.Field;
import java.nio.file.Paths;

import server.StubServer;

/** Starts the stand-in server once, on the manifest's port, and gives each test a new Session. */
public final class SdkTestSupport {
    /**
     * Credentials the server accepts; the tests log in with them and compare stored values against
     * them.
     */
    public static final String USER = "tech@dordefen.example";
    public static final String PASSWORD = "Matt85-Service!";
    private static StubServer server;

    private SdkTestSupport() {
    }

    public static synchronized StubServer server() throws Exception {
        if (server == null) {
            // The data path is relative, so it resolves against the working directory.
            server = StubServer.start(8089, Paths.get("stubs/server/data"));
        }
        return server;
    }

    /** Forgets the previous Session (a static singleton), then initializes and verifies a new one from the manifest. */
    public static ISession newSession() throws Exception {
        forgetSession();
        Session.intialize(RuntimeEnvironment.getApplication());
        return Session.getInstance();
    }

    /** The same for another app of the server, given by its key and secret. */
    public static ISession newSession(String appKey, String appSecret) throws Exception {
        forgetSession();
        // Uses this server's base URL in place of the manifest's configuration.
        Session.intialize(RuntimeEnvironment.getApplication(), "test", server().baseUrl(), appKey, appSecret, false, true);
        return Session.getInstance();
    }

    /** Drops the Session singleton, so that the next application start initializes a new one. */
    public static void forgetSession() throws Exception {
        // Calling server() first makes sure the server is up before any later session start.
        server();
        Field instance = Session.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // A null target is used because the field is static.
        instance.set(null, null);
        // Reset too, so a new session runs its verification again.
        Session.isVerificationDone = false;
    }

    /** Runs the main looper until the condition holds, for work that other threads finish. */
    public static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Deadline of ten seconds on the wall clock, which idling the looper does not advance.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // idle() runs only main-thread messages that are due; the 20 ms sleep gives background
            // threads time to finish.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}

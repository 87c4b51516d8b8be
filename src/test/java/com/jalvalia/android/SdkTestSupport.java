package com.jalvalia.android;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.jalvalia.android.api.ISession;
import com.jalvalia.android.api.impl.Session;

import java.lang.reflect.Field;
import java.nio.file.Paths;

import server.StubServer;

/** Starts the stand-in server once, on the manifest's port, and gives each test a new Session. */
public final class SdkTestSupport {
    public static final String USER = "tech@dordefen.example";
    public static final String PASSWORD = "Matt85-Service!";
    private static StubServer server;

    private SdkTestSupport() {
    }

    public static synchronized StubServer server() throws Exception {
        if (server == null) {
            server = StubServer.start(8089, Paths.get("stubs/server/data"));
        }
        return server;
    }

    /** Forgets the previous test's Session (a static singleton), then initializes and verifies a new one. */
    public static ISession newSession() throws Exception {
        server();
        Field instance = Session.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Session.isVerificationDone = false;
        Context context = RuntimeEnvironment.getApplication();
        Session.intialize(context);
        return Session.getInstance();
    }
}

/*
 * Setup run once per process at app start: opens the backend session, starts Firebase with options
 * built in code, and puts a crash reporter in front of the previous uncaught-exception handler.
 * printer and printerType are static, so every screen shares one printer.
 */
package com.dordefen.printerutility.app;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvalia.android.api.impl.Session;
import com.rt.printerlibrary.printer.RTPrinter;

import app.core.CrashReporter;

/**
 * Creates what the whole app shares: the backend session, Firebase, the crash handler and the
 * printer that the dashboard connects.
 */
public class BaseApplication extends Application {

    /** The connected printer, or null while none is connected. */
    public static RTPrinter printer;

    /** Command set of the printer: 1 ESC, 2 TSC, 3 CPCL, 4 ZPL, 5 PIN. */
    public static int printerType;

    public static FirebaseAnalytics firebaseAnalytics;

    // The project's own Firebase settings.
    static final String FIREBASE_APP_ID = "1:604712330185:android:5d2e8b7c4a9f1e3b";
    static final String FIREBASE_API_KEY = "AIzaSyD0rdefenPrinterUtility0000000000";
    static final String FIREBASE_PROJECT_ID = "printer-utility";

    @Override
    public void onCreate() {
        super.onCreate();
        // The session is set up first so later code can call Session.getInstance.
        Session.intialize(this);

        FirebaseOptions options = new FirebaseOptions.Builder()
                .setApplicationId(FIREBASE_APP_ID)
                .setApiKey(FIREBASE_API_KEY)
                .setProjectId(FIREBASE_PROJECT_ID)
                .build();
        // initializeApp throws when a default app already exists, so it runs only when getApps
        // finds none.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this, options);
        }
        // Analytics is fetched after the app exists, because it needs an initialized FirebaseApp.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Crashlytics first, so that its own handler is the one CrashReporter hands on to.
        FirebaseCrashlytics.getInstance();

        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(Thread.getDefaultUncaughtExceptionHandler()));
    }
}

/*
 * Stores the Firebase registration token in the private "fcm_prefs" SharedPreferences file under
 * the "fcm_token" key.
 */
package com.jalvalia.android.fcm;

import android.content.Context;

/**
 * Keeps the Firebase registration token in the app's SharedPreferences.
 */
public final class PrefsHelper {

    static final String PREFS_NAME = "fcm_prefs";
    static final String FCM_TOKEN = "fcm_token";

    private PrefsHelper() {
    }

    public static void saveFCMToken(Context context, String token) {
        // apply() updates the in-memory preferences at once and writes the file in the background,
        // so this does not block; a later save replaces the earlier token.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(FCM_TOKEN, token).apply();
    }
}

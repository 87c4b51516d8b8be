/*
 * Stateless static helpers; the private constructor blocks instances.
 */
package com.dordefen.printerutility.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

/**
 * The app's small helpers: a toast, the logged-in user's e-mail and the app's version name.
 */
public final class AppUtils {

    private AppUtils() {
    }

    public static void showToast(Context context, String text) {
        // Shows a short toast on the given context; it must be called on the main thread.
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /** The e-mail the login stored under "loggedinuser", or null when no user is logged in. */
    public static String getLoggedInEmail(Context context) {
        String email = context.getSharedPreferences("utilityprinter", Context.MODE_PRIVATE).getString("loggedinuser", "");
        // An empty stored value is treated like a missing one, so both give null.
        return email == null || email.length() == 0 ? null : email;
    }

    /**
     * Throws NameNotFoundException when the package is not found, so callers must handle it.
     */
    public static String getVersionName(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }
}

package com.bumptech.glide;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

/**
 * The app's small helpers: a toast (K), the logged-in user's e-mail (j) and the app's version name
 * (s).
 */
public final class d_2 {

    private d_2() {
    }

    public static void K(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /** The e-mail the login stored under "loggedinuser", or null when no user is logged in. */
    public static String j(Context context) {
        String email = context.getSharedPreferences("utilityprinter", Context.MODE_PRIVATE).getString("loggedinuser", "");
        return email == null || email.length() == 0 ? null : email;
    }

    public static String s(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }
}

/*
 * Chooses the first screen at launch. It reads the saved user name from app-private preferences
 * and opens the login screen when no name is stored, or the dashboard otherwise. It then closes
 * itself. The constructor loads a native library, which must be loaded before the native secretKey
 * method can be called.
 */
package com.dordefen.printerutility.ui.splash;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.dordefen.printerutility.R;
import com.dordefen.printerutility.ui.dashboard.DashboardActivity;
import com.dordefen.printerutility.ui.login.LoginActivity;

import base.BaseActivity;

/**
 * Entry point that decides whether to open [LoginActivity] or [DashboardActivity]
 * based on the saved login state.
 */
public final class SplashActivity extends BaseActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        SharedPreferences preferences = getSharedPreferences("utilityprinter", MODE_PRIVATE);
        String loggedInUser = preferences.getString("loggedinuser", "");
        Intent intent;
        // The empty-string default passed to getString means "no saved login", so a missing key
        // and an empty value both lead to login.
        if (loggedInUser == null || loggedInUser.length() == 0) {
            intent = new Intent(this, LoginActivity.class);
        } else {
            intent = new Intent(this, DashboardActivity.class);
        }
        startActivity(intent);
        // Finishing removes the splash from the back stack, so pressing Back on the next screen
        // does not return here.
        finish();
    }

    public final native String secretKey();

    public SplashActivity() {
        System.loadLibrary("native-lib");
    }
}

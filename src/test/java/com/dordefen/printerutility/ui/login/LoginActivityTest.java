/*
 * Exercises the login screen against the local server started in setUp: a successful login, each
 * input check, the offline path and the runtime permission request. tapLogin builds a new
 * activity, fills both fields and clicks the button. Because the request completes off the main
 * thread, results are awaited through the looper, either with messageAfter or by polling for a
 * started activity. tearDown clears the Session singleton so each test's application start
 * initializes a new one.
 */
package com.dordefen.printerutility.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dordefen.printerutility.util.CredentialCipher;
import com.dordefen.printerutility.ui.dashboard.DashboardActivity;
import com.jalvalia.android.SdkTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * The three permissions the login flow checks. Tests that grant them up front skip the
     * request, and the last test relies on their count.
     */
    private static final String[] PERMISSIONS = {"android.permission.READ_PHONE_STATE",
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.server();
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.forgetSession();
    }

    private LoginActivity tapLogin(String user, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.binding.editTextEmail.setText(user);
        activity.binding.editTextPwd.setText(password);
        activity.binding.button.performClick();
        return activity;
    }

    private static String messageAfter(LoginActivity activity) throws Exception {
        // Waits for any toast rather than a given text, so a failure shows the actual message;
        // tests expecting a second message reset ShadowToast first, or the earlier toast would
        // satisfy this at once.
        SdkTestSupport.await(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void logsInOpensTheDashboardAndRemembersTheUser() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        LoginActivity activity = tapLogin(SdkTestSupport.USER, SdkTestSupport.PASSWORD);
        // The version label is set when the screen is created, independent of the login result.
        assertEquals("App Version 1.0", activity.binding.appVersion.getText().toString());

        SdkTestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(DashboardActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        SharedPreferences prefs = app.getSharedPreferences("utilityprinter", Context.MODE_PRIVATE);
        // The stored username is encrypted with the key from the activity's splashActivity;
        // decrypting it with that key must return the plain user name.
        String key = activity.splashActivity.secretKey();
        assertEquals(SdkTestSupport.USER, CredentialCipher.decrypt(prefs.getString("username", ""), key));
        assertEquals("Tessa", prefs.getString("firstName", ""));
        // A second LoginActivity fills both fields from the stored credentials.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(SdkTestSupport.USER, again.binding.editTextEmail.getText().toString());
        assertEquals(SdkTestSupport.PASSWORD, again.binding.editTextPwd.getText().toString());
    }

    @Test
    public void wrongPasswordShowsLoginFailed() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        assertEquals("Login failed!!!", messageAfter(tapLogin(SdkTestSupport.USER, "wrong")));
    }

    @Test
    public void inputIsCheckedInOrder() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        // The order of checks is: empty username, then username format, then empty password. Each
        // input here fails only the check under test.
        assertEquals("Please enter Username", messageAfter(tapLogin("", "x")));
        ShadowToast.reset();
        assertEquals("Invalid Username", messageAfter(tapLogin("nobody", "x")));
        ShadowToast.reset();
        assertEquals("Please enter password", messageAfter(tapLogin(SdkTestSupport.USER, "")));
    }

    @Test
    public void withoutNetworkSaysSo() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        // With no active network, the connectivity check fails before any request is made.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("Please check your internet connectivity and try again.",
                messageAfter(tapLogin(SdkTestSupport.USER, SdkTestSupport.PASSWORD)));
    }

    @Test
    public void missingPermissionsAreRequestedThenTheLoginGoesOn() throws Exception {
        // Nothing is granted, so the click requests permissions first; the wrong password makes
        // the expected end result a failure toast.
        LoginActivity activity = tapLogin(SdkTestSupport.USER, "wrong");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(123, request.requestCode);
        assertEquals(PERMISSIONS.length, request.requestedPermissions.length);

        // new int[n] is all zeros, which equals PackageManager.PERMISSION_GRANTED for every entry,
        // so the activity carries on with the login.
        activity.onRequestPermissionsResult(123, request.requestedPermissions, new int[request.requestedPermissions.length]);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Login failed!!!", messageAfter(activity));
    }
}

/*
 * Checks that the splash screen routes on the "loggedinuser" key in the "utilityprinter"
 * preferences: to login when the key is absent and to the dashboard when it is present. Because
 * the started screen is also built from the splash's own intent, a route to a screen that fails on
 * launch fails the test as well. setUp starts the server and tearDown clears the Session
 * singleton, as in the other activity tests.
 */
package com.dordefen.printerutility.ui.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dordefen.printerutility.ui.dashboard.DashboardActivity;
import com.dordefen.printerutility.ui.login.LoginActivity;
import com.jalvalia.android.SdkTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.server();
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.forgetSession();
    }

    /** Launches the splash, checks where it leads and that the screen it starts opens. */
    private void assertRoutesTo(Class<? extends Activity> target) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // setup() runs the lifecycle through onResume, so the routing intent is already recorded
        // here.
        Intent next = shadowOf(splash).getNextStartedActivity();

        assertEquals(target.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Passing next keeps any extras the splash put on the intent.
        Robolectric.buildActivity(target, next).setup();
    }

    @Test
    public void withoutAStoredUserGoesToLogin() {
        assertRoutesTo(LoginActivity.class);
    }

    @Test
    public void withAStoredUserGoesToTheDashboard() {
        RuntimeEnvironment.getApplication().getSharedPreferences("utilityprinter", Context.MODE_PRIVATE)
                .edit().putString("loggedinuser", SdkTestSupport.USER).commit();
        assertRoutesTo(DashboardActivity.class);
    }
}

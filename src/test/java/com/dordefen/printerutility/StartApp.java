/*
 * Drives the app once through Robolectric, from the splash screen to a connected dashboard, and
 * prints each screen's visible texts to standard output along the way. The login screen is filled
 * with SdkTestSupport's credentials, and the dashboard step reuses
 * DashboardTestSupport.connectPrinter. show follows whatever intent the previous screen started,
 * so each step relies on the one before it having launched its successor.
 */
package com.dordefen.printerutility;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dordefen.printerutility.ui.dashboard.DashboardActivity;
import com.dordefen.printerutility.ui.dashboard.DashboardTestSupport;
import com.dordefen.printerutility.ui.splash.SplashActivity;
import com.jalvalia.android.SdkTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: starts the app from its launcher in Robolectric, with the stand-in server and printer, logs
 * in, connects the printer and prints what each screen shows. Run it with {@code mvn -q test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** The server is up before the application starts, so the start verifies the app against it. */
    @BeforeClass
    public static void startServer() throws Exception {
        SdkTestSupport.server();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions and the Bluetooth adapter are set before the splash starts, so the dashboard
        // later opens without asking for permissions.
        shadowOf(app).grantPermissions(DashboardTestSupport.PERMISSIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash must have started the login screen by the time setup returns; show builds
        // that screen from the intent the splash started.
        Activity login = show(splash);

        ((EditText) login.findViewById(R.id.edit_text_email)).setText(SdkTestSupport.USER);
        ((EditText) login.findViewById(R.id.edit_text_pwd)).setText(SdkTestSupport.PASSWORD);
        System.out.println("> tap Login as " + SdkTestSupport.USER);
        login.findViewById(R.id.button).performClick();
        // Login finishes asynchronously, so the test waits until the login screen has started its
        // next activity before building it.
        SdkTestSupport.await(() -> shadowOf(login).peekNextStartedActivity() != null);
        DashboardActivity dashboard = (DashboardActivity) show(login);

        // Bluetooth discovery is the host's part: the scanner is shown a printer and a speaker.
        System.out.println("> Connect Now, pick " + DashboardTestSupport.PRINTER + ", Connect");
        DashboardTestSupport.connectPrinter(dashboard);
        System.out.println("== " + dashboard.getClass().getSimpleName());
        print(dashboard.getWindow().getDecorView());
    }

    /** Opens the screen that {@code from} started and prints its visible texts. */
    private static Activity show(Activity from) {
        // getNextStartedActivity consumes the intent, so each started intent is followed only
        // once.
        Intent next = shadowOf(from).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(classOf(next), next).setup().get();
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        return screen;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // The class comes from the intent's explicit component, so an intent without one fails
            // here with a NullPointerException.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees are
        // skipped whole. Empty texts are skipped too, and children print depth-first in layout
        // order.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

/*
 * Prepares a logged-in user, starts the dashboard through a single ActivityController, and builds
 * shadow devices plus the discovery broadcasts the scan dialog listens for. Every helper that
 * posts work to the main looper idles it before returning, so callers can assert right away; only
 * the printer connection completes asynchronously and is awaited. The controller field ties start
 * to close, which destroys that dashboard and resets the static printer, discovery and session
 * state.
 */
package com.dordefen.printerutility.ui.dashboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.bluetooth.dialog.BluetoothScanDialog;
import com.dordefen.printerutility.util.CredentialCipher;
import com.dordefen.printerutility.R;
import com.dordefen.printerutility.app.BaseApplication;
import com.dordefen.printerutility.ui.splash.SplashActivity;
import com.jalvalia.android.SdkTestSupport;
import com.jalvalia.android.api.impl.Session;
import com.rt.printerlibrary.observer.PrinterObserverManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

/**
 * Opens the dashboard as a logged-in user would reach it, and plays the host's Bluetooth discovery
 * with Robolectric's shadows. Call {@link #close} in @After.
 */
public final class DashboardTestSupport {
    /**
     * Name and address of the device that connectPrinter picks; the other found device uses a
     * different address.
     */
    public static final String PRINTER = "MATT85-01";
    public static final String PRINTER_ADDRESS = "00:11:22:33:44:55";
    /**
     * Everything openDashboard grants. Tests that want to see a permission request skip
     * openDashboard.
     */
    public static final String[] PERMISSIONS = {"android.permission.BLUETOOTH_SCAN",
            "android.permission.BLUETOOTH_CONNECT", "android.permission.READ_PHONE_STATE",
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};

    /**
     * The dashboard from the latest start. A second start replaces it, and close destroys only
     * this one.
     */
    private static ActivityController<DashboardActivity> controller;

    private DashboardTestSupport() {
    }

    /** Stores the logged-in user as the login does, logs the session in, grants the permissions and opens the dashboard. */
    public static DashboardActivity openDashboard() throws Exception {
        // The user is stored before the dashboard starts, because the dashboard shows the stored
        // names on setup.
        storeUser();
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return start();
    }

    /** Stores the logged-in user (prefs "utilityprinter") and logs the session in, as the login leaves them. */
    public static void storeUser() throws Exception {
        SdkTestSupport.server();
        Context app = RuntimeEnvironment.getApplication();
        // The credentials are encrypted with the key the splash screen uses, so the app can
        // decrypt them as if the login had written them.
        String key = new SplashActivity().secretKey();
        // commit writes synchronously, so the values are in place before any activity reads them.
        app.getSharedPreferences("utilityprinter", Context.MODE_PRIVATE).edit()
                .putString("username", CredentialCipher.encrypt(SdkTestSupport.USER, key))
                .putString("password", CredentialCipher.encrypt(SdkTestSupport.PASSWORD, key))
                .putString("firstName", "Tessa").putString("lastName", "Hughes")
                .putString("loggedinuser", SdkTestSupport.USER).commit();
        Session.getInstance().login(SdkTestSupport.USER, SdkTestSupport.PASSWORD);
    }

    /** Builds and sets up the dashboard (no user or permission set here). */
    public static DashboardActivity start() {
        controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        // Runs what setup posted to the main looper before the activity is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Taps Connect in the no-printer dialog, so the scanner opens; returns the scan dialog. */
    public static BluetoothScanDialog openScanner(DashboardActivity activity) {
        // This assumes the latest dialog is the no-printer dialog. The scanner is a dialog
        // fragment, looked up in the activity's fragment manager after the looper has run.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_connect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BluetoothScanDialog) return (BluetoothScanDialog) fragment;
        }
        throw new AssertionError("the scan dialog did not open");
    }

    /** A device as discovery reports it: the given name, of the imaging class (printers, scanners). */
    public static BluetoothDevice device(String address, String name) {
        // BluetoothClass has no public constructor, so Shadow.newInstance calls its int
        // constructor to give the device the imaging major class.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setBluetoothClass(Shadow.newInstance(BluetoothClass.class,
                new Class<?>[]{int.class}, new Object[]{BluetoothClass.Device.Major.IMAGING}));
        return device;
    }

    /** The host reports a found device to the scan dialog's receiver. */
    public static void found(BluetoothDevice device) {
        // Sent through the application so that every registered receiver gets it; idling delivers
        // it before the method returns.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host ends the discovery. */
    public static void discoveryFinished() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the row with the given name in the scan dialog's list and taps the given button. */
    public static void pickAndTap(BluetoothScanDialog dialog, String name, int buttonId) {
        ListView list = dialog.getDialog().findViewById(R.id.device_list);
        // Every row equal to name is clicked. With no match nothing is selected, yet the button is
        // still tapped, which the no-selection tests rely on.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) {
                // getChildAt indexes the laid-out rows, so this assumes row i sits at child
                // position i.
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        dialog.getDialog().findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the scanner, lets discovery find "MATT85-01" and a "Speaker-02", picks the printer and
     * taps Connect; returns once the printer's details (model from the printer stand-in) are shown.
     */
    public static void connectPrinter(DashboardActivity activity) throws Exception {
        BluetoothScanDialog dialog = openScanner(activity);
        found(device(PRINTER_ADDRESS, PRINTER));
        found(device("00:11:22:33:44:66", "Speaker-02"));
        discoveryFinished();
        pickAndTap(dialog, PRINTER, R.id.btn_connect);
        // The connection completes asynchronously, so this polls until the printer is set and both
        // the model and BLE fields have left their "-" placeholder.
        SdkTestSupport.await(() -> BaseApplication.printer != null
                && !"-".equals(activity.binding.included.includeInfo.modelValue.getText().toString())
                && !"-".equals(activity.binding.included.includeInfo.bleValue.getText().toString()));
    }

    /** Destroys the dashboard and forgets what it left in the app's statics and the session. */
    public static void close() throws Exception {
        if (controller != null) {
            DashboardActivity activity = controller.get();
            // The activity is removed from the printer observers first, since the observer manager
            // is a singleton and would otherwise keep it.
            PrinterObserverManager.getInstance().remove(activity);
            // The destroy steps run only if the test has not already destroyed the activity
            // itself.
            if (!activity.isDestroyed()) {
                controller.pause().stop().destroy();
            }
            controller = null;
        }
        // These statics outlive the activity, so they are reset for the next test.
        BaseApplication.printer = null;
        BluetoothScanDialog.discoveredDevices.clear();
        BluetoothScanDialog.receiverRegistered = false;
        shadowOf(Looper.getMainLooper()).idle();
        SdkTestSupport.forgetSession();
    }
}

/*
 * Checks the dashboard's printer flow under Robolectric: the user header and the no-printer
 * dialog, the Bluetooth permission requests and what follows their denial, the scan dialog's
 * discovery list, connecting, rejecting an unsupported device, disconnecting, and the expandable
 * cards. Each test builds its dashboard through DashboardTestSupport, and tearDown resets the
 * static printer and scan-dialog state that would otherwise carry into the next test. Tests that
 * need to see a permission request call storeUser and start instead of openDashboard, so no
 * permission is granted.
 */
package com.dordefen.printerutility.ui.dashboard;

import static com.dordefen.printerutility.ui.dashboard.DashboardTestSupport.PRINTER;
import static com.dordefen.printerutility.ui.dashboard.DashboardTestSupport.PRINTER_ADDRESS;
import static com.dordefen.printerutility.ui.dashboard.DashboardTestSupport.device;
import static com.dordefen.printerutility.ui.dashboard.DashboardTestSupport.found;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.bluetooth.dialog.BluetoothScanDialog;
import com.dordefen.printerutility.R;
import com.dordefen.printerutility.app.BaseApplication;
import com.jalvalia.android.SdkTestSupport;

import databinding.ContentDashboardBinding;
import databinding.DeviceInfoBinding;

import java.io.FileInputStream;
import java.util.Properties;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DashboardPrinterTest {
    /**
     * The two permissions the dashboard asks for together, in the order it asks for them.
     */
    private static final String[] BLUETOOTH = {"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"};

    @After
    public void tearDown() throws Exception {
        DashboardTestSupport.close();
    }

    /**
     * Reads a TextView's text under root. A missing id, or a view that is not a TextView, fails
     * with an exception rather than an assertion.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheUserAndOffersTheScannerWithNoPrinter() throws Exception {
        DashboardActivity activity = DashboardTestSupport.openDashboard();

        assertEquals("Tessa Hughes", activity.binding.tvName.getText().toString());
        assertEquals("tech@dordefen.example", activity.binding.tvEmail.getText().toString());
        // Only the keep-screen-on bit is tested, since other window flags may be set as well.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertFalse(activity.binding.btnPrintTestPage.isEnabled());
        // With no printer connected, the dashboard opens a dialog on start; openScanner taps
        // Connect in that dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        BluetoothScanDialog scanner = DashboardTestSupport.openScanner(activity);

        assertTrue(scanner.getDialog().isShowing());
        // Opening the scanner starts discovery on the adapter, which Robolectric's shadow then
        // reports as running.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void deniedBluetoothPermissionsShowTheRationaleAndAskAgain() throws Exception {
        DashboardTestSupport.storeUser();
        DashboardActivity activity = DashboardTestSupport.start();
        // With a rationale to show for both permissions, the second denial leads to the rationale
        // dialog rather than the settings dialog.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale("android.permission.BLUETOOTH_SCAN", true);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale("android.permission.BLUETOOTH_CONNECT", true);

        // The first denial is followed by a fresh request for the same two permissions, which the
        // second deny answers. Each call also checks which permissions were asked for.
        assertArrayEquals(BLUETOOTH, deny(activity));
        assertArrayEquals(BLUETOOTH, deny(activity));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Some permissions are required to do the task.", text(dialog.getWindow().getDecorView(), android.R.id.message));
        // The dialog's positive button asks again, so a third request is pending once the looper
        // has run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(BLUETOOTH, deny(activity));
    }

    @Test
    public void permissionsDeniedForGoodLeadToTheAppSettings() throws Exception {
        DashboardTestSupport.storeUser();
        DashboardActivity activity = DashboardTestSupport.start();

        // No rationale is set here, so after two denials the dashboard shows its settings dialog
        // and keeps it in permissionDialog.
        deny(activity);
        deny(activity);

        AlertDialog dialog = activity.permissionDialog;
        assertEquals("You have denied few important permission which are needed for the application. Please allow all permission at Settings -> Permissions",
                text(dialog.getWindow().getDecorView(), android.R.id.message));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The settings intent opens this app's details page through its package URI, and the
        // dialog field is cleared after the tap.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.dordefen.printerutility", settings.getData().toString());
        assertNull(activity.permissionDialog);
    }

    /** The host answers the pending permission request with a denial of each; returns what was asked. */
    private static String[] deny(DashboardActivity activity) {
        // The dashboard asks through the activity-result API, so its request shows up as an
        // activity started for result. This line fails with a NullPointerException when no request
        // is pending.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // One DENIED result per requested name, in the same order, because the names and results
        // extras are matched by index.
        int[] results = new int[names.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        // Idling runs the dashboard's result callback before the caller inspects dialogs or the
        // next request.
        shadowOf(Looper.getMainLooper()).idle();
        return names;
    }

    @Test
    public void listsEachFoundPrinterOnce() throws Exception {
        DashboardActivity activity = DashboardTestSupport.openDashboard();
        BluetoothScanDialog scanner = DashboardTestSupport.openScanner(activity);

        // The same address reported twice must give one row, and rows keep the order of discovery.
        found(device(PRINTER_ADDRESS, PRINTER));
        found(device(PRINTER_ADDRESS, PRINTER));
        found(device("00:11:22:33:44:66", "Speaker-02"));
        DashboardTestSupport.discoveryFinished();

        ListAdapter rows = ((ListView) scanner.getDialog().findViewById(R.id.device_list)).getAdapter();
        assertEquals(2, rows.getCount());
        assertEquals(PRINTER, rows.getItem(0));
        assertEquals("Speaker-02", rows.getItem(1));
        // After the finished broadcast, the adapter is no longer discovering.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void aDiscoveryWithoutDevicesSaysSo() throws Exception {
        DashboardActivity activity = DashboardTestSupport.openDashboard();
        BluetoothScanDialog scanner = DashboardTestSupport.openScanner(activity);

        DashboardTestSupport.discoveryFinished();

        ListAdapter rows = ((ListView) scanner.getDialog().findViewById(R.id.device_list)).getAdapter();
        // An empty discovery shows one placeholder row instead of an empty list, and it hides the
        // static progress indicator.
        assertEquals(1, rows.getCount());
        assertEquals("No devices found", rows.getItem(0));
        assertEquals(View.GONE, BluetoothScanDialog.progressIndicator.getVisibility());
    }

    @Test
    public void connectsTheMattPrinterAndShowsItsDetails() throws Exception {
        DashboardActivity activity = DashboardTestSupport.openDashboard();

        DashboardTestSupport.connectPrinter(activity);
        SdkTestSupport.await(() -> !"-".equals(activity.binding.included.includeInfo.bleValue.getText().toString()));

        assertEquals("Connected to MATT85-01", activity.binding.connectedT.getText().toString());
        assertEquals("Connected", activity.binding.connectedToTxt.getText().toString());
        assertEquals("Disconnect", activity.binding.disconnectBtn.getText().toString());
        assertTrue(activity.binding.btnPrintTestPage.isEnabled());
        assertTrue(activity.binding.btnUpdatePrinter.isEnabled());
        assertNotNull(BaseApplication.printer);
        // Model, serial, firmware and font version come from the printer's properties file, read
        // at test time, so the expectations follow that file rather than constants.
        Properties printer = new Properties();
        try (FileInputStream in = new FileInputStream("stubs/printer/printer.properties")) {
            printer.load(in);
        }
        DeviceInfoBinding info = activity.binding.included.includeInfo;
        assertEquals(printer.getProperty("model"), info.modelValue.getText().toString());
        assertEquals(printer.getProperty("serialNumber"), info.serialValue.getText().toString());
        assertEquals(printer.getProperty("firmwareVersion"), info.firmwareValue.getText().toString());
        assertEquals(PRINTER, info.nameValue.getText().toString());
        assertEquals(PRINTER_ADDRESS, info.macValue.getText().toString());
        // Name and address come from the discovered device, while deviceName holds the model, not
        // the Bluetooth name.
        assertEquals("V5.1 build", info.bleValue.getText().toString());
        assertEquals(printer.getProperty("model"), activity.deviceName);
        assertEquals(printer.getProperty("fontVersion"), activity.printerInfo.getFontType());
    }

    @Test
    public void anotherDeviceIsNotSupported() throws Exception {
        DashboardActivity activity = DashboardTestSupport.openDashboard();
        BluetoothScanDialog scanner = DashboardTestSupport.openScanner(activity);
        // Only the second device is found, so Connect is tapped on a device the dashboard rejects,
        // and no printer is set afterwards.
        found(device("00:11:22:33:44:66", "Speaker-02"));

        DashboardTestSupport.pickAndTap(scanner, "Speaker-02", R.id.btn_connect);

        assertEquals("Selected printer not supported", ShadowToast.getTextOfLatestToast());
        assertNull(BaseApplication.printer);
    }

    @Test
    public void connectWithoutASelectionAsksForOne() throws Exception {
        DashboardActivity activity = DashboardTestSupport.openDashboard();
        BluetoothScanDialog scanner = DashboardTestSupport.openScanner(activity);
        found(device(PRINTER_ADDRESS, PRINTER));

        // "nothing" matches no row, so Connect is tapped with no selection and the scan dialog
        // stays open.
        DashboardTestSupport.pickAndTap(scanner, "nothing", R.id.btn_connect);

        assertEquals("Please select device to connect", ShadowToast.getTextOfLatestToast());
        assertTrue(scanner.getDialog().isShowing());
    }

    @Test
    public void cancelStopsTheScan() throws Exception {
        DashboardActivity activity = DashboardTestSupport.openDashboard();
        BluetoothScanDialog scanner = DashboardTestSupport.openScanner(activity);

        DashboardTestSupport.pickAndTap(scanner, "nothing", R.id.btn_cancel);

        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // Cancel must both stop discovery and unregister the receiver: the static flag is cleared,
        // and no receiver for the finished broadcast remains registered with the application.
        assertFalse(BluetoothScanDialog.receiverRegistered);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)).isEmpty());
        // getDialog is null once the dialog fragment has been dismissed.
        assertNull(scanner.getDialog());
    }

    @Test
    public void disconnectReturnsToNoPrinter() throws Exception {
        DashboardActivity activity = DashboardTestSupport.openDashboard();
        DashboardTestSupport.connectPrinter(activity);

        activity.binding.disconnectBtn.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The toast names the device as its name, a bar and its address, and the info fields fall
        // back to the "-" placeholder.
        assertEquals(PRINTER + "|" + PRINTER_ADDRESS + " disconnected", ShadowToast.getTextOfLatestToast());
        assertEquals("Connect to a device", activity.binding.connectedT.getText().toString());
        assertEquals("No printer connected", activity.binding.connectedToTxt.getText().toString());
        assertEquals("-", activity.binding.included.includeInfo.modelValue.getText().toString());
        assertEquals("-", activity.binding.included.includeInfo.serialValue.getText().toString());
        assertFalse(activity.binding.btnPrintTestPage.isEnabled());
        assertNull(BaseApplication.printer);
    }

    @Test
    public void aClosedDashboardNoLongerHearsThePrinter() throws Exception {
        DashboardActivity activity = DashboardTestSupport.openDashboard();
        DashboardTestSupport.connectPrinter(activity);
        // A second dashboard is built while the printer is connected, so it shows the connection
        // from setup, and is then destroyed.
        ActivityController<DashboardActivity> closed = Robolectric.buildActivity(DashboardActivity.class).setup();
        closed.pause().stop().destroy();

        // Only the live dashboard reacts to the disconnect. The destroyed one keeps its text,
        // which shows that a destroyed dashboard stops receiving printer events.
        activity.binding.disconnectBtn.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Connect to a device", activity.binding.connectedT.getText().toString());
        assertEquals("Connected to " + PRINTER, closed.get().binding.connectedT.getText().toString());
    }

    @Test
    public void eachPanelOpensAlone() throws Exception {
        DashboardActivity activity = DashboardTestSupport.openDashboard();
        ContentDashboardBinding cards = activity.binding.included;

        // The cards act as an accordion: opening one collapses the one that was open before and
        // turns its arrow back down.
        cards.baseCardview.performClick();
        assertEquals(View.VISIBLE, cards.includeInfo.expandedView.getVisibility());
        assertEquals(R.drawable.ic_arrowup, shadowOf(cards.includeInfo.arrowIcon.getDrawable()).getCreatedFromResId());

        cards.printerSettingCardview.performClick();
        assertEquals(View.GONE, cards.includeInfo.expandedView.getVisibility());
        assertEquals(R.drawable.ic_arrowdown, shadowOf(cards.includeInfo.arrowIcon.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, cards.includeSetting.expandedView.getVisibility());

        cards.bluetoothSettingCardview.performClick();
        assertEquals(View.GONE, cards.includeSetting.expandedView.getVisibility());
        assertEquals(View.VISIBLE, cards.section.expandedView.getVisibility());
        assertEquals(R.drawable.ic_arrowup, shadowOf(cards.section.arrowIcon.getDrawable()).getCreatedFromResId());

        // Tapping the open card again collapses it.
        cards.bluetoothSettingCardview.performClick();
        assertEquals(View.GONE, cards.section.expandedView.getVisibility());
    }
}

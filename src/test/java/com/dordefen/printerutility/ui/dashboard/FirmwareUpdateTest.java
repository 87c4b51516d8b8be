/*
 * Tests the About dialog, the firmware and font update flow, and session renewal against the
 * server run by SdkTestSupport. The dashboard's view model exposes loadingState for the
 * latest-firmware list and state for update checks. Helpers poll those values, poll for shown
 * dialogs, and count the request lines the server has recorded. Robolectric's DownloadManager
 * shadow does not download anything, so each test completes or fails the request itself and sends
 * ACTION_DOWNLOAD_COMPLETE with the request's id.
 */
package com.dordefen.printerutility.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.network.ResultStatus;
import com.dordefen.printerutility.util.CredentialCipher;
import com.dordefen.printerutility.R;
import com.dordefen.printerutility.app.BaseApplication;
import com.dordefen.printerutility.data.model.LatestFirmware;
import com.dordefen.printerutility.ui.splash.SplashActivity;
import com.jalvalia.android.SdkTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    /**
     * Request-line prefix the server records for the latest-firmware list; requests counts the
     * lines that start with it.
     */
    private static final String LATEST = "GET /client-api/api/code/GetFirmwareForMattPrinters";

    @After
    public void tearDown() throws Exception {
        DashboardTestSupport.close();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    /**
     * Counts every recorded request whose line starts with start, so tests compare a count taken
     * before an action with one taken after.
     */
    private static long requests(String start) throws Exception {
        return SdkTestSupport.server().requests().stream().filter(r -> r.startsWith(start)).count();
    }

    /** Waits for the latest-firmware list the dashboard loads from the server. */
    private static List<?> latestFirmware(DashboardActivity activity) throws Exception {
        // Waits for a SUCCESS value and then returns its data; a failed load never satisfies the
        // wait.
        SdkTestSupport.await(() -> activity.getViewModel().loadingState.getValue() != null
                && activity.getViewModel().loadingState.getValue().status == ResultStatus.SUCCESS);
        return (List<?>) activity.getViewModel().loadingState.getValue().data;
    }

    /** Waits for a dialog showing the given view. */
    private static Dialog dialogWith(int id) throws Exception {
        // The latest dialog must be showing and contain id, which tells the update offer
        // (btn_update) apart from the result dialog (btn_ok).
        SdkTestSupport.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static DashboardActivity connectedDashboard() throws Exception {
        DashboardActivity activity = DashboardTestSupport.openDashboard();
        DashboardTestSupport.connectPrinter(activity);
        // Waiting for the first firmware load here ties later loadingState values to the test's
        // own actions.
        latestFirmware(activity);
        return activity;
    }

    @Test
    public void latestFirmwareIsLoadedOnStartAndOnTappingTheLabel() throws Exception {
        DashboardActivity activity = DashboardTestSupport.openDashboard();

        assertEquals(Arrays.asList(new LatestFirmware("MATT85", "GD207", "A43B0C_V2.1.4"),
                new LatestFirmware("MATT85", "NXP", "N85_V3.2.0"), new LatestFirmware("MATT77", "NXP", "N77_V1.8.2")),
                latestFirmware(activity));

        activity.binding.ivAbout.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        long before = requests(LATEST);
        // The current value is kept by reference, so the wait below ends only once a new value has
        // been posted, not on the value from start.
        Object shown = activity.getViewModel().loadingState.getValue();
        activity.aboutDialog.findViewById(R.id.recent_firmware_label).performClick();
        SdkTestSupport.await(() -> activity.getViewModel().loadingState.getValue() != shown
                && latestFirmware(activity).size() == 3);

        // Tapping the label sends exactly one more list request.
        assertEquals(before + 1, requests(LATEST));

        // After loading, the shimmer placeholder is hidden and the printer rows are shown.
        assertEquals(View.GONE, activity.aboutDialog.findViewById(R.id.lay_shimmer).getVisibility());
        assertEquals(View.VISIBLE, activity.aboutDialog.findViewById(R.id.printer_lay).getVisibility());
    }

    @Test
    public void aboutShowsTheDeviceTheAppAndTheLatestFirmware() throws Exception {
        DashboardActivity activity = DashboardTestSupport.openDashboard();
        latestFirmware(activity);

        activity.binding.ivAbout.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog about = activity.aboutDialog;

        assertTrue(about.isShowing());
        // The OS line is the Android release followed by the SDK codename that Robolectric runs
        // under.
        assertTrue(text(about, R.id.txt_os).matches("Android \\S+ VANILLA_ICE_CREAM"));
        assertEquals("1.0", text(about, R.id.txt_app));
        assertEquals(SdkTestSupport.USER, text(about, R.id.tv_email));
        // Each firmware row joins model and variant with a hyphen and shows the version from the
        // loaded list.
        assertEquals("MATT85-GD207", text(about.findViewById(R.id.matt_fw1), R.id.text_printer));
        assertEquals("A43B0C_V2.1.4", text(about.findViewById(R.id.matt_fw1), R.id.text_firmware));
        assertEquals("MATT85-NXP", text(about.findViewById(R.id.matt_fw2), R.id.text_printer));
        assertEquals("N85_V3.2.0", text(about.findViewById(R.id.matt_fw2), R.id.text_firmware));
        assertEquals("MATT77-NXP", text(about.findViewById(R.id.matt77_fw), R.id.text_printer));
        assertEquals("N77_V1.8.2", text(about.findViewById(R.id.matt77_fw), R.id.text_firmware));

        about.findViewById(R.id.rlAppVerContr).performClick();
        // Tapping the version row shows the version name with the version code in parentheses.
        assertEquals("1.0 (1)", text(about, R.id.tv_version_code));

        about.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(about.isShowing());
        // OK dismisses the dialog and clears the activity's reference to it.
        assertNull(activity.aboutDialog);
    }

    @Test
    public void aboutWithThePhonePermissionDeniedShowsTheMessage() throws Exception {
        DashboardTestSupport.storeUser();
        // Only the Bluetooth permissions are granted, so About asks for the phone-state permission
        // before it opens.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        DashboardActivity activity = DashboardTestSupport.start();

        activity.binding.ivAbout.performClick();
        // This request goes through requestPermissions, unlike the Bluetooth one, so the test
        // answers it by calling onRequestPermissionsResult directly.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals("android.permission.READ_PHONE_STATE", asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Please provide the permission to access the function", ShadowToast.getTextOfLatestToast());
        assertNull(activity.aboutDialog);
    }

    @Test
    public void firmwareUpdateDownloadsAppliesAndReportsSuccess() throws Exception {
        DashboardActivity activity = connectedDashboard();

        activity.binding.btnUpdatePrinter.performClick();
        Dialog offer = dialogWith(R.id.btn_update);
        assertEquals("Firmware Update", text(offer, R.id.dialog_title));
        assertEquals("Do you want to update the firmware of MATT85 printer?", text(offer, R.id.dialog_message));
        // Accepting the offer enqueues a download whose id the activity keeps.
        offer.findViewById(R.id.btn_update).performClick();

        // The host's download manager: fetch the requested file into its destination, then report it done.
        long id = activity.getDownloadId();
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(
                activity.getSystemService(DownloadManager.class)).getRequest(id));
        assertTrue(request.getUri().toString().endsWith("/files/MATT85_GD207_V2.1.4.bin"));
        byte[] file;
        // The file must end up at the destination the app chose, because the app reads it from
        // there after the completion broadcast.
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            file = in.readAllBytes();
        }
        File destination = new File(request.getDestination().getPath());
        destination.getParentFile().mkdirs();
        Files.write(destination.toPath(), file);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));

        Dialog result = dialogWith(R.id.btn_ok);
        assertEquals("Update Successful", text(result, R.id.dialog_title));
        assertEquals("Firmware updated successfully.", text(result, R.id.dialog_message));
        // ISO-8859-1 maps each byte to exactly one char, so contains checks that the file's exact
        // bytes appear within everything the printer received.
        String received = new String(BaseApplication.printer.getReceivedBytes(), "ISO-8859-1");
        assertTrue(received.contains(new String(file, "ISO-8859-1")));
        // The downloaded file is deleted once it has been sent.
        assertFalse(destination.exists());

        result.findViewById(R.id.btn_ok).performClick();
        // Closing the result dialog sets the status tag to -1.
        assertEquals(-1, Integer.parseInt(activity.binding.connectedT.getTag().toString()));
    }

    @Test
    public void firmwareUpdateWithThePrinterGoneShowsTheError() throws Exception {
        DashboardActivity activity = connectedDashboard();
        activity.binding.btnUpdatePrinter.performClick();
        dialogWith(R.id.btn_update).findViewById(R.id.btn_update).performClick();
        // The printer is disconnected after the offer is accepted but before the download
        // completes, so sending the file fails.
        BaseApplication.printer.printerInterface.disConnect();
        shadowOf(Looper.getMainLooper()).idle();

        long id = activity.getDownloadId();
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(
                activity.getSystemService(DownloadManager.class)).getRequest(id));
        File destination = new File(request.getDestination().getPath());
        destination.getParentFile().mkdirs();
        Files.write(destination.toPath(), new byte[]{1, 2, 3});
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));

        // The error toast appears asynchronously; after it, the loop checks that no success dialog
        // is showing.
        SdkTestSupport.await(() -> "Something went wrong. \nPlease try again.".equals(ShadowToast.getTextOfLatestToast()));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing() && dialog.findViewById(R.id.btn_ok) != null
                    && "Update Successful".equals(text(dialog, R.id.dialog_title)));
        }
    }

    @Test
    public void failedDownloadShowsItsMessage() throws Exception {
        DashboardActivity activity = connectedDashboard();
        activity.binding.btnUpdatePrinter.performClick();
        dialogWith(R.id.btn_update).findViewById(R.id.btn_update).performClick();

        long id = activity.getDownloadId();
        // Marking the request failed before the broadcast makes the receiver report the failure;
        // idling runs the receiver.
        shadowOf(shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(id))
                .setStatus(DownloadManager.STATUS_FAILED);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fontCheckFindsNoNewerFont() throws Exception {
        DashboardActivity activity = connectedDashboard();
        // The toast count is taken first, so the wait ends on a new toast rather than on an
        // earlier one.
        int toasts = ShadowToast.shownToastCount();

        activity.binding.btnUpdateFont.performClick();
        SdkTestSupport.await(() -> ShadowToast.shownToastCount() > toasts);

        assertEquals("Something went wrong. \nPlease try again.", ShadowToast.getTextOfLatestToast());
        // No dialog with an update button may be showing after the check.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing() && dialog.findViewById(R.id.btn_update) != null);
        }
    }

    @Test
    public void expiredSessionLogsInOnceAndTheCheckGoesOn() throws Exception {
        DashboardActivity activity = connectedDashboard();
        // Expiring the server's tokens means the next call needs a new login, and the count of
        // token requests is read before that call.
        SdkTestSupport.server().expireTokens();
        long logins = requests("POST /client-api/api/token/");

        activity.binding.btnUpdatePrinter.performClick();

        assertEquals("Firmware Update", text(dialogWith(R.id.btn_update), R.id.dialog_title));
        // Exactly one new login is made, and the check still succeeds.
        assertEquals(logins + 1, requests("POST /client-api/api/token/"));
        assertEquals(ResultStatus.SUCCESS, activity.getViewModel().state.getValue().status);
    }

    @Test
    public void aFailedReloginEndsTheCheck() throws Exception {
        DashboardActivity activity = connectedDashboard();
        // The password was changed elsewhere, so the stored one no longer logs in.
        activity.getSharedPreferences("utilityprinter", Context.MODE_PRIVATE).edit()
                .putString("password", CredentialCipher.encrypt("Changed-Pass1", new SplashActivity().secretKey())).commit();
        SdkTestSupport.server().expireTokens();

        activity.binding.btnUpdatePrinter.performClick();

        // Waits for any state value, which the failed relogin leaves as ERROR.
        SdkTestSupport.await(() -> activity.getViewModel().state.getValue() != null);
        assertEquals(ResultStatus.ERROR, activity.getViewModel().state.getValue().status);
    }
}

/*
 * Drives the dashboard's print, reset, logout and back actions under Robolectric and checks both
 * the visible outcome (dialogs, toasts, started activities) and the exact bytes the connected
 * printer received. A test that needs a printer calls connected() first, which records how many
 * bytes the printer already holds. sent() then returns only what arrived after that mark, so
 * traffic from connecting never enters a comparison. Work finished on other threads is waited for
 * by idling the main looper through SdkTestSupport.await, and tearDown closes what
 * DashboardTestSupport opened.
 */
package com.dordefen.printerutility.ui.dashboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.dordefen.printerutility.R;
import com.dordefen.printerutility.app.BaseApplication;
import com.dordefen.printerutility.ui.login.LoginActivity;
import com.jalvalia.android.SdkTestSupport;
import com.rt.printerlibrary.printer.RTPrinter;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrinterActionsTest {
    /**
     * Set by connected() or by openDashboard directly; JUnit builds a new instance per test, so
     * nothing carries over between tests.
     */
    private DashboardActivity activity;
    private RTPrinter printer;
    /**
     * Byte count right after connecting; sent() slices from it, and the tests that expect nothing
     * to be printed compare the final count against it.
     */
    private int sentBefore;

    @After
    public void tearDown() throws Exception {
        DashboardTestSupport.close();
    }

    /** Opens the dashboard with MATT85-01 connected and notes what the printer received so far. */
    private void connected() throws Exception {
        activity = DashboardTestSupport.openDashboard();
        DashboardTestSupport.connectPrinter(activity);
        printer = BaseApplication.printer;
        sentBefore = printer.getReceivedBytes().length;
    }

    /** The bytes the printer received since connected(), once some arrived. */
    private byte[] sent() throws Exception {
        // Polls until the count grows past the baseline, so a test fails with "timed out" after
        // ten seconds if the app never sends anything.
        SdkTestSupport.await(() -> printer.getReceivedBytes().length > sentBefore);
        byte[] all = printer.getReceivedBytes();
        // Example: with 12 bytes at the mark and 17 now, copyOfRange(all, 12, 17) yields the five
        // new bytes.
        return Arrays.copyOfRange(all, sentBefore, all.length);
    }

    /** Runs the main looper and its clock (the code's delays) until the toast shows. */
    private static void awaitToast(String text) throws Exception {
        SdkTestSupport.await(() -> {
            // idleFor advances the main looper's clock by 100 ms on each poll, so messages posted
            // with a delay become due; idle() alone runs only messages that are already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return text.equals(ShadowToast.getTextOfLatestToast());
        });
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Runs the work the click posted, so dismissals and toasts are visible to the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void selfTestPrintSendsTheSelfTestCommand() throws Exception {
        connected();

        activity.binding.btnPrintTestPage.performClick();

        // Checked before sent(), which idles the looper and could let the dialog's dismissal run.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("~WC\r\n", new String(sent(), StandardCharsets.US_ASCII));
        awaitToast("Printed successfully");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void printsTheTypedText() throws Exception {
        connected();
        activity.binding.btnPrintText.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();

        ((EditText) dialog.findViewById(R.id.edit_print)).setText("Hello MATT");
        // The counter shows typed length over the 300-character limit; "Hello MATT" is 10
        // characters.
        assertEquals("10/300", text(dialog, R.id.count_text));
        tap(dialog, R.id.btn_print_now);

        assertFalse(dialog.isShowing());
        // The typed text is placed between ^FD and ^FS inside a fixed label template, sent as one
        // ASCII string.
        assertEquals("^XA^CI28^FO30,30^A0N,30,30^FDHello MATT^FS^XZ", new String(sent(), StandardCharsets.US_ASCII));
        awaitToast("Printed successfully");
    }

    @Test
    public void aTextWhosePrinterIsGoneShowsTheError() throws Exception {
        connected();
        activity.binding.btnPrintText.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_print)).setText("Hello MATT");
        printer.printerInterface.disConnect();
        // Idling lets the app handle the disconnect before the print button is tapped.
        shadowOf(Looper.getMainLooper()).idle();

        tap(dialog, R.id.btn_print_now);

        awaitToast("Something went wrong. \nPlease try again.");
        // Compared directly rather than through sent(), which would wait for bytes that never come
        // and time out.
        assertEquals(sentBefore, printer.getReceivedBytes().length);
    }

    @Test
    public void anEmptyTextIsNotPrinted() throws Exception {
        connected();
        activity.binding.btnPrintText.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();

        tap(dialog, R.id.btn_print_now);

        // Read without awaitToast because this check runs within the tap's own idle, with no
        // delay.
        assertEquals("Please enter text", ShadowToast.getTextOfLatestToast());
        // The dialog stays open so the text can still be entered.
        assertTrue(dialog.isShowing());
        assertEquals(sentBefore, printer.getReceivedBytes().length);
    }

    @Test
    public void aTextPastTheLimitIsRefusedAndCancelCloses() throws Exception {
        connected();
        activity.binding.btnPrintText.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // 301 characters is one past the 300 limit shown by the counter.
        char[] text = new char[301];
        Arrays.fill(text, 'a');

        ((EditText) dialog.findViewById(R.id.edit_print)).setText(new String(text));
        // The refusal toast appears on setText alone, before any print tap.
        assertEquals("Characters exceeding maximum limit", ShadowToast.getTextOfLatestToast());
        tap(dialog, R.id.btn_cancel);

        assertFalse(dialog.isShowing());
        assertEquals(sentBefore, printer.getReceivedBytes().length);
    }

    @Test
    public void resetAllSendsTheResetCommandsAndAsksToReconnect() throws Exception {
        connected();
        activity.binding.included.includeSetting.resetAll.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Reset All", text(confirm, R.id.dialog_title));

        tap(confirm, R.id.btn_ok);

        // Compared as raw bytes because the values 1, 9 and 6 are not printable characters.
        assertArrayEquals(new byte[]{0x1F, 'D', 1, 0x1F, 'E', 9, 0x1F, 'F', 6}, sent());
        awaitToast("Printer settings updated successfully");
        // After a reset-all the settings checkbox ends up checked.
        assertTrue(activity.binding.included.includeSetting.checkBox.isChecked());
        Dialog reconnect = ShadowDialog.getLatestDialog();
        assertEquals("Reconnect Printer", text(reconnect, R.id.dialog_title));
        tap(reconnect, R.id.btn_ok);
        // Confirming the reconnect clears the shared printer, and the info panel falls back to
        // "-".
        assertNull(BaseApplication.printer);
        assertEquals("-", activity.binding.included.includeInfo.modelValue.getText().toString());
    }

    @Test
    public void resetAllWithThePrinterGoneShowsTheError() throws Exception {
        connected();
        // Disconnected before the confirm dialog opens, whereas the text test disconnects with its
        // dialog already open.
        printer.printerInterface.disConnect();
        shadowOf(Looper.getMainLooper()).idle();

        activity.binding.included.includeSetting.resetAll.performClick();
        tap(ShadowDialog.getLatestDialog(), R.id.btn_ok);

        // This error text differs from the print-text one: it has no line break and no second
        // sentence.
        awaitToast("Something went wrong");
        assertEquals(sentBefore, printer.getReceivedBytes().length);
    }

    @Test
    public void resetMediaSendsTheToggledMediaType() throws Exception {
        connected();
        // With the box checked, the expected command is the first three bytes of the reset-all
        // sequence, ending in 1.
        activity.binding.included.includeSetting.checkBox.setChecked(true);
        activity.binding.included.includeSetting.resetMedia.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Reset Media", text(confirm, R.id.dialog_title));

        tap(confirm, R.id.btn_ok);

        assertArrayEquals(new byte[]{0x1F, 'D', 1}, sent());
        awaitToast("Media type updated");
        // A media update also ends with the reconnect prompt.
        assertEquals("Reconnect Printer", text(ShadowDialog.getLatestDialog(), R.id.dialog_title));
    }

    @Test
    public void logoutDisconnectsForgetsTheUserAndOpensLogin() throws Exception {
        connected();
        activity.binding.btnLogout.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to logout?", text(confirm, R.id.dialog_message));

        tap(confirm, R.id.btn_ok);

        awaitToast("Logged out successfully");
        assertNull(BaseApplication.printer);
        // Logout removes the "loggedinuser" key from the "utilityprinter" preferences.
        assertNull(activity.getSharedPreferences("utilityprinter", Context.MODE_PRIVATE).getString("loggedinuser", null));
        // getNextStartedActivity removes the recorded intent as it returns it, so it can be read
        // only once.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backThenCancelKeepsTheDashboard() throws Exception {
        // No printer is connected here; a back press alone asks to confirm the logout.
        activity = DashboardTestSupport.openDashboard();

        activity.onBackPressed();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Logout", text(confirm, R.id.dialog_title));
        tap(confirm, R.id.btn_cancel);

        assertFalse(confirm.isShowing());
        assertFalse(activity.isFinishing());
        // Cancelling leaves the stored user in the preferences.
        assertEquals("tech@dordefen.example", activity.getSharedPreferences("utilityprinter", Context.MODE_PRIVATE).getString("loggedinuser", null));
    }
}

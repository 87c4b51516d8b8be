/*
 * Builds the loader in code on each show: a horizontal row of spinner and message, padded by 20
 * dp, inside a non-cancelable AlertDialog. Only one dialog is tracked, so showLoading closes any
 * previous one first, and hideLoading does nothing when none is showing. Both methods touch views,
 * so they must run on the main thread.
 */
package app.receivers;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import actions.ConnectAction;

/**
 * The loader shown while a printer command or a request runs: a modal dialog with a spinner and the
 * text for its ConnectAction. showLoading replaces a loader already showing; hideLoading closes it.
 */
public final class LoadingController {
    public final int textSizeSp;
    /** 0 takes the context's default dialog theme. */
    public final int themeResId;
    private AlertDialog dialog;

    public LoadingController(int textSizeSp, int themeResId) {
        this.textSizeSp = textSizeSp;
        this.themeResId = themeResId;
    }

    public final void showLoading(Context context, ConnectAction action) {
        // Without this, a second show would leave the first dialog on screen with no reference
        // left to dismiss it.
        hideLoading();
        // 20 dp in pixels for this screen. At density 2.0 this is 40 px, and the cast truncates
        // any fraction.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        text.setPadding(padding, 0, 0, 0);
        text.setText(textFor(action));
        layout.addView(text);
        // Not cancelable, so back presses do not close it; hideLoading is how it goes away.
        dialog = new AlertDialog.Builder(context, themeResId).setView(layout).setCancelable(false).create();
        dialog.show();
    }

    public final void hideLoading() {
        // The field is cleared before dismissing, so a dialog that is no longer showing is just
        // dropped.
        AlertDialog shown = dialog;
        dialog = null;
        if (shown != null && shown.isShowing()) {
            shown.dismiss();
        }
    }

    /**
     * NORMAL, and any value not listed, falls to the default text.
     */
    private static String textFor(ConnectAction action) {
        switch (action) {
            case BLUETOOH_CONNECT:
                return "Connecting to the printer...";
            case DISCONNECT:
                return "Disconnecting the printer...";
            case PRINTERINFO:
                return "Reading the printer details...";
            case PRINTING:
                return "Printing...";
            case UPDATING:
                return "Updating the printer...";
            default:
                return "Please wait...";
        }
    }
}

/*
 * Builds an AlertDialog with a title, a message and a single positive button, shows it at once and
 * returns it, so the caller can keep it to dismiss or inspect later.
 */
package util;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import kotlin.jvm.functions.Function0;

/**
 * Shows the app's plain alert dialogs.
 */
public final class DialogUtils {

    private DialogUtils() {
    }

    /** Shows a dialog whose one button closes it and runs onPositive; returns the dialog shown. */
    public static AlertDialog showAlertDialog(Context context, String title, String message, String positiveButtonText, Function0<?> onPositive) {
        // The listener ignores which button was pressed and discards whatever onPositive returns.
        // The platform dismisses the dialog after a positive click.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButtonText, (dialogInterface, which) -> onPositive.invoke())
                .create();
        dialog.show();
        return dialog;
    }
}

/*
 * Dismisses the dialog passed to it whenever its view is clicked. The action value changes nothing
 * in what happens: every branch, the default one included, checks the dialog for null and
 * dismisses it. DashboardClickListener uses action 3 for the Cancel button of the print-text
 * dialog.
 */
package app.dashboard.tasks;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import kotlin.jvm.internal.Intrinsics;

public final class DialogDismissClickListener implements View.OnClickListener {
    /**
     * Only records which call site created the listener. Any value, in range or not, ends in the
     * same dismiss.
     */
    public final int action;
    public final AlertDialog dialog;

    public DialogDismissClickListener(AlertDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        AlertDialog currentDialog;
        switch (this.action) {
            case 0:
                currentDialog = this.dialog;
                // Throws if the dialog is null, before any dismiss is attempted.
                Intrinsics.checkNotNullParameter(currentDialog, "$builder");
                currentDialog.dismiss();
                return;
            case 1:
                currentDialog = this.dialog;
                Intrinsics.checkNotNullParameter(currentDialog, "$builder");
                currentDialog.dismiss();
                return;
            case 2:
                currentDialog = this.dialog;
                Intrinsics.checkNotNullParameter(currentDialog, "$builder");
                currentDialog.dismiss();
                return;
            case 3:
                currentDialog = this.dialog;
                Intrinsics.checkNotNullParameter(currentDialog, "$builder");
                currentDialog.dismiss();
                return;
            case 4:
                currentDialog = this.dialog;
                Intrinsics.checkNotNullParameter(currentDialog, "$builder");
                currentDialog.dismiss();
                return;
            default:
                currentDialog = this.dialog;
                Intrinsics.checkNotNullParameter(currentDialog, "$builder");
                currentDialog.dismiss();
        }
    }
}

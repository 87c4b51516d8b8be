package app.dashboard.tasks;

import android.content.DialogInterface;

import com.dordefen.printerutility.ui.dashboard.DashboardActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Clears the activity's reference to a dialog once it closes. Action 0 clears permissionDialog;
 * any other value clears aboutDialog, so DashboardClickListener case 12 then finds null and
 * skips its dismiss.
 */
public final class DashboardDismissListener implements DialogInterface.OnDismissListener {
    public final int action;
    public final DashboardActivity activity;

    public DashboardDismissListener(DashboardActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        DashboardActivity currentActivity;
        switch (this.action) {
            case 0:
                currentActivity = this.activity;
                Intrinsics.checkNotNullParameter(currentActivity, "this$0");
                currentActivity.permissionDialog = null;
                return;
            default:
                currentActivity = this.activity;
                Intrinsics.checkNotNullParameter(currentActivity, "this$0");
                currentActivity.aboutDialog = null;
        }
    }
}

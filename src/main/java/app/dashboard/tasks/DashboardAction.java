package app.dashboard.tasks;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.dordefen.printerutility.ui.dashboard.DashboardActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Function0 whose invoke() runs one of two fixed actions, chosen by mode, and always returns Unit.
 */
public final class DashboardAction extends Lambda implements Function0 {
    public final int mode;
    public final DashboardActivity activity;

    public DashboardAction(DashboardActivity activity, int mode) {
        super(0);
        this.mode = mode;
        this.activity = activity;
    }

    // mode 0: enable Bluetooth; any other mode: open this app's system settings page
    public final void runAction() {
        DashboardActivity activity;
        switch (mode) {
            case 0: {
                activity = this.activity;
                activity.ensureBluetoothEnabled();
                return;
            }
            default: {
                activity = this.activity;
                 // The "package:<name>" URI points the settings screen at this app's own details
                 // page.
                 Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
                // The settings page is started as its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                return;
            }
        }
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        // Both branches call runAction the same way; runAction checks mode again itself.
        switch (mode) {
            case 0: {
                runAction();
                return unit;
            }
            default: {
                runAction();
                return unit;
            }
        }
    }
}

/*
 * While a printer is connected, writes the current date and time into the device-info panel's Date
 * row and records the time shown in activity.displayedTime. It then posts itself again one second
 * later on activity.handler, so it keeps running until its check at the top stops it.
 */
package runnables;

import com.dordefen.printerutility.ui.dashboard.DashboardActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * While a printer is connected, shows the current date and time in the device-info panel's Date row
 * (kept in activity.displayedTime) and comes back a second later through activity.handler. It
 * stops once the printer is gone or the activity is finishing.
 */
public final class ClockUpdateRunnable implements Runnable {
    public final DashboardActivity activity;
    public final int kind;

    public ClockUpdateRunnable(DashboardActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        DashboardActivity activity = this.activity;
        // Returning without reposting is what ends the loop; posting this again restarts it.
        if (activity.printerInterface == null || activity.isFinishing()) {
            return;
        }
        // displayedTime holds the exact milliseconds shown, so it matches the text written below.
        activity.displayedTime = System.currentTimeMillis();
        // Two-digit month, day, hour, minute and second on a 24-hour clock, with month names
        // avoided so the default locale changes only the digits.
        String now = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault()).format(new Date(activity.displayedTime));
        activity.binding.included.includeInfo.dateValue.setText(now);
        // With no handler the time is shown once and not refreshed.
        if (activity.handler != null) {
            // One pending run at a time, also when a reconnect left one on an earlier handler.
            activity.handler.removeCallbacks(this);
            activity.handler.postDelayed(this, 1000L);
        }
    }
}

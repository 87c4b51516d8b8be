/*
 * Holds a final reference to one DashboardActivity, set once by the constructor.
 */
package app.dashboard.tasks;

import com.dordefen.printerutility.ui.dashboard.DashboardActivity;

public final class ActivityHolder {
    public final DashboardActivity activity;

    public ActivityHolder(DashboardActivity dashboardActivity) {
        this.activity = dashboardActivity;
    }
}

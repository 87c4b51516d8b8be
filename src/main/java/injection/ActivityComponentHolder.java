/*
 * Creates the component for one activity on first request and returns the same instance on every
 * later call. LoginActivity gets a LoginActivityComponent, and any other activity gets a
 * DashboardActivityComponent.
 */
package injection;

import android.app.Activity;

import com.dordefen.printerutility.ui.login.LoginActivity;

import app.dashboard.tasks.DashboardActivityComponent;
import login.LoginActivityComponent;

/** Creates the component of one activity on first use and keeps it. */
public final class ActivityComponentHolder {
    public final Activity activity;
    public Object component;

    public ActivityComponentHolder(Activity activity) {
        this.activity = activity;
    }

    /**
     * Synchronized on the holder, so two threads making the first call still create one component
     * between them.
     */
    public final synchronized Object component() {
        if (this.component == null) {
            // Any activity that is not a LoginActivity, not only the dashboard, gets a
            // DashboardActivityComponent.
            this.component = this.activity instanceof LoginActivity ? new LoginActivityComponent() : new DashboardActivityComponent();
        }
        return this.component;
    }
}

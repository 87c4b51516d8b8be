/*
 * Registered on an activity so that its injection runs once the activity has a context.
 */
package app.receivers;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import app.dashboard.tasks.InjectableActivity;

/** Injects the activity as soon as it has a context (kind 1: dashboard, kind 2: login). */
public final class ContextAvailableListener implements OnContextAvailableListener {
    public final InjectableActivity activity;
    public final int kind;

    public ContextAvailableListener(InjectableActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onContextAvailable(Context context) {
        // kind is not read, so both kinds inject the same way.
        this.activity.inject();
    }
}

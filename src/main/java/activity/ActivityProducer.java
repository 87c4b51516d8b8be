/*
 * Supplies view-model objects for one activity as a no-argument Kotlin function. The kind fixed at
 * construction decides what every invoke returns.
 */
package activity;

import androidx.activity.ComponentActivity;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/** Supplies an activity's view-model pieces: kind 6 its default factory, kind 7 its store. */
public final class ActivityProducer extends Lambda implements Function0 {
    public final ComponentActivity activity;
    public final int kind;

    public ActivityProducer(ComponentActivity activity, int kind) {
        super(0);
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 6:
                return this.activity.getDefaultViewModelProviderFactory();
            // Any kind other than 6 gets the store, not only kind 7.
            default:
                return this.activity.getViewModelStore();
        }
    }
}

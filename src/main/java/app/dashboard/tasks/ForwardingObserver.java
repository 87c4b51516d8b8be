/*
 * Adapts a one-argument Kotlin function, supplied as an ApiResultHandler, to the Observer
 * interface by passing every delivered value straight to it. Both kinds behave identically.
 * Equality and hash code depend only on the wrapped function, so separate wrappers around the same
 * handler compare equal.
 */
package app.dashboard.tasks;

import androidx.lifecycle.Observer;

import callbacks.ApiResultHandler;
import kotlin.Function;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionAdapter;
import kotlin.jvm.internal.Intrinsics;

public final class ForwardingObserver implements Observer, FunctionAdapter {
    /**
     * Only selects a switch branch; every branch does the same work.
     */
    public final int kind;
    /**
     * The handler that receives each value and is returned as the function delegate.
     */
    public final Function1 target;

    public ForwardingObserver(int kind, ApiResultHandler resultHandler) {
        this.kind = kind;
        this.target = resultHandler;
    }

    /**
     * Equality rests on target alone, so wrappers of the same target are equal whatever their
     * kind. An Observer that is also a FunctionAdapter but not a ForwardingObserver throws
     * ClassCastException here.
     */
    @Override
    public final boolean equals(Object obj) {
        boolean matches = true;
        switch (this.kind) {
            case 0:
                if (obj instanceof Observer) {
                    if (!(obj instanceof FunctionAdapter)) {
                        matches = false;
                    }
                    if (matches && Intrinsics.areEqual(this.target, ((ForwardingObserver) obj).target)) {
                        return true;
                    }
                }
                return false;
            default:
                if (obj instanceof Observer) {
                    if (!(obj instanceof FunctionAdapter)) {
                        matches = false;
                    }
                    if (matches && Intrinsics.areEqual(this.target, ((ForwardingObserver) obj).target)) {
                        return true;
                    }
                }
                return false;
        }
    }

    /**
     * Consistent with equals because both depend only on target; kind plays no part in it.
     */
    @Override
    public final int hashCode() {
        switch (this.kind) {
            case 0:
                return this.target.hashCode();
            default:
                return this.target.hashCode();
        }
    }

    /**
     * Exposes the wrapped handler as this adapter's underlying function.
     */
    @Override
    public final Function getFunctionDelegate() {
        return this.target;
    }

    /**
     * The value is forwarded without a cast or null check, so the handler decides how to treat a
     * null.
     */
    @Override
    public final void onChanged(Object obj) {
        switch (this.kind) {
            case 0:
                this.target.invoke(obj);
                return;
            default:
                this.target.invoke(obj);
                return;
        }
    }
}

package app.dashboard.tasks;

import com.dordefen.printerutility.ui.dashboard.DashboardActivity;

import e8.Function2;
import o8.CoroutineScope;
import u7.Unit;
import w7.Continuation;
import y7.SuspendLambda;
import e6.ResultKt;
import o8.Dispatchers;

/**
 * Starts BleVersionWriter in its own scope on Dispatchers.b and returns Unit at once. The write
 * itself never runs inside this body.
 */
public final class BleVersionLauncher extends SuspendLambda implements Function2 {
    public final DashboardActivity activity;

     public BleVersionLauncher(DashboardActivity activity, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        }

    @Override
    public final Continuation c(Object obj, Continuation continuation) {
        return new BleVersionLauncher(activity, continuation);
    }

    @Override
    public final Object j(Object obj, Object obj2) {
        BleVersionLauncher launcher = (BleVersionLauncher) c((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.a;
        launcher.p(unit);
        return unit;
    }

    @Override
    public final Object p(Object obj) {
        ResultKt.u(obj);
        DashboardActivity.Companion companion = DashboardActivity.companion;
        DashboardActivity dashboard = this.activity;
        dashboard.getClass();
        // A new scope is built on each call, so repeated launches do not share one.
        CoroutineScope coroutineScope = s5.i_2.a(Dispatchers.b);
        final BleVersionWriter writer = new BleVersionWriter(dashboard, (Continuation) null);
         s5.i_2.y(coroutineScope, writer);   return Unit.a;
   }
}

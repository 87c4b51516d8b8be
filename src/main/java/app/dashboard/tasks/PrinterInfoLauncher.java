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
 * Starts PrinterInfoQuery in a separate scope on Dispatchers.b and returns Unit right away,
 * without waiting for the query to finish.
 */
public final class PrinterInfoLauncher extends SuspendLambda implements Function2 {
    public final DashboardActivity activity;

    public PrinterInfoLauncher( DashboardActivity activity, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
          }

    @Override
    public final Continuation c(Object obj, Continuation continuation) {
        return new PrinterInfoLauncher(activity, continuation);
    }

    @Override
    public final Object j(Object obj, Object obj2) {
        PrinterInfoLauncher launcher = (PrinterInfoLauncher) c((CoroutineScope) obj, (Continuation) obj2);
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
        // A new scope is created on every call rather than reused, so each launch is independent
        // of earlier ones.
        CoroutineScope coroutineScope = s5.i_2.a(Dispatchers.b);
        final PrinterInfoQuery query = new PrinterInfoQuery(dashboard, (Continuation) null);
        s5.i_2.y(coroutineScope, query);
         return Unit.a;
    }
}

/*
 * Defers the printer info query to a background coroutine that is tied only to its own job. The
 * body creates an IO scope, launches a PrinterInfoQuery for the same activity in it and ends, so
 * cancelling the caller does not cancel the query.
 */
package app.dashboard.tasks;

import com.dordefen.printerutility.ui.dashboard.DashboardActivity;

import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.ResultKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

/**
 * Starts PrinterInfoQuery in a separate scope on Dispatchers.IO and returns Unit right away,
 * without waiting for the query to finish.
 */
public final class PrinterInfoLauncher extends SuspendLambda implements Function2<Object, Object, Object> {
    public final DashboardActivity activity;

    public PrinterInfoLauncher( DashboardActivity activity, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
          }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new PrinterInfoLauncher(activity, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // create makes a new instance bound to the same activity, and that instance runs the body
        // with Unit. The value returned by its invokeSuspend is dropped.
        PrinterInfoLauncher launcher = (PrinterInfoLauncher) create((CoroutineScope) scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        launcher.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        DashboardActivity dashboard = this.activity;
        // Fails fast with NullPointerException when activity is null, before a scope is made.
        dashboard.getClass();
        CoroutineScope coroutineScope = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO());
        // The null continuation is fine, because launch builds the running instance through create
        // with its own completion.
        final PrinterInfoQuery query = new PrinterInfoQuery(dashboard, null);
        BuildersKt.launch(coroutineScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, query);
         return Unit.INSTANCE;
    }
}

/*
 * Hands the BLE version query to a background coroutine. When this suspend lambda runs, it builds
 * a fresh scope on the IO dispatcher and launches a BleVersionWriter for the same activity there.
 * That scope has its own job, so cancelling the caller does not cancel the write.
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
 * Starts BleVersionWriter in its own scope on Dispatchers.IO and returns Unit at once. The write
 * itself never runs inside this body.
 */
public final class BleVersionLauncher extends SuspendLambda implements Function2<Object, Object, Object> {
    public final DashboardActivity activity;

     public BleVersionLauncher(DashboardActivity activity, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new BleVersionLauncher(activity, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // The instance made by create runs the body, not this one. Its invokeSuspend never
        // suspends, so Unit is returned in every case.
        BleVersionLauncher launcher = (BleVersionLauncher) create((CoroutineScope) scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        launcher.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        DashboardActivity dashboard = this.activity;
        // Dereferences the activity so that a null one fails here with NullPointerException before
        // any scope is built.
        dashboard.getClass();
        CoroutineScope coroutineScope = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO());
        // Built with a null continuation. Launch calls its create to get the instance that
        // actually runs.
        final BleVersionWriter writer = new BleVersionWriter(dashboard, null);
         BuildersKt.launch(coroutineScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, writer);   return Unit.INSTANCE;
   }
}

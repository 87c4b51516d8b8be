package app.dashboard.tasks;

import com.dordefen.printerutility.ui.dashboard.DashboardActivity;
import com.dordefen.printerutility.util.AppUtils;

import app.receivers.LoadingController;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.ResultKt;

/**
 * Runs when an update or a text print fails. It dismisses the loading controller if there is one
 * and passes a fixed message to AppUtils.showToast. Unlike the success path, it leaves restartRequired and the
 * update file untouched.
 */
public final class UpdateFailureCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final DashboardActivity activity;

     public UpdateFailureCoroutine(DashboardActivity activity, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
              }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new UpdateFailureCoroutine(activity, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        UpdateFailureCoroutine coroutine = (UpdateFailureCoroutine) create((CoroutineScope) scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        DashboardActivity activity = this.activity;
        LoadingController controller = activity.loadingController;
              if (controller != null) controller.hideLoading();
            // The text is a literal rather than a string resource, so it stays in English whatever
            // the device language.
            AppUtils.showToast(activity, "Something went wrong. \nPlease try again.");
        return Unit.INSTANCE;
    }
}

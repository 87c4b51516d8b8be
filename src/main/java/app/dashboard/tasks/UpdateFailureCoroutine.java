package app.dashboard.tasks;

import com.dordefen.printerutility.ui.dashboard.DashboardActivity;

import app.receivers.LoadingController;
import e8.Function2;
import o8.CoroutineScope;
import u7.Unit;
import w7.Continuation;
import y7.SuspendLambda;
import e6.ResultKt;

/**
 * Runs when an update fails. It dismisses the loading controller if there is one and passes a
 * fixed message to d_2.K. Unlike the success path, it leaves restartRequired and the update file
 * untouched.
 */
public final class UpdateFailureCoroutine extends SuspendLambda implements Function2 {
    public final DashboardActivity activity;

     public UpdateFailureCoroutine(DashboardActivity activity, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
              }

    @Override
    public final Continuation c(Object obj, Continuation continuation) {
        return new UpdateFailureCoroutine(activity, continuation);
    }

    @Override
    public final Object j(Object obj, Object obj2) {
        UpdateFailureCoroutine coroutine = (UpdateFailureCoroutine) c((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.a;
        coroutine.p(unit);
        return unit;
    }

    @Override
    public final Object p(Object obj) {
        ResultKt.u(obj);
        DashboardActivity activity = this.activity;
        LoadingController controller = activity.commandSender;
              if (controller != null) controller.dismiss();
            // The text is a literal rather than a string resource, so it stays in English whatever
            // the device language.
            com.bumptech.glide.d_2.K(activity, "Something went wrong. \nPlease try again.");
        return Unit.a;
    }
}

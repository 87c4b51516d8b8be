package app.dashboard.tasks;

import com.dordefen.printerutility.R;
import com.dordefen.printerutility.ui.dashboard.DashboardActivity;

import java.io.File;

import app.core.UpdateType;
import app.receivers.LoadingController;
import e6.Intrinsics;
import e6.ResultKt;
import e8.Function2;
import o8.CoroutineScope;
import u7.Unit;
import w7.Continuation;
import y7.SuspendLambda;

/**
 * Runs after an update finishes. It dismisses the loading controller, reports according to
 * updateType, and then removes the update file.
 */
public final class UpdateSuccessCoroutine extends SuspendLambda implements Function2 {
     public final DashboardActivity activity;
    public final String filePath;

    public UpdateSuccessCoroutine(DashboardActivity activity, String filePath, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.filePath = filePath;
     }

    @Override
    public final Continuation c(Object obj, Continuation continuation) {
        // Creates a fresh instance bound to the same activity and path. j builds one and runs its
        // p at once with Unit.
        return new UpdateSuccessCoroutine(activity, this.filePath, continuation);
    }

    @Override
    public final Object j(Object obj, Object obj2) {
        UpdateSuccessCoroutine coroutine = (UpdateSuccessCoroutine) c((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.a;
        coroutine.p(unit);
        return unit;
    }

    @Override
    public final Object p(Object obj) {
        ResultKt.u(obj);
        DashboardActivity dashboard = this.activity;
        LoadingController controller = dashboard.commandSender;
              if (controller != null) {
            controller.dismiss();
        }
        UpdateType updateType = dashboard.updateType;
        // updateType must be set before this runs. A null value never reaches the ordinal checks,
        // because the branch ends in throw null.
        if (updateType == null) {
            Intrinsics.r("updateType");
            throw null;
        }
        // Ordinals 0 and 1 clear restartRequired and open the result dialog. Ordinal 2 hands its
        // message to d_2.K and leaves restartRequired as it was. Any other ordinal reports
        // nothing.
        int ordinal = updateType.ordinal();
        String message;
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal == 2) {
                    message = dashboard.getString(R.string.bluetooth_success_update_message);
                    Intrinsics.e(message, "getString(...)");
                    com.bumptech.glide.d_2.K(dashboard, message);
                }
                         } else {
                dashboard.restartRequired = false;
                message = dashboard.getString(R.string.font_success_update_message);
                Intrinsics.e(message, "getString(...)");
                dashboard.showUpdateResultDialog(message);
            }
        }         else {
            dashboard.restartRequired = false;
            message = dashboard.getString(R.string.firmware_success_update_message);
            Intrinsics.e(message, "getString(...)");
            dashboard.showUpdateResultDialog(message);
        }
            // the update file is no longer needed
            File file = new File(this.filePath);
                  if (file.exists()) file.delete();
        return Unit.a;
    }
}

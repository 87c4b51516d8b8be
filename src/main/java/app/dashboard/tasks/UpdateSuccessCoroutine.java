/*
 * Finishes a successful update on the dashboard. It hides the loading controller if one exists,
 * reports success in a way chosen by the activity's updateType, and then deletes the file at
 * filePath. How success is reported, and whether restartRequired is cleared, depends only on the
 * update type's ordinal. The file is removed for every type as long as updateType is set. The body
 * never suspends, so invoke runs all of it at once.
 */
package app.dashboard.tasks;

import com.dordefen.printerutility.R;
import com.dordefen.printerutility.ui.dashboard.DashboardActivity;
import com.dordefen.printerutility.util.AppUtils;

import java.io.File;

import app.core.UpdateType;
import app.receivers.LoadingController;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ResultKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;

public final class UpdateSuccessCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
     public final DashboardActivity activity;
    /**
     * Path of the update file. It is deleted at the end of invokeSuspend whether or not anything
     * was reported.
     */
    public final String filePath;

    public UpdateSuccessCoroutine(DashboardActivity activity, String filePath, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.filePath = filePath;
     }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // Creates a fresh instance bound to the same activity and path. invoke builds one and runs
        // its invokeSuspend at once with Unit.
        return new UpdateSuccessCoroutine(activity, this.filePath, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        UpdateSuccessCoroutine coroutine = (UpdateSuccessCoroutine) create((CoroutineScope) scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        DashboardActivity dashboard = this.activity;
        LoadingController controller = dashboard.loadingController;
              // A missing controller is skipped rather than treated as an error.
              if (controller != null) {
            controller.hideLoading();
        }
        UpdateType updateType = dashboard.updateType;
        // An unset updateType throws UninitializedPropertyAccessException here. The loader is
        // already hidden by then, but no message appears and the file at filePath is kept.
        if (updateType == null) {
            Intrinsics.throwUninitializedPropertyAccessException("updateType");
            throw null;
        }
        // Ordinals 0 and 1 clear restartRequired and open the result dialog. Ordinal 2 hands its
        // message to AppUtils.showToast and leaves restartRequired as it was. Any other ordinal reports
        // nothing.
        int ordinal = updateType.ordinal();
        String message;
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal == 2) {
                    message = dashboard.getString(R.string.bluetooth_success_update_message);
                    Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                    AppUtils.showToast(dashboard, message);
                }
                         } else {
                dashboard.restartRequired = false;
                message = dashboard.getString(R.string.font_success_update_message);
                Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                // For example, ordinal 1 reaches this line with the font success string, and the
                // dialog shows it after restartRequired has been cleared.
                dashboard.showUpdateResultDialog(message);
            }
        }         else {
            dashboard.restartRequired = false;
            message = dashboard.getString(R.string.firmware_success_update_message);
            Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
            dashboard.showUpdateResultDialog(message);
        }
            // the update file is no longer needed
            File file = new File(this.filePath);
                  // A missing file is skipped, and the boolean returned by delete is ignored.
                  if (file.exists()) file.delete();
        return Unit.INSTANCE;
    }
}

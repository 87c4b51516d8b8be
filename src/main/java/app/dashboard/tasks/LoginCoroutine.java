/*
 * Runs one login against the shared Session with the stored username and password, after checking
 * the network through the view model's helper, and turns the outcome into a view-model update. A
 * login counts as successful only when the returned user has a non-null username; on success,
 * latest-firmware requests call refreshDashboard instead of posting the user. Having no network,
 * an unsuccessful login or a thrown exception each end in an ERROR ApiResult with a message.
 */
package app.dashboard.tasks;

import app.core.UpdateType;
import app.network.ApiResult;
import app.network.ResultStatus;
import com.dordefen.printerutility.ui.dashboard.DashBoardViewModel;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvalia.android.api.IUser;
import com.jalvalia.android.api.impl.Session;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine step that logs in with the stored credentials and posts the outcome to the view model.
 * create rebuilds it with the same arguments and a new continuation, and invoke runs that copy.
 */
public final class LoginCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final DashBoardViewModel viewModel;
    public final String username;
    public final String password;
    /**
     * Chooses both the LiveData that receives the result and whether a successful login triggers
     * refreshDashboard.
     */
    public final UpdateType updateType;

    public LoginCoroutine(DashBoardViewModel dashBoardViewModel, String username,
                              String password, UpdateType updateType, Continuation continuation) {
        // Arity 2 matches the two arguments of Function2.invoke.
        super(2, continuation);
        this.viewModel = dashBoardViewModel;
        this.username = username;
        this.password = password;
        this.updateType = updateType;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new LoginCoroutine(viewModel, username, password, updateType, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // create builds a fresh instance bound to the given completion, so each invocation runs
        // with its own continuation; the scope is cast but not otherwise read.
        return ((LoginCoroutine) create((CoroutineScope) scope,
                (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Unit unit = Unit.INSTANCE;
        // Rethrows if the resumed result carries a failure, before any login is attempted.
        ResultKt.throwOnFailure(result);
        // Latest-firmware requests report through loadingState, all others through mutableState
        try {
            if (viewModel.networkHelper.isNetworkAvailable()) {
                IUser user = Session.getInstance().login(username, password);
                // A null user would throw NullPointerException here, and the catch below turns
                // that into the same error post.
                if (user.getUsername() != null) {
                    // This path posts nothing itself; the outcome comes from whatever
                    // refreshDashboard does.
                    if (updateType == UpdateType.LATESTFIRMWARE)
                        viewModel.refreshDashboard();
                    else
                        viewModel.mutableState.postValue(new ApiResult(ResultStatus.SUCCESS, user, null));
                } else if (updateType == UpdateType.LATESTFIRMWARE) {
                    viewModel.loadingState.postValue(new ApiResult(ResultStatus.ERROR, null, "Something went wrong. \nPlease try again."));
                    return unit;
                } else
                    viewModel.mutableState.postValue(new ApiResult(ResultStatus.ERROR, null, "Something went wrong. \nPlease try again."));
            } else if (updateType == UpdateType.LATESTFIRMWARE) {
                viewModel.loadingState.postValue(new ApiResult(ResultStatus.ERROR, null, "Something went wrong. \nPlease try again."));
            } else
                viewModel.mutableState.postValue(new ApiResult(ResultStatus.ERROR, null, "Could not connect to server, Please try again after sometime."));
        } catch (Exception e) {
            // The exception is reported, and the same error as a failed login is posted.
            FirebaseCrashlytics.getInstance().recordException(e);
            if (updateType == UpdateType.LATESTFIRMWARE)
                viewModel.loadingState.postValue(new ApiResult(ResultStatus.ERROR, null, "Something went wrong. \nPlease try again."));
            else
                viewModel.mutableState.postValue(new ApiResult(ResultStatus.ERROR, null, "Something went wrong. \nPlease try again."));
        }
        // Returns Unit on every path and never suspends, so the coroutine finishes in this single
        // call.
        return unit;
    }
}

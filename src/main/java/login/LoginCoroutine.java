/*
 * Logs a user in and reports the outcome through the view model's live login state. It checks the
 * network helper first, then calls the session's login, and each path through the try block ends
 * by posting an ApiResult: success with the user, or an error status with a message. Exceptions
 * from the check or the login are recorded to Crashlytics before the error is posted, so they do
 * not propagate out of the body.
 */
package login;

import androidx.lifecycle.MutableLiveData;

import com.dordefen.printerutility.ui.login.LoginViewModel;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvalia.android.api.IUser;
import com.jalvalia.android.api.impl.Session;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import java.net.SocketTimeoutException;

import app.network.ApiResult;
import app.network.ResultStatus;

import kotlinx.coroutines.CoroutineScope;

/** Login body: checks connectivity, logs in and posts the result to the view model's state. */
public final class LoginCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String username;
    public final String password;
    public final LoginViewModel viewModel;

    public LoginCoroutine(LoginViewModel viewModel, String username, String password, Continuation continuation) {
        // 2 is the lambda's parameter count, matching invoke's scope and completion.
        super(2, continuation);
        this.viewModel = viewModel;
        this.username = username;
        this.password = password;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // The captured view model and credentials go into a fresh instance bound to the new
        // continuation; the value argument is not kept.
        return new LoginCoroutine(this.viewModel, this.username, this.password, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // A fresh instance runs the body once. The body never suspends, so it finishes before Unit
        // is returned.
        LoginCoroutine loginCoroutine = (LoginCoroutine) create((CoroutineScope) scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        loginCoroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows if the coroutine was resumed with a failure; on a normal start the result is
        // Unit and this passes.
        ResultKt.throwOnFailure(result);
        LoginViewModel viewModel = this.viewModel;
        ResultStatus errorStatus = ResultStatus.ERROR;
        // Results are posted with postValue, which hands them to the main thread, so this body may
        // run on a background thread.
        MutableLiveData loginState = viewModel.loginState;
        try {
            // Lets the catch below handle a time-out of the login call.
            if (false) {
                throw (SocketTimeoutException) null;
            }
            if (viewModel.networkHelper.isNetworkAvailable()) {
                IUser user = Session.getInstance().login(this.username, this.password);
                // A returned user with a null username counts as a failed login. A null user makes
                // this call throw, and the generic catch then posts the same failure message.
                if (user.getUsername() != null) {
                    loginState.postValue(new ApiResult(ResultStatus.SUCCESS, user, null));
                } else {
                    loginState.postValue(new ApiResult(errorStatus, null, "Login failed!!!"));
                }
            } else {
                loginState.postValue(new ApiResult(errorStatus, null, "Please check your internet connectivity and try again."));
            }
        } catch (SocketTimeoutException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            loginState.postValue(new ApiResult(errorStatus, null, "Could not connect to server, Please try again after sometime."));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            loginState.postValue(new ApiResult(errorStatus, null, "Login failed!!!"));
        }
        return Unit.INSTANCE;
    }
}

package login;

import androidx.lifecycle.c0_2;

import com.dordefen.printerutility.app.BaseApplication;
import com.dordefen.printerutility.ui.login.LoginViewModel;
import com.jalvalia.android.api.IUser;
import com.rt.printerlibrary.printer.RTPrinter;

import e6.g_2;

import e8.p_2;

import java.net.SocketTimeoutException;

import app.network.ApiResult;
import app.network.ResultStatus;

import o8.y_2;

import state.AppState;

import w7.e_2;

import y7.h_2;

/** Login body: checks connectivity, logs in and posts the result to the view model's state. */
public final class LoginCoroutine extends h_2 implements p_2 {
    public final String username;
    public final String password;
    public final LoginViewModel viewModel;

    public LoginCoroutine(LoginViewModel loginViewModel, String str, String str2, e_2 continuation) {
        super(2, continuation);
        this.viewModel = loginViewModel;
        this.username = str;
        this.password = str2;
    }

    @Override
    public final e_2 c(Object obj, e_2 continuation) {
        return new LoginCoroutine(this.viewModel, this.username, this.password, continuation);
    }

    @Override
    public final Object j(Object obj, Object obj2) {
        // Each run works on a fresh copy bound to the given continuation.
        LoginCoroutine loginCoroutine = (LoginCoroutine) c((y_2) obj, (e_2) obj2);
        u7.h_2 unit = u7.h_2.a;
        loginCoroutine.p(unit);
        return unit;
    }

    @Override
    public final Object p(Object obj) {
        g_2.u(obj);
        LoginViewModel viewModel = this.viewModel;
        ResultStatus resultStatus = ResultStatus.ERROR;
        c0_2 loginState = viewModel.loginState;
        // Every path, including failures, posts exactly one result to loginState, so observers
        // always get an answer.
        try {
            // With no network the login call is never made.
            if (viewModel.networkHelper.isNetworkAvailable()) {
                IUser user = AppState.getApi().login(this.username, this.password);
                // A returned user with no username counts as a failed login.
                if (user.getUsername() != null) {
                    loginState.f(new ApiResult(ResultStatus.SUCCESS, user, null));
                } else {
                    loginState.f(new ApiResult(resultStatus, null, "Login failed!!!"));
                }
            } else {
                loginState.f(new ApiResult(resultStatus, null, "Please check your internet connectivity and try again."));
            }
        } catch (SocketTimeoutException e) {
            RTPrinter printer = BaseApplication.printer;
            AppState.getErrorLogger().logException(e);
            loginState.f(new ApiResult(resultStatus, null, "Could not connect to server, Please try again after sometime."));
        } catch (Exception e2) {
            RTPrinter printer = BaseApplication.printer;
            AppState.getErrorLogger().logException(e2);
            loginState.f(new ApiResult(resultStatus, null, "Login failed!!!"));
        }
        return u7.h_2.a;
    }
}

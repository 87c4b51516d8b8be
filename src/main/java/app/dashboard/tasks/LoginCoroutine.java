package app.dashboard.tasks;

import app.core.UpdateType;
import app.network.ApiResult;
import app.network.ResultStatus;
import app.services.AppState;
import com.dordefen.printerutility.app.BaseApplication;
import com.dordefen.printerutility.ui.dashboard.DashBoardViewModel;
import com.jalvalia.android.api.IUser;
import com.rt.printerlibrary.printer.RTPrinter;

/**
 * Coroutine step that logs in with the stored credentials and posts the outcome to the view model.
 * c rebuilds it with the same arguments and a new continuation, and j runs that copy.
 */
public final class LoginCoroutine extends y7.h_2 implements e8.p_2 {
    public final DashBoardViewModel viewModel;
    public final String username;
    public final String password;
    public final UpdateType firmwareType;

    public LoginCoroutine(DashBoardViewModel dashBoardViewModel, String username,
                              String password, UpdateType updateType, w7.e_2 continuation) {
        this.viewModel = dashBoardViewModel;
        this.username = username;
        this.password = password;
        this.firmwareType = updateType;
        super(2, continuation);
    }

    @Override
    public final w7.e_2 c(Object obj, w7.e_2 continuation) {
        return new LoginCoroutine(viewModel, username, password, firmwareType, continuation);
    }

    @Override
    public final Object j(Object obj, Object obj2) {
        return ((LoginCoroutine) c((o8.y_2) obj,
                (w7.e_2) obj2)).p(u7.h_2.a);
    }

    @Override
    public final Object p(Object obj) {
        u7.h_2 emptyValue = u7.h_2.a;
        e6.g_2.u(obj);
        // Latest-firmware requests report through loadingState, all others through mutableState
        try {
            if (viewModel.networkHelper.isNetworkAvailable()) {
                RTPrinter printer = BaseApplication.printer;
                IUser login = AppState.getApiClient().login(username, password);
                // A user with a null username counts as a failed login, not as an exception.
                if (login.getUsername() != null) {
                    // On a latest-firmware success the dashboard is refreshed and the user object
                    // is not posted.
                    if (firmwareType == UpdateType.LATESTFIRMWARE)
                        viewModel.refreshDashboard();
                    else
                        viewModel.mutableState.f(new ApiResult(ResultStatus.SUCCESS, login, null));
                } else if (firmwareType == UpdateType.LATESTFIRMWARE) {
                    viewModel.loadingState.f(new ApiResult(ResultStatus.ERROR, null, "Something went wrong. \nPlease try again."));
                    return emptyValue;
                } else
                    viewModel.mutableState.f(new ApiResult(ResultStatus.ERROR, null, "Something went wrong. \nPlease try again."));
            } else if (firmwareType == UpdateType.LATESTFIRMWARE) {
                // Offline latest-firmware requests get the generic message, not the connection
                // message used for other types.
                viewModel.loadingState.f(new ApiResult(ResultStatus.ERROR, null, "Something went wrong. \nPlease try again."));
            } else
                viewModel.mutableState.f(new ApiResult(ResultStatus.ERROR, null, "Could not connect to server, Please try again after sometime."));
        } catch (Exception e) {
            RTPrinter printer = BaseApplication.printer;
            // The exception is reported and swallowed, so no state is posted and observers keep
            // their previous value.
            AppState.getCrashReporter().a(e);
        }
        return emptyValue;
    }
}

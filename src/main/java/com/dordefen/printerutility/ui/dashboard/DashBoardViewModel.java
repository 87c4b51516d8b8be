package com.dordefen.printerutility.ui.dashboard;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.dordefen.printerutility.util.CredentialCipher;
import com.dordefen.printerutility.data.FirmwareRepository;

import app.core.PrefsStore;
import app.core.UpdateType;

import kotlin.jvm.internal.Intrinsics;

import app.network.ApiResult;
import app.network.NetworkChecker;
import app.network.ResultStatus;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import app.dashboard.tasks.FetchFirmwareTask;
import app.dashboard.tasks.FetchFirmwareFontsTask;
import app.dashboard.tasks.LoginCoroutine;

/**
 * Holds the dashboard, refresh and login state; the refresh and login work runs in
 * FetchFirmwareTask, FetchFirmwareFontsTask and LoginCoroutine, which receive this view model.
 */
public final class DashBoardViewModel extends ViewModel {

    public final FirmwareRepository firmwareRepository;

    public final NetworkChecker networkHelper;

    public final PrefsStore sharedPref;

    public final Context context;

    public final MutableLiveData<ApiResult> dashboardState;

    // The latest firmware list (FetchFirmwareTask).
    public final MutableLiveData<ApiResult> loadingState;

    // The update check's offered files (FetchFirmwareFontsTask).
    public final MutableLiveData<ApiResult> resultLiveData;

    public final MutableLiveData<ApiResult> mutableState;

    // Same instance as mutableState, exposed for observers.
    public final MutableLiveData<ApiResult> state;

    /**
     * Only firmwareRepository is not null-checked, so it may be null; the other three arguments throw if null.
     */
    public DashBoardViewModel(FirmwareRepository firmwareRepository, NetworkChecker networkHelper, PrefsStore sharedPref, Context context) {
        Intrinsics.checkNotNullParameter(networkHelper, "networkHelper");
        Intrinsics.checkNotNullParameter(sharedPref, "sharedPref");
        Intrinsics.checkNotNullParameter(context, "context");
        this.firmwareRepository = firmwareRepository;
        this.networkHelper = networkHelper;
        this.sharedPref = sharedPref;
        this.context = context;
        this.dashboardState = new MutableLiveData<>();
        this.loadingState = new MutableLiveData<>();
        this.resultLiveData = new MutableLiveData<>();
        this.mutableState = new MutableLiveData<>();
        this.state = this.mutableState;
    }


    public final void refreshDashboard() {
        // LOADING is posted before the task is launched, so observers see it before any result.
        this.loadingState.postValue(new ApiResult(ResultStatus.LOADING, null, null));
        // Index 0 of getCredentials is the user name; the password is not passed.
        final String userName = getCredentials()[0];
        BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                (scope, continuation) -> new FetchFirmwareTask(this, userName).run(continuation));
    }


    /**
     * Returns the stored user name and password, decrypted with the app's secret key.
     */
    public final String[] getCredentials() {
        String userName = null;
        String storedName = this.sharedPref.prefs.getString("username", "");
        if (storedName != null) {
            String key = DashboardActivity.Companion.secretKey();
            userName = CredentialCipher.decrypt(storedName, key);
        }
        String userPass = this.sharedPref.prefs.getString("password", "");
        // A null value stays null in the result, so callers must handle null entries.
        if (userPass != null) {
            String key = DashboardActivity.Companion.secretKey();
            userPass = CredentialCipher.decrypt(userPass, key);
        }
        return new String[]{userName, userPass};
    }

    public final void loginUser(String userName, String password, UpdateType updateType) {
        BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                new LoginCoroutine(this, userName, password, updateType, null));
    }

    /**
     * Asks the server which firmware or font files it offers for the connected printer; the answer
     * reaches resultLiveData.
     */
    public final void fetchFirmwareFonts(String firmwareVersion, String font, String bleVersion, String myKey,
                                          String chipset, String printerModel, String userName) {
        BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                (scope, continuation) -> new FetchFirmwareFontsTask(this, firmwareVersion, font, bleVersion, myKey, chipset,
                        printerModel, userName).run(continuation));
    }

}

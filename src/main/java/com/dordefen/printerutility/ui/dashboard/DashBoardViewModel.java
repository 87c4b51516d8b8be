package com.dordefen.printerutility.ui.dashboard;

import android.content.Context;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.c0_2;

import com.bumptech.glide.c_2;
import com.google.android.gms.internal.measurement.b5_2;

import app.core.PrefsStore;
import app.core.UpdateType;

import kotlin.jvm.internal.Intrinsics;

import app.network.ApiResult;
import app.network.NetworkChecker;
import app.network.ResultStatus;

import o8.i0_2;

import s5.i_2;

import tasks.DashboardLoginCoroutine;
import app.dashboard.tasks.FetchFirmwareTask;

/**
 * Holds the dashboard, refresh and login state; the refresh and login work runs in
 * FetchFirmwareTask and DashboardLoginCoroutine, which receive this view model.
 */
public final class DashBoardViewModel extends ViewModel {

    public final b5_2 scoper;

    public final NetworkChecker networkHelper;

    public final PrefsStore sharedPref;

    public final Context context;

    public final c0_2 dashboardState;

    public final c0_2 refreshState;

    public final c0_2 mutableLoginState;

    // Same instance as mutableLoginState, exposed for observers.
    public final c0_2 loginState;

    /**
     * Only scoper is not null-checked, so it may be null; the other three arguments throw if null.
     */
    public DashBoardViewModel(b5_2 scoper, NetworkChecker networkHelper, PrefsStore sharedPref, Context context) {
        Intrinsics.checkNotNullParameter(networkHelper, "networkHelper");
        Intrinsics.checkNotNullParameter(sharedPref, "sharedPref");
        Intrinsics.checkNotNullParameter(context, "context");
        this.scoper = scoper;
        this.networkHelper = networkHelper;
        this.sharedPref = sharedPref;
        this.context = context;
        this.dashboardState = new c0_2();
        this.refreshState = new c0_2();
        new c0_2();
        this.mutableLoginState = new c0_2();
        this.loginState = this.mutableLoginState;
    }


    public final void refreshDashboard() {
        // LOADING is posted before the task is launched, so observers see it before any result.
        this.refreshState.f(new ApiResult(ResultStatus.LOADING, null, null));
        // Index 0 of getCredentials is the user name, which is passed as dbPath; the password is
        // not passed.
        final String dbPath = getCredentials()[0];
        i_2.y(i_2.a(i0_2.b), new FetchFirmwareTask(this, dbPath, null));
    }


    /**
     * Returns the stored user name and password, decrypted with the app's secret key.
     */
    public final String[] getCredentials() {
        String userName = null;
        String storedName = this.sharedPref.prefs.getString("username", "");
        if (storedName != null) {
            String key = DashboardActivity.companion.secretKey();
            userName = c_2.n(storedName, key);
        }
        String userPass = this.sharedPref.prefs.getString("password", "");
        // A null value stays null in the result, so callers must handle null entries.
        if (userPass != null) {
            String key2 = DashboardActivity.companion.secretKey();
            userPass = c_2.n(userPass, key2);
        }
        return new String[]{userName, userPass};
    }

    public final void loginUser(String userName, String password, UpdateType updateType) {
        i_2.y(i_2.a(i0_2.b), new DashboardLoginCoroutine(this, userName, password, updateType, null));
    }

}

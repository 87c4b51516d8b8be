/*
 * Holds the login screen's state: loginState carries ApiResult values that LoginActivity posts and
 * observes, and networkHelper must be non-null, as the constructor checks.
 */
package com.dordefen.printerutility.ui.login;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import kotlin.jvm.internal.Intrinsics;

import app.network.NetworkChecker;

public final class LoginViewModel extends ViewModel {

    public final NetworkChecker networkHelper;

    public final MutableLiveData loginState;

    public LoginViewModel(NetworkChecker networkHelper) {
        Intrinsics.checkNotNullParameter(networkHelper, "networkHelper");
        this.networkHelper = networkHelper;
        this.loginState = new MutableLiveData();
    }

}

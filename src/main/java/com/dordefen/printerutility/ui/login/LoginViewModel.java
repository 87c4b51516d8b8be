package com.dordefen.printerutility.ui.login;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.c0_2;

import kotlin.jvm.internal.Intrinsics;

import app.network.NetworkChecker;

/**
 * Its loginState receives LOADING and ERROR from LoginActivity, and LoginCoroutine is given this
 * view model.
 */
public final class LoginViewModel extends ViewModel {

    public final NetworkChecker networkHelper;

    public final c0_2 loginState;

    public LoginViewModel(NetworkChecker networkHelper) {
        Intrinsics.checkNotNullParameter(networkHelper, "networkHelper");
        this.networkHelper = networkHelper;
        this.loginState = new c0_2();
    }

}

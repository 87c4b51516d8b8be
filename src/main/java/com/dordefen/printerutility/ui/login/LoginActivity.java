/*
 * Runs the login screen. onCreate inflates the layout, checks that every required view exists,
 * builds the binding, creates the preference store, fills the form with stored credentials
 * decrypted with the splash screen's secret key, shows the app version, wires the login button and
 * picks the permission list. onLoginClicked validates the form and either posts an error or posts
 * LOADING and launches LoginCoroutine on the IO dispatcher with the LoginViewModel. Results reach
 * the screen through the view model's loginState, which onCreate observes. binding and sharedPref
 * are set only in onCreate, so the methods that read them throw if called before it.
 */
package com.dordefen.printerutility.ui.login;

import activity.ActivityProducer;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.ViewModelLazy;
import androidx.viewbinding.ViewBindings;

import callbacks.ResultCallback;
import callbacks.ApiResultHandler;

import com.dordefen.printerutility.util.CredentialCipher;
import com.dordefen.printerutility.util.AppUtils;
import com.dordefen.printerutility.R;
import com.dordefen.printerutility.ui.splash.SplashActivity;

import app.core.PrefsStore;

import databinding.ActivityLoginBinding;

import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.text.StringsKt;

import login.ClickDispatcher;
import login.LoginCoroutine;

import app.network.ApiResult;
import app.network.ResultStatus;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import app.receivers.LoadingController;

import result.ResultContract;

import app.dashboard.tasks.ForwardingObserver;
import app.dashboard.tasks.InjectableActivity;

import java.util.Arrays;
import java.util.List;

public final class LoginActivity extends InjectableActivity {

    public static final int INITIAL_STATE;

    /**
     * Assigned once in onCreate, after all required views are found; every read checks for null
     * and throws UninitializedPropertyAccessException naming "binding", so onLoginClicked depends
     * on onCreate having finished.
     */
    public ActivityLoginBinding binding;

    /**
     * Created in onCreate; getSharedPref throws if it is read before that.
     */
    public PrefsStore sharedPref;

    /**
     * Filled from AppUtils.getVersionName in onCreate; it stays null if that lookup throws
     * NameNotFoundException, and the version branches then throw on it.
     */
    public String verName;

    /**
     * Lazily resolved: the LoginViewModel is created or fetched on the first getValue(), using the
     * second ActivityProducer as the store source and factoryProducer for the factory.
     */
    public final ViewModelLazy viewModel;

    public final LoadingController loadingController;

    public boolean firstLoad;

    /**
     * Used in this class only to supply secretKey() when decrypting the stored username and
     * password.
     */
    public final SplashActivity splashActivity;

    /**
     * Matched against the request code in onRequestPermissionsResult; other codes are ignored
     * there.
     */
    public final int permissionRequestCode;

    /**
     * Assigned at the end of onCreate; its contents depend on the device's API level.
     */
    public List permissions;

    public LoginActivity() {
        super(1);
        ActivityProducer factoryProducer = new ActivityProducer(this, 6);
        this.viewModel = new ViewModelLazy(Reflection.getOrCreateKotlinClass(LoginViewModel.class), new ActivityProducer(this, 7), factoryProducer);
        this.loadingController = new LoadingController(14, 0);
        this.firstLoad = true;
        this.splashActivity = new SplashActivity();
        this.permissionRequestCode = 123;
        // Registered in the constructor, which runs before the activity is created, because the
        // Activity Result API requires registration before the lifecycle reaches STARTED.
        registerForActivityResult(new ResultContract(), new ResultCallback(this, 2));
    }

    /**
     * Validates the entered credentials and starts the login, or posts the validation error.
     */
    public final void onLoginClicked() {
        String errorMessage;
        // The first call creates the view model; later calls return the same instance.
        LoginViewModel loginViewModel = (LoginViewModel) this.viewModel.getValue();
        String username;
        String password;

        ActivityLoginBinding emailBinding = this.binding;
        if (emailBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        // String.valueOf turns a null Editable into the text "null", so the checks below always
        // get a non-null string.
        username = String.valueOf(emailBinding.editTextEmail.getText());
        ActivityLoginBinding passwordBinding = this.binding;
        if (passwordBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        password = String.valueOf(passwordBinding.editTextPwd.getText());

        // An empty or whitespace-only username fails first; for example "   " trims to "" and
        // yields "Please enter Username".
        if (StringsKt.trim(username).toString().length() == 0) {
            errorMessage = "Please enter Username";
        } else if (StringsKt.contains(username, "@", false) || StringsKt.contains(username, ".", false)) {
            // The password is checked only after the username passes, so when both are blank only
            // the username error is shown.
            if (StringsKt.trim(password).toString().length() == 0) {
                errorMessage = "Please enter password";
            } else {
                // LOADING is posted before the coroutine starts, so the observer sees the loading
                // state first; the untrimmed username and password are what get sent.
                loginViewModel.loginState.postValue(new ApiResult(ResultStatus.LOADING, null, null));
                // Launched in a new scope on the IO dispatcher that nothing in this class keeps or
                // cancels; LoginCoroutine receives the view model together with the raw field
                // values.
                BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new LoginCoroutine(loginViewModel, username, password, null));
                return;
            }
        } else {
            errorMessage = "Invalid Username";
        }

        // Every failed check ends here: an ERROR result carrying the message in its third
        // argument, and no coroutine is launched.
        loginViewModel.loginState.postValue(new ApiResult(ResultStatus.ERROR, null, errorMessage));
    }

    public final PrefsStore getSharedPref() {
        PrefsStore prefsStore = this.sharedPref;
        if (prefsStore != null) {
            return prefsStore;
        }
        Intrinsics.throwUninitializedPropertyAccessException("sharedPref");
        throw null;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated with no parent and without attaching; the root is cast to ConstraintLayout once
        // all checks pass.
        View rootView = getLayoutInflater().inflate(R.layout.activity_login, null, false);
        // missingId always holds the ID of the view being looked up, so when a lookup fails the
        // exception below names exactly that view.
        int missingId = R.id.appCompatImageView2;
        // Views are checked in a fixed order; appVersion, button, editTextEmail and editTextPwd
        // are kept for the binding, and the rest are only checked for presence.
        if (ViewBindings.findChildViewById(rootView, R.id.appCompatImageView2) != null) {
            missingId = R.id.app_version;
            AppCompatTextView appVersion = ViewBindings.findChildViewById(rootView, R.id.app_version);
            if (appVersion != null) {
                missingId = R.id.button;
                AppCompatButton button = ViewBindings.findChildViewById(rootView, R.id.button);
                if (button != null) {
                    missingId = R.id.edit_text_email;
                    AppCompatEditText editTextEmail = ViewBindings.findChildViewById(rootView, R.id.edit_text_email);
                    if (editTextEmail != null) {
                        missingId = R.id.edit_text_pwd;
                        AppCompatEditText editTextPwd = ViewBindings.findChildViewById(rootView, R.id.edit_text_pwd);
                        if (editTextPwd != null) {
                            missingId = R.id.guideline3;
                            if (ViewBindings.findChildViewById(rootView, R.id.guideline3) != null) {
                                missingId = R.id.hello;
                                if (ViewBindings.findChildViewById(rootView, R.id.hello) != null) {
                                    missingId = R.id.imageView;
                                    if (ViewBindings.findChildViewById(rootView, R.id.imageView) != null) {
                                        missingId = R.id.linearLayout;
                                        if (ViewBindings.findChildViewById(rootView, R.id.linearLayout) != null) {
                                            missingId = R.id.printer_image;
                                            if (ViewBindings.findChildViewById(rootView, R.id.printer_image) != null) {
                                                ConstraintLayout constraintLayout = (ConstraintLayout) rootView;
                                                this.binding = new ActivityLoginBinding(constraintLayout, appVersion, button, editTextEmail, editTextPwd);
                                                Intrinsics.checkNotNullExpressionValue(constraintLayout, "getRoot(...)");
                                                // The store must exist before any getSharedPref call
                                                // below, or those calls would throw.
                                                this.sharedPref = new PrefsStore(this);
                                                setContentView(constraintLayout);
                                                // The default "" means that with no saved username
                                                // the form is left empty and nothing is decrypted.
                                                String storedUsername = getSharedPref().prefs.getString("username", "");
                                                if (storedUsername != null && storedUsername.length() != 0) {
                                                    // Prefill the form with the stored, encrypted credentials.
                                                    String username = getSharedPref().prefs.getString("username", "");
                                                    SplashActivity splash = this.splashActivity;
                                                    if (username != null) {
                                                        // Both values are decrypted with the same key taken
                                                        // from splashActivity.
                                                        username = CredentialCipher.decrypt(username, splash.secretKey());
                                                    }
                                                    String password = getSharedPref().prefs.getString("password", "");
                                                    if (password != null) {
                                                        password = CredentialCipher.decrypt(password, splash.secretKey());
                                                    }
                                                    ActivityLoginBinding emailBinding = this.binding;
                                                    if (emailBinding == null) {
                                                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                                                        throw null;
                                                    }
                                                    emailBinding.editTextEmail.setText(username);
                                                    ActivityLoginBinding passwordBinding = this.binding;
                                                    if (passwordBinding == null) {
                                                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                                                        throw null;
                                                    }
                                                    passwordBinding.editTextPwd.setText(password);
                                                }

                                                ((LoginViewModel) this.viewModel.getValue()).loginState.observe(this, new ForwardingObserver(1, new ApiResultHandler(this, 4)));


                                                try {
                                                    // Lets the catch below handle the checked exception of the version lookup.
                                                    if (false) {
                                                        throw (PackageManager.NameNotFoundException) null;
                                                    }
                                                    // A NameNotFoundException here skips every
                                                    // version-text branch and leaves verName null.
                                                    this.verName = AppUtils.getVersionName(this);

                                                    // The BASE_URL string resource is compared with two
                                                    // fixed base URLs, one giving a " Development"
                                                    // suffix and one a " pre_production" suffix; any
                                                    // other value gets no suffix. For example, verName
                                                    // "1.4" on the first URL shows "App Version 1.4
                                                    // Development".
                                                    if (Intrinsics.areEqual(getResources().getString(R.string.BASE_URL), "https://dev.printer.example/")) {
                                                        ActivityLoginBinding versionBinding = this.binding;
                                                        if (versionBinding == null) {
                                                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                                                            throw null;
                                                        }
                                                        AppCompatTextView versionView = versionBinding.appVersion;
                                                        String versionName = this.verName;
                                                        if (versionName == null) {
                                                            Intrinsics.throwUninitializedPropertyAccessException("verName");
                                                            throw null;
                                                        }
                                                        // Arrays.copyOf only wraps the single argument in a
                                                        // new varargs array; String.format uses the default
                                                        // locale.
                                                        String versionText = String.format("App Version %s Development", Arrays.copyOf(new Object[]{versionName}, 1));
                                                        Intrinsics.checkNotNullExpressionValue(versionText, "format(...)");
                                                        versionView.setText(versionText);
                                                    } else if (Intrinsics.areEqual(getResources().getString(R.string.BASE_URL), "https://preprod.printer.example/")) {
                                                        ActivityLoginBinding versionBinding = this.binding;
                                                        if (versionBinding == null) {
                                                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                                                            throw null;
                                                        }
                                                        AppCompatTextView versionView = versionBinding.appVersion;
                                                        String versionName = this.verName;
                                                        if (versionName == null) {
                                                            Intrinsics.throwUninitializedPropertyAccessException("verName");
                                                            throw null;
                                                        }
                                                        String versionText = String.format("App Version %s pre_production", Arrays.copyOf(new Object[]{versionName}, 1));
                                                        Intrinsics.checkNotNullExpressionValue(versionText, "format(...)");
                                                        versionView.setText(versionText);
                                                    } else {
                                                        ActivityLoginBinding versionBinding = this.binding;
                                                        if (versionBinding == null) {
                                                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                                                            throw null;
                                                        }
                                                        AppCompatTextView versionView = versionBinding.appVersion;
                                                        String versionName = this.verName;
                                                        if (versionName == null) {
                                                            Intrinsics.throwUninitializedPropertyAccessException("verName");
                                                            throw null;
                                                        }
                                                        String versionText = String.format("App Version %s", Arrays.copyOf(new Object[]{versionName}, 1));
                                                        Intrinsics.checkNotNullExpressionValue(versionText, "format(...)");
                                                        versionView.setText(versionText);
                                                    }
                                                } catch (PackageManager.NameNotFoundException e) {
                                                    // On failure the stack trace is printed and the
                                                    // version view keeps its layout text; setup then
                                                    // goes on to the button and permissions.
                                                    e.printStackTrace();
                                                }

                                                ActivityLoginBinding buttonBinding = this.binding;
                                                if (buttonBinding == null) {
                                                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                                                    throw null;
                                                }
                                                // ClickDispatcher holds this activity and handles
                                                // clicks on the login button.
                                                buttonBinding.button.setOnClickListener(new ClickDispatcher(this, 0));
                                                // On API 32 (S_V2) and above the list has three
                                                // permissions, with no WRITE_EXTERNAL_STORAGE; below
                                                // that it has all four.
                                                this.permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2 ? CollectionsKt.listOf(new String[]{"android.permission.READ_PHONE_STATE", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}) : CollectionsKt.listOf(new String[]{"android.permission.READ_PHONE_STATE", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE"});
                                                // Returning here is the only way to skip the
                                                // missing-view exception at the end.
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a required view is missing; getResourceName gives package:type/name,
        // e.g. "com.dordefen.printerutility:id/button".
        String resourceName = rootView.getResources().getResourceName(missingId);
        // getResourceName throws Resources.NotFoundException if the ID cannot be resolved, so that
        // exception can surface instead of this one.
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    /**
     * The permission list is requested with code 123 (ClickDispatcher); its answer goes to the
     * registered result callback.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any other request code is only passed on to super.
        if (requestCode == this.permissionRequestCode) {
            // The arrays go into the Intent under the same extra keys that
            // RequestMultiplePermissions reads, so parseResult can turn them into its result.
            Intent answer = new Intent().putExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS, permissions)
                    .putExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS, grantResults);
            // RESULT_OK is passed so that the contract parses the extras; a new ResultCallback
            // bound to this activity handles the parsed result.
            new ResultCallback(this, 2).onActivityResult(new ResultContract().parseResult(RESULT_OK, answer));
        }
    }

    static {
        INITIAL_STATE = 0;
    }

}

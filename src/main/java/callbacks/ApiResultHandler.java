/*
 * Observer callback for LiveData results, in the form of a Kotlin one-argument function. Kind 2
 * hands the status to DashboardActivity. Any other kind treats target as a LoginActivity and
 * drives its loader and toast; on success it also saves the login and moves to the dashboard.
 * target is cast on every call, so its type must match the kind.
 */
package callbacks;

import android.content.Intent;
import android.content.SharedPreferences;

import com.dordefen.printerutility.ui.dashboard.DashboardActivity;
import com.dordefen.printerutility.ui.login.LoginActivity;
import com.dordefen.printerutility.util.AppUtils;
import com.dordefen.printerutility.util.CredentialCipher;
import com.jalvalia.android.api.IUser;

import actions.ConnectAction;
import app.network.ApiResult;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Receives a screen's results. Kind 2: the dashboard's latest-firmware state; kind 4: the login
 * state of LoginActivity.
 */
public final class ApiResultHandler implements Function1<Object, Unit> {
    public final Object target;
    public final int kind;

    public ApiResultHandler(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final Unit invoke(Object value) {
        // Every value must be an ApiResult, or the cast throws.
        ApiResult result = (ApiResult) value;
        switch (this.kind) {
            case 2:
                DashboardActivity.updateFirmwareState((DashboardActivity) this.target, result.status);
                break;
            default:
                LoginActivity activity = (LoginActivity) this.target;
                switch (result.status) {
                    case LOADING:
                        activity.loadingController.showLoading(activity, ConnectAction.NORMAL);
                        break;
                    case ERROR:
                        activity.loadingController.hideLoading();
                        AppUtils.showToast(activity, result.message);
                        break;
                    // SUCCESS is the only status left for this branch.
                    default:
                        activity.loadingController.hideLoading();
                        // What the dashboard and the next start read: the credentials encrypted with
                        // the app's key, the user's names and the logged-in user.
                        IUser user = (IUser) result.data;
                        // The one key from the splash activity encrypts both user name and
                        // password. loggedinuser keeps the e-mail unencrypted, under the key
                        // AppUtils.getLoggedInEmail reads.
                        String key = activity.splashActivity.secretKey();
                        // The e-mail field is read once, so the encrypted and plain copies hold
                        // the same text.
                        String username = String.valueOf(activity.binding.editTextEmail.getText());
                        SharedPreferences.Editor editor = activity.getSharedPref().prefs.edit();
                        editor.putString("username", CredentialCipher.encrypt(username, key));
                        editor.putString("password", CredentialCipher.encrypt(String.valueOf(activity.binding.editTextPwd.getText()), key));
                        editor.putString("firstName", user.getFirstName());
                        editor.putString("lastName", user.getLastName());
                        editor.putString("loggedinuser", username);
                        // apply updates the in-memory values at once and writes to disk in the
                        // background, so the dashboard started next already sees them.
                        editor.apply();
                        activity.startActivity(new Intent(activity, DashboardActivity.class));
                        // Finishing takes the login screen off the back stack, so going back from
                        // the dashboard does not return here.
                        activity.finish();
                }
        }
        return Unit.INSTANCE;
    }
}

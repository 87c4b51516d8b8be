/*
 * Handles the answer to a multiple-permission request, given as a map from each permission to
 * whether it was granted.
 */
package callbacks;

import androidx.activity.result.ActivityResultCallback;

import com.dordefen.printerutility.ui.login.LoginActivity;

import java.util.Map;

/** Kind 2: the login screen's permission answer; with every permission granted the login goes on. */
public final class ResultCallback implements ActivityResultCallback<Map<String, Boolean>> {
    public final Object target;
    public final int kind;

    public ResultCallback(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onActivityResult(Map<String, Boolean> grants) {
        // target is cast to LoginActivity whatever the kind.
        LoginActivity activity = (LoginActivity) this.target;
        // An empty map counts as not granted, and a single denial is enough to keep the login from
        // going on.
        if (!grants.isEmpty() && !grants.containsValue(Boolean.FALSE)) {
            activity.onLoginClicked();
        }
    }
}

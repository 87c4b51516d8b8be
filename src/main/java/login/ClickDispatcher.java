/*
 * Handles a click according to its action code. For action 0 it checks the login screen's runtime
 * permission list, then either starts login directly or asks the user for the permissions. The
 * activity is reached only through the stored target, cast to the type the action implies.
 */
package login;

import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dordefen.printerutility.ui.login.LoginActivity;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ClickDispatcher implements View.OnClickListener {
    /**
     * Only 0 has a case, so any other value makes a click do nothing.
     */
    public final int action;
    public final Object target;

    public ClickDispatcher(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                LoginActivity activity = (LoginActivity) this.target;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.firstLoad = true;
                ArrayList missingPermissions = new ArrayList();
                Log.d("Splash", "checkPermissions: ");
                List<String> permissions = activity.permissions;
                // A null list means the property was never set, so the Kotlin runtime throws an
                // uninitialized-property exception and the throw after it is never reached.
                if (permissions == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("permissions");
                    throw null;
                }
                for (String permissionName : permissions) {
                    if (ContextCompat.checkSelfPermission(activity, permissionName) != PackageManager.PERMISSION_GRANTED) {
                        missingPermissions.add(permissionName);
                    }
                }
                // Example: with two permissions and only one granted, the list holds one name, so
                // login is not started here and the permission request is made instead.
                if (missingPermissions.isEmpty()) {
                    activity.onLoginClicked();
                    return;
                }
                List<String> requested = activity.permissions;
                if (requested != null) {
                    // The whole list is requested, granted ones included, tagged with the
                    // activity's request code.
                    ActivityCompat.requestPermissions(activity, requested.toArray(new String[0]), activity.permissionRequestCode);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("permissions");
                    throw null;
                }
        }
    }
}

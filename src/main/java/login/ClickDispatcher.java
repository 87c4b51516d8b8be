package login;

import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dordefen.printerutility.ui.login.LoginActivity;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * The action number chosen at construction decides both the behaviour and the type that target is
 * cast to, so the two must match.
 */
public final class ClickDispatcher implements View.OnClickListener {
    public final int action;
    public final Object target;

    public ClickDispatcher(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int action = this.action;
        Object obj = this.target;
        switch (action) {
            case 0:
                // Action 0 sets auto-login, then logs in only when every listed permission is
                // already granted; otherwise it requests the whole list.
                LoginActivity this$0 = (LoginActivity) obj;
                int defaultValue = LoginActivity.INITIAL_STATE;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                this$0.firstLoad = true;
                ArrayList missingPermissions = new ArrayList();
                Log.d("Splash", "checkPermissions: ");
                List<String> list = this$0.permissions;
                if (list == null) {
                    // A null permission list ends in an exception instead of being treated as
                    // empty.
                    Intrinsics.throwUninitializedPropertyAccessException("permissions");
                    throw null;
                }
                for (String permissionName : list) {
                    // Any check result other than 0 counts the permission as missing.
                    if (ContextCompat.checkSelfPermission(this$0, permissionName) != 0) {
                        missingPermissions.add(permissionName);
                    }
                }
                if (missingPermissions.isEmpty()) {
                    this$0.onLoginClicked();
                    return;
                }
                List<String> list2 = this$0.permissions;
                if (list2 != null) {
                    // The full list is requested, not only the missing entries.
                    ActivityCompat.requestPermissions(this$0, (String[]) list2.toArray(new String[0]), this$0.permissionRequestCode);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("permissions");
                    throw null;
                }
        }
    }
}

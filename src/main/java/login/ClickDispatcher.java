package login;

import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import c0.f_2;

import com.dordefen.printerutility.ui.login.LoginActivity;
import com.google.android.material.datepicker.m_2;

import e6.c0_2;

import java.util.ArrayList;
import java.util.List;

import k5.d_2;
import k5.k_2;
import k5.v_2;

import s5.i_2;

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
                int defaultValue = LoginActivity.DEFAULT_VALUE;
                c0_2.f(this$0, "this$0");
                this$0.isAutoLoginEnabled = true;
                ArrayList missingPermissions = new ArrayList();
                Log.d("Splash", "checkPermissions: ");
                List<String> list = this$0.permission;
                if (list == null) {
                    // A null permission list ends in an exception instead of being treated as
                    // empty.
                    c0_2.r("permission");
                    throw null;
                }
                for (String permissionName : list) {
                    // Any check result other than 0 counts the permission as missing.
                    if (i_2.h(this$0, permissionName) != 0) {
                        missingPermissions.add(permissionName);
                    }
                }
                if (missingPermissions.isEmpty()) {
                    this$0.onLoginClicked();
                    return;
                }
                List<String> list2 = this$0.permission;
                if (list2 != null) {
                    // The full list is requested, not only the missing entries.
                    f_2.H(this$0, (String[]) list2.toArray(new String[0]), this$0.permissionRequestCode);
                    return;
                } else {
                    c0_2.r("permission");
                    throw null;
                }
            case 1:
                m_2 picker = (m_2) obj;
                int i = m_2.O;
                picker.i();
                throw null;
            case 2:
                d_2 clearTextDelegate = (d_2) obj;
                EditText editText = clearTextDelegate.i;
                // Without an attached field nothing is cleared and q() is not called.
                if (editText != null) {
                    Editable text = editText.getText();
                    if (text != null) {
                        text.clear();
                    }
                    clearTextDelegate.q();
                }
                return;
            case 3:
                ((k_2) obj).u();
                return;
            default:
                // Toggles password masking and keeps the cursor where it was.
                v_2 passwordToggle = (v_2) obj;
                TextView textView = passwordToggle.f;
                if (textView != null) {
                    // The cursor is read before the swap because replacing the transformation
                    // method re-sets the text and moves the cursor.
                    int selectionEnd = textView.getSelectionEnd();
                    TextView current = passwordToggle.f;
                    // Any method other than password masking, including none, is treated as
                    // showing text, so the toggle then masks it.
                    if (current != null && current.getTransformationMethod() instanceof PasswordTransformationMethod) {
                        passwordToggle.f.setTransformationMethod(null);
                    } else {
                        passwordToggle.f.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    // getSelectionEnd() gives -1 when there is no selection, and that value must
                    // not be passed to setSelection.
                    if (selectionEnd >= 0) {
                        passwordToggle.f.setSelection(selectionEnd);
                    }
                    passwordToggle.q();
                }
                return;
        }
    }
}

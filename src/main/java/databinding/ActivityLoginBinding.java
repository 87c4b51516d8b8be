/*
 * Plain holder of the login screen's root and four views. Unlike the other bindings it has no
 * inflate or bind and looks nothing up, so the caller must pass views already found in the same
 * layout. Whatever is passed, null included, is stored as given and returned unchanged.
 */
package databinding;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

/**
 * The views of activity_login that LoginActivity keeps. LoginActivity looks the views up itself
 * and hands them to the constructor.
 */
public final class ActivityLoginBinding implements ViewBinding {
    private final ConstraintLayout rootView;
    public final AppCompatTextView appVersion;
    public final AppCompatButton button;
    public final AppCompatEditText editTextEmail;
    public final AppCompatEditText editTextPwd;

    /**
     * Arguments are stored in the order given; nothing checks that they belong to rootView or that
     * they are non-null.
     */
    public ActivityLoginBinding(ConstraintLayout rootView, AppCompatTextView appVersion, AppCompatButton button,
                                AppCompatEditText editTextEmail, AppCompatEditText editTextPwd) {
        this.rootView = rootView;
        this.appVersion = appVersion;
        this.button = button;
        this.editTextEmail = editTextEmail;
        this.editTextPwd = editTextPwd;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }
}

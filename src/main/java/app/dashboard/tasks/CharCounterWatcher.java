package app.dashboard.tasks;

import android.text.Editable;
import android.text.TextWatcher;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import com.dordefen.printerutility.ui.dashboard.DashboardActivity;
import com.dordefen.printerutility.util.AppUtils;

import kotlin.text.StringsKt;

public final class CharCounterWatcher implements TextWatcher {
    public final AppCompatEditText editText;
    public final AppCompatTextView counterView;
     public final DashboardActivity activity;

    public CharCounterWatcher(AppCompatEditText editText, AppCompatTextView counterView, DashboardActivity activity) {
        this.editText = editText;
        this.counterView = counterView;
        this.activity = activity;
        }

    @Override
    public final void afterTextChanged(Editable editable) {}

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // The count comes from the edit text's current content after trim, not from
        // charSequence.
        CharSequence trimmedText = StringsKt.trim((CharSequence) String.valueOf(editText.getText())).toString();
                  // Up to 300 characters the counter shows, for example, "12/300" for 12. At 301
                  // or more the counter keeps its last value and a limit message goes to AppUtils.showToast.
                  // The text itself is not shortened.
                  if (trimmedText.length() < 301) {
            counterView.setText(StringsKt.trim((CharSequence) String.valueOf(editText.getText())).toString().length() + "/300");
        } else {
            AppUtils.showToast(activity, "Characters exceeding maximum limit");
        }
    }
}

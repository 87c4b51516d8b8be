/*
 * Handles the confirm button of three dashboard dialogs, chosen by which constructor built the
 * listener: logout, reset, and print text. Each branch checks its captured dialog and activity. It
 * then dismisses the dialog and launches one coroutine in a fresh scope, except on empty print
 * text, where the dialog stays open. Printer work runs on the IO dispatcher after the activity's
 * loadingController, when present, shows a status; the logout coroutine runs on the main
 * dispatcher.
 */
package app.dashboard.tasks;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import com.dordefen.printerutility.ui.dashboard.DashboardActivity;
import com.dordefen.printerutility.util.AppUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import databinding.ActivityDashboardBinding;
import app.receivers.LoadingController;
import actions.ConnectAction;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import java.io.UnsupportedEncodingException;

public final class PrintDialogClickListener implements View.OnClickListener {
    /**
     * Dismissed by every branch except the print-text branch when its field is empty.
     */
    public final AlertDialog dialog;

    /**
     * The parameter order picks the behavior. (edit text, activity, dialog) sets action 2, the
     * print-text path that DashboardClickListener case 9 attaches to Print Now.
     */
    public PrintDialogClickListener(AppCompatEditText textView, DashboardActivity activity, AlertDialog dialog) {
        this.action = 2;
        this.textView = textView;
        this.activity = activity;
        this.dialog = dialog;

    }
    /**
     * (dialog, text view, activity) sets action 1, the reset branch, which reads the label's text.
     */
    public PrintDialogClickListener(AlertDialog dialog, AppCompatTextView textView, DashboardActivity activity) {
        this.action = 1;
        this.dialog = dialog;
        this.textView = textView;
        this.activity = activity;

    }
    /**
     * (dialog, activity, text view) sets action 0, the branch that runs logoutCoroutine with the
     * label.
     */
    public PrintDialogClickListener(AlertDialog dialog, DashboardActivity activity, AppCompatTextView textView) {
        this.action = 0;
        this.dialog = dialog;
        this.activity = activity;
        this.textView = textView;

    }
    @Override
    public final void onClick(View v) {
        // Stored as a plain TextView and cast per branch. A view of the wrong subclass therefore
        // fails with ClassCastException only when the button is clicked.
        TextView currentText = this.textView;
        AlertDialog currentDialog = this.dialog;
        DashboardActivity currentActivity = this.activity;
        switch (this.action) {
            case 0: {
                AppCompatTextView label = (AppCompatTextView) currentText;
                Intrinsics.checkNotNullParameter(currentDialog, "$builder");
                Intrinsics.checkNotNullParameter(currentActivity, "this$0");
                currentDialog.dismiss();
                // Runs on the main dispatcher in a new scope after the dismiss, and passes the
                // label and the activity to logoutCoroutine.
                BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getMain()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> LogoutCoroutineKt.logoutCoroutine(currentActivity, label, continuation));
                break;
            }
            case 1: {
                AppCompatTextView label = (AppCompatTextView) currentText;
                Intrinsics.checkNotNullParameter(currentDialog, "$builder");
                Intrinsics.checkNotNullParameter(currentActivity, "this$0");
                currentDialog.dismiss();
                // The label is compared with the literal "Reset All". On a match,
                // SendPrinterCommandsTask runs; any other text sends a single command chosen by
                // the settings checkbox. Both paths show the UPDATING status first, when a
                // loadingController exists.
                boolean resetAll = label.getText().equals("Reset All");
                ConnectAction updating = ConnectAction.UPDATING;
                if (resetAll) {
                    LoadingController controller = currentActivity.loadingController;
                    if (controller != null) {
                        controller.showLoading(currentActivity, updating);
                    }

                    BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> new SendPrinterCommandsTask(currentActivity).run(continuation));
                } else {
                    ActivityDashboardBinding binding = currentActivity.binding;
                    if (binding == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }

                    CoroutineScope scope;
                    Function2<CoroutineScope, Continuation<? super Unit>, Object> task;
                    // A checked box sends "1" and an unchecked one sends "0". Only that argument
                    // differs between the two paths.
                    if (binding.included.includeSetting.checkBox.isChecked()) {
                        LoadingController controller = currentActivity.loadingController;
                        if (controller != null) {
                            controller.showLoading(currentActivity, updating);
                        }

                        scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO());
                        task = (s, continuation) -> SendZplCommandCoroutineKt.sendZplCommandCoroutine(currentActivity, "1", continuation);
                    } else {
                        LoadingController controller = currentActivity.loadingController;
                        if (controller != null) {
                            controller.showLoading(currentActivity, updating);
                        }

                        scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO());
                        task = (s, continuation) -> SendZplCommandCoroutineKt.sendZplCommandCoroutine(currentActivity, "0", continuation);
                    }
                    // Reached after exactly one scope and task were chosen, so each click starts
                    // one command coroutine.
                    BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, task);
                }
                break;
            }
            default: {
                AppCompatEditText editText = (AppCompatEditText) currentText;
                Intrinsics.checkNotNullParameter(currentActivity, "this$0");
                Intrinsics.checkNotNullParameter(currentDialog, "$builder");
                try {
                    // Never taken; declares the exception handled below.
                    if (false) {
                        throw (UnsupportedEncodingException) null;
                    }

                    // The holder carries the typed text into PrintTextCoroutine.
                    Ref.ObjectRef<String> holder = new Ref.ObjectRef<>();
                    // String.valueOf turns a null Editable into the text "null", so only a truly
                    // empty field takes the empty branch.
                    String text = String.valueOf(editText.getText());
                    holder.element = text;
                    // For empty text, the dialog stays open, a toast asks for text, and no print
                    // coroutine is launched.
                    if (text.length() == 0) {
                        holder.element = "Hello Printer";
                        AppUtils.showToast(currentActivity, "Please enter text");
                    } else {
                        // Dismissed first. Then the PRINTING status is shown and the print runs on
                        // the IO dispatcher, with the holder and the activity.
                        currentDialog.dismiss();
                        LoadingController controller = currentActivity.loadingController;
                        if (controller != null) {
                            controller.showLoading(currentActivity, ConnectAction.PRINTING);
                        }

                        BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> PrintTextCoroutineKt.printTextCoroutine(holder, currentActivity, continuation));
                    }
                } catch (UnsupportedEncodingException exception) {
                    // The exception is recorded with Firebase Crashlytics and printed. The click
                    // then ends without a print.
                    FirebaseCrashlytics.getInstance().recordException(exception);
                    exception.printStackTrace();
                }
            }
        }

    }
    /**
     * 0 means logout, 1 means reset, and any other value means print text; only the constructors
     * set it.
     */
    public final int action;
    public final DashboardActivity activity;
    /**
     * Holds an AppCompatTextView for actions 0 and 1 and an AppCompatEditText for the print-text
     * action.
     */
    public final TextView textView;

}

package app.dashboard.tasks;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import com.dordefen.printerutility.ui.dashboard.DashboardActivity;

import databinding.DashboardBinding;
import databinding.ExpandableHeaderBinding;
import app.collections.PathHolder;
import app.receivers.BaseDialog;
import app.receivers.CustomDialog;
import app.receivers.LoadingController;
import com.bumptech.glide.UiMessages;
import concurrency.CoroutineHelpers;
import dispatch.DispatcherRegistry;
import scheduling.SharedScheduler;
import scopes.MainDispatcherHolder;
import scopes.TaskScope;
import status.ConnectAction;
import support.AppHelpers;

import java.io.UnsupportedEncodingException;

/**
 * Click handler for buttons inside the dashboard's dialogs, with the action fixed by the
 * constructor used. (textView, activity, dialog) gives 2, which prints typed text. (dialog,
 * textView, activity) gives 1, the reset confirmation. (dialog, activity, textView) gives 0, which
 * launches LogoutCoroutine. The parameter types tie each action to the text view type its cast in
 * onClick expects.
 */
public final class PrintDialogClickListener implements View.OnClickListener {
    public final CustomDialog dialog;

    public PrintDialogClickListener(AppCompatEditText textView, DashboardActivity activity, CustomDialog dialog) {
        this.action = 2;
        this.textView = textView;
        this.activity = activity;
        this.dialog = dialog;

    }
    public PrintDialogClickListener(CustomDialog dialog, AppCompatTextView textView, DashboardActivity activity) {
        this.action = 1;
        this.dialog = dialog;
        this.textView = textView;
        this.activity = activity;

    }
    public PrintDialogClickListener(CustomDialog dialog, DashboardActivity activity, AppCompatTextView textView) {
        this.action = 0;
        this.dialog = dialog;
        this.activity = activity;
        this.textView = textView;

    }
    @Override
    public final void onClick(View v) {
        TextView currentText = this.textView;
        BaseDialog currentDialog = this.dialog;
        DashboardActivity currentActivity = this.activity;
        DashboardActivity.Companion cmp;
        switch (this.action) {
            case 0: {
                AppCompatTextView label = (AppCompatTextView) currentText;
                cmp = DashboardActivity.Companion;
                AppHelpers.requireParameter(currentDialog, "$builder");
                AppHelpers.requireParameter(currentActivity, "this$0");
                currentDialog.dismiss();
                SharedScheduler standardDispatcher = DispatcherRegistry.standard;
                // Dismisses first, then launches on the main-dispatcher scope, unlike the printer
                // tasks below, which use IO.
                CoroutineHelpers.launchTask(CoroutineHelpers.scopeFor(MainDispatcherHolder.main), new LogoutCoroutine(currentActivity, label, null));
                break;
            }
            case 1: {
                AppCompatTextView label = (AppCompatTextView) currentText;
                cmp = DashboardActivity.Companion;
                AppHelpers.requireParameter(currentDialog, "$builder");
                AppHelpers.requireParameter(currentActivity, "this$0");
                currentDialog.dismiss();
                // The choice rests on the label's displayed text equalling the literal "Reset
                // All". Any other text, including a translated title, takes the else branch.
                boolean resetAll = label.getText().equals("Reset All");
                ConnectAction updating = ConnectAction.UPDATING;
                if (resetAll) {
                    LoadingController controller = currentActivity.commandSender;
                    if (controller != null) {
                        controller.showStatus(currentActivity, updating);
                    }

                    CoroutineHelpers.launchTask(CoroutineHelpers.scopeFor(DispatcherRegistry.io), new SendPrinterCommandsTask(currentActivity, null));
                } else {
                    DashboardBinding binding = currentActivity.binding;
                    if (binding == null) {
                        AppHelpers.throwUninitialized("binding");
                        throw null;
                    }

                    TaskScope scope;
                    SendZplCommandCoroutine task;
                    // The header toggle picks the argument: checked sends "1", unchecked sends
                    // "0". The status is shown in both cases before the task starts.
                    if (((ExpandableHeaderBinding) binding.content.header).toggle.isChecked()) {
                        LoadingController controller = currentActivity.commandSender;
                        if (controller != null) {
                            controller.showStatus(currentActivity, updating);
                        }

                        scope = CoroutineHelpers.scopeFor(DispatcherRegistry.io);
                        task = new SendZplCommandCoroutine(currentActivity, "1", null);
                    } else {
                        LoadingController controller = currentActivity.commandSender;
                        if (controller != null) {
                            controller.showStatus(currentActivity, updating);
                        }

                        scope = CoroutineHelpers.scopeFor(DispatcherRegistry.io);
                        task = new SendZplCommandCoroutine(currentActivity, "0", null);
                    }
                    CoroutineHelpers.launchTask(scope, task);
                }
                break;
            }
            default: {
                AppCompatEditText editText = (AppCompatEditText) currentText;
                cmp = DashboardActivity.Companion;
                AppHelpers.requireParameter(currentActivity, "this$0");
                AppHelpers.requireParameter(currentDialog, "$builder");
                try {
                    // Never taken; declares the exception handled below.
                    if (false) {
                        throw (UnsupportedEncodingException) null;
                    }

                    // The holder carries the typed text into ApplyUpdateCoroutine.
                    PathHolder holder = new PathHolder();
                    String text = String.valueOf(editText.getText());
                    holder.value = text;
                    // Empty input keeps the dialog open and only shows a prompt, so nothing is
                    // sent. Only non-empty text closes the dialog and starts the print task.
                    if (text.length() == 0) {
                        holder.value = "Hello Printer";
                        UiMessages.showMessage(currentActivity, "Please enter text");
                    } else {
                        currentDialog.dismiss();
                        LoadingController controller = currentActivity.commandSender;
                        if (controller != null) {
                            controller.showStatus(currentActivity, ConnectAction.PRINTING);
                        }

                        CoroutineHelpers.launchTask(CoroutineHelpers.scopeFor(DispatcherRegistry.io), new ApplyUpdateCoroutine(holder, currentActivity, null));
                    }
                } catch (UnsupportedEncodingException exception) {
                    AppHelpers.crashReporter().record(exception);
                    exception.printStackTrace();
                }
            }
        }

    }
    /**
     * action selects the branch in onClick and is set only by the constructors above.
     */
    public final int action;
    public final DashboardActivity activity;
    public final TextView textView;

}

/*
 * Turns each click on the dashboard screen into one behavior, chosen by the integer action fixed
 * at construction, so one class serves many buttons. Actions 0 to 2 animate three expandable
 * panels in the activity's view binding. Actions 3 to 12 start connect, reset, update, print,
 * logout, permission and dialog flows through methods and fields of the same DashboardActivity,
 * and any other value refreshes the dashboard data. The state the branches share is the activity
 * and the static BaseApplication.printer, which cases 3, 8 and 9 read to decide whether a printer
 * is connected. The self-test print in case 8 runs as a coroutine on the IO dispatcher, after the
 * loading display is shown on the calling thread.
 */
package app.dashboard.tasks;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;

import com.dordefen.printerutility.R;
import com.dordefen.printerutility.app.BaseApplication;
import com.dordefen.printerutility.ui.dashboard.DashBoardViewModel;
import com.dordefen.printerutility.ui.dashboard.DashboardActivity;
import com.dordefen.printerutility.util.AppUtils;

import databinding.ActivityDashboardBinding;
import app.core.UpdateType;
import app.receivers.LoadingController;
import callbacks.ApiResultHandler;
import actions.ConnectAction;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

public final class DashboardClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick. Values 0 to 12 map to the named behaviors, and every other
     * value, negative ones included, falls to the dashboard refresh.
     */
    public final int action;
    /**
     * Every branch acts on this activity. Its binding, dialogs, launchers and loadingController
     * are read at click time, not cached here, so values set after construction are the ones used.
     */
    public final DashboardActivity activity;

    public DashboardClickListener(DashboardActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Copied to a local once, so every branch uses this same activity. That includes the
        // coroutine lambda in case 8 and the listeners built in case 9.
        DashboardActivity activity = this.activity;
        switch (this.action) {
            // Cases 0, 1 and 2 keep the three expandable panels mutually exclusive: each collapses
            // the other two, then flips its own.
            case 0: {
                // Collapse the header and section panels, then toggle the device info panel.
                // The binding is read again before every access and must be set before any click
                // arrives. When it is null, throwUninitializedPropertyAccessException is called, and
                // the throw null after it ends the click with an exception.
                ActivityDashboardBinding binding = activity.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                // Each collapse hides the other panel and points its arrow down without checking
                // its current state, so clicking while the other panels are already closed leaves
                // them as they were.
                binding.included.includeSetting.expandedView.setVisibility(View.GONE);
                binding = activity.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                binding.included.includeSetting.arrowIcon.setImageResource(R.drawable.ic_arrowdown);
                binding = activity.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                binding.included.section.arrowIcon.setImageResource(R.drawable.ic_arrowdown);
                binding = activity.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                binding.included.section.expandedView.setVisibility(View.GONE);
                binding = activity.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                // Started only after the other two panels are collapsed. The card records its
                // state at this call and animates the changes made after it, which is the toggle
                // of this panel.
                TransitionManager.beginDelayedTransition(binding.included.card, new AutoTransition());
                binding = activity.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                // Toggles by current visibility. A VISIBLE panel is hidden and gets the down
                // arrow; a GONE or INVISIBLE one is shown and gets the up arrow. This keeps the up
                // arrow on the open panel only.
                if (binding.included.includeInfo.expandedView.getVisibility() == View.VISIBLE) {
                    binding = activity.binding;
                    if (binding == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    binding.included.includeInfo.arrowIcon.setImageResource(R.drawable.ic_arrowdown);
                    binding = activity.binding;
                    if (binding == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    binding.included.includeInfo.expandedView.setVisibility(View.GONE);
                } else {
                    binding = activity.binding;
                    if (binding == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    binding.included.includeInfo.arrowIcon.setImageResource(R.drawable.ic_arrowup);
                    binding = activity.binding;
                    if (binding == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    binding.included.includeInfo.expandedView.setVisibility(View.VISIBLE);
                }
                return;
            }
            case 1: {
                // Collapse the device info and section panels, then toggle the header panel.
                ActivityDashboardBinding binding = activity.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                binding.included.includeInfo.expandedView.setVisibility(View.GONE);
                binding = activity.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                binding.included.includeInfo.arrowIcon.setImageResource(R.drawable.ic_arrowdown);
                binding = activity.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                binding.included.section.arrowIcon.setImageResource(R.drawable.ic_arrowdown);
                binding = activity.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                binding.included.section.expandedView.setVisibility(View.GONE);
                binding = activity.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                // Same order as case 0: the other two panels are collapsed first, then the
                // transition starts, so only the header toggle below is animated.
                TransitionManager.beginDelayedTransition(binding.included.card, new AutoTransition());
                binding = activity.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                // A visible header panel closes with a down arrow; otherwise it opens with an up
                // arrow.
                if (binding.included.includeSetting.expandedView.getVisibility() == View.VISIBLE) {
                    binding = activity.binding;
                    if (binding == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    binding.included.includeSetting.arrowIcon.setImageResource(R.drawable.ic_arrowdown);
                    binding = activity.binding;
                    if (binding == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    binding.included.includeSetting.expandedView.setVisibility(View.GONE);
                } else {
                    binding = activity.binding;
                    if (binding == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    binding.included.includeSetting.arrowIcon.setImageResource(R.drawable.ic_arrowup);
                    binding = activity.binding;
                    if (binding == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    binding.included.includeSetting.expandedView.setVisibility(View.VISIBLE);
                }
                return;
            }
            case 2: {
                // Collapse the device info and header panels, then toggle the section panel.
                ActivityDashboardBinding binding = activity.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                binding.included.includeInfo.expandedView.setVisibility(View.GONE);
                binding = activity.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                binding.included.includeInfo.arrowIcon.setImageResource(R.drawable.ic_arrowdown);
                binding = activity.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                binding.included.includeSetting.expandedView.setVisibility(View.GONE);
                binding = activity.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                binding.included.includeSetting.arrowIcon.setImageResource(R.drawable.ic_arrowdown);
                binding = activity.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                // Same order as the other panel cases: collapse the other two panels, start the
                // transition, then toggle the section panel.
                TransitionManager.beginDelayedTransition(binding.included.card, new AutoTransition());
                binding = activity.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                // A visible section panel closes with a down arrow; otherwise it opens with an up
                // arrow.
                if (binding.included.section.expandedView.getVisibility() == View.VISIBLE) {
                    binding = activity.binding;
                    if (binding == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    binding.included.section.arrowIcon.setImageResource(R.drawable.ic_arrowdown);
                    binding = activity.binding;
                    if (binding == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    binding.included.section.expandedView.setVisibility(View.GONE);
                } else {
                    binding = activity.binding;
                    if (binding == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    binding.included.section.arrowIcon.setImageResource(R.drawable.ic_arrowup);
                    binding = activity.binding;
                    if (binding == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    binding.included.section.expandedView.setVisibility(View.VISIBLE);
                }
                return;
            }
            // One button both connects and disconnects. With a printer in
            // BaseApplication.printer it disconnects; otherwise it opens the scanner.
            case 3:
                if (BaseApplication.printer != null) {
                    activity.disconnectPrinter();
                } else {
                    activity.showDeviceScanner();
                }
                return;
            case 4: {
                // Cases 4 and 5 open the same dialog through showResetDialog and differ only in
                // the string resource passed, reset_all or reset_media. The null check throws if
                // getString returned null.
                String resetAll = activity.getString(R.string.reset_all);
                Intrinsics.checkNotNullExpressionValue(resetAll, "getString(...)");
                activity.showResetDialog(resetAll);
                return;
            }
            case 5: {
                String resetMedia = activity.getString(R.string.reset_media);
                Intrinsics.checkNotNullExpressionValue(resetMedia, "getString(...)");
                activity.showResetDialog(resetMedia);
                return;
            }
            case 6:
                // startFirmwareUpdate serves both update kinds. Only the updateType field,
                // assigned just before the call, tells FIRMWARE here apart from FONT in case 7, so
                // the assignment must stay ahead of the call.
                activity.updateType = UpdateType.FIRMWARE;
                activity.startFirmwareUpdate();
                return;
            case 7:
                activity.updateType = UpdateType.FONT;
                activity.startFirmwareUpdate();
                return;
            case 8:
                // The finishing check comes before the printer check. While the activity is
                // finishing, this case does nothing at all, not even the connect-printer toast.
                if (!activity.isFinishing()) {
                    if (BaseApplication.printer != null) {
                        LoadingController controller = activity.loadingController;
                        if (controller != null) {
                            // A null loadingController only skips the status display; the self-test
                            // task is still launched on the IO dispatcher.
                            controller.showLoading(activity, ConnectAction.PRINTING);
                        }
                        // A fresh scope is built on each click and is not tied to the activity, so
                        // nothing in this code cancels the self-test when the screen closes. The
                        // lambda ignores its scope argument and passes only the continuation to
                        // SelfTestPrintTask.run.
                        BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> new SelfTestPrintTask(activity).run(continuation));
                    } else {
                        // With no printer connected, the click only shows a toast asking for a
                        // connection; no dialog or task is started.
                        String message = activity.getString(R.string.msg_connect_printer);
                        Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                        AppUtils.showToast(activity, message);
                    }
                }
                return;
            case 9:
                // The checks run in the opposite order to case 8. Without a printer the toast
                // appears even while the activity is finishing, and the dialog is built only when
                // a printer is connected and the activity is not finishing.
                if (BaseApplication.printer != null) {
                    if (!activity.isFinishing()) {
                        // Any exception while inflating, wiring, showing or sizing the dialog is
                        // printed and swallowed. If it happens after show(), the dialog stays up
                        // at its default width; before that, the click has no visible effect.
                        try {
                            AlertDialog dialog = new AlertDialog.Builder(activity, R.style.CustomAlertDialog).create();
                            // Inflated with a null parent. The dialog's window becomes the parent
                            // through setView below.
                            View dialogView = activity.getLayoutInflater().inflate(R.layout.ic_print_text_dialog, null);
                            AppCompatEditText editPrint = dialogView.findViewById(R.id.edit_print);
                            AppCompatTextView countText = dialogView.findViewById(R.id.count_text);
                            // The watcher gets the input field, the count view and the activity.
                            // It is attached before show(), so it sees every edit made in the
                            // dialog.
                            editPrint.addTextChangedListener(new CharCounterWatcher(editPrint, countText, activity));
                            View btnCancel = dialogView.findViewById(R.id.btn_cancel);
                            View btnPrintNow = dialogView.findViewById(R.id.btn_print_now);
                            dialog.setView(dialogView);
                            // Touches outside the dialog do not close it. Cancel closes it through
                            // DialogDismissClickListener, and Print Now closes it only when the
                            // field holds text.
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                            // Action 3 of DialogDismissClickListener just dismisses this dialog.
                            // Print Now uses the constructor whose parameter order selects the
                            // print-text branch of PrintDialogClickListener.
                            btnCancel.setOnClickListener(new DialogDismissClickListener(dialog, 3));
                            btnPrintNow.setOnClickListener(new PrintDialogClickListener(editPrint, activity, dialog));
                            // The width is 60 percent of the screen width in pixels, truncated by
                            // the int cast. For example, a 1080-pixel-wide display gives 1080 *
                            // 0.6 = 648.
                            DisplayMetrics metrics = new DisplayMetrics();
                            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            int widthPixels = metrics.widthPixels;
                            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                            Window window = dialog.getWindow();
                            // Copying the window's current attributes first means that setting the
                            // width changes only that one value.
                            params.copyFrom(window != null ? window.getAttributes() : null);
                            params.width = (int) (widthPixels * 0.6F);
                            Window dialogWindow = dialog.getWindow();
                            // Applied only when the dialog has a window; otherwise the dialog
                            // keeps its default size.
                            if (dialogWindow != null) {
                                dialogWindow.setAttributes(params);
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                } else {
                    String message = activity.getString(R.string.msg_connect_printer);
                    Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                    AppUtils.showToast(activity, message);
                }
                return;
            case 10:
                // Opening the logout dialog needs no printer or finishing check here.
                activity.showLogoutDialog();
                return;
            case 11:
                // The permission name is passed as a plain string, and the result arrives in the
                // callback registered with phoneStateLauncher.
                activity.phoneStateLauncher.launch("android.permission.READ_PHONE_STATE");
                return;
            case 12: {
                // aboutDialog is null when none is held. DashboardDismissListener clears this
                // field when that dialog is dismissed.
                AlertDialog aboutDialog = activity.aboutDialog;
                if (aboutDialog != null) {
                    aboutDialog.dismiss();
                }
                return;
            }
            default: {
                // Any action outside 0 to 12 refreshes the dashboard. A ForwardingObserver
                // wrapping ApiResultHandler code 2 is registered on loadingState, with the
                // activity as lifecycle owner, before refreshDashboard is called. Each such click
                // registers one more observer.
                DashBoardViewModel model = activity.getViewModel();
                ApiResultHandler callback = new ApiResultHandler(activity, 2);
                ForwardingObserver observer = new ForwardingObserver(0, callback);
                model.loadingState.observe(activity, observer);
                activity.getViewModel().refreshDashboard();
                return;
            }
        }
    }
}

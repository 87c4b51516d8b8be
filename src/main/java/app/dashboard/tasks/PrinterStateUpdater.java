package app.dashboard.tasks;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dordefen.printerutility.R;
import com.dordefen.printerutility.app.BaseApplication;
import com.dordefen.printerutility.ui.dashboard.DashboardActivity;
import com.dordefen.printerutility.util.AppUtils;
import com.rt.printerlibrary.connect.PrinterInterface;

import java.util.ArrayList;

import app.receivers.LoadingController;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.TypeIntrinsics;
import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.jvm.internal.markers.KMutableCollection;
import kotlinx.coroutines.BuildersKt;

/**
 * Applies a printer connection change to the dashboard. Every branch touches the activity's views,
 * and Android only allows that from the main thread.
 */
public final class PrinterStateUpdater implements Runnable {
    public final int mode;
    public final DashboardActivity activity;
    public final PrinterInterface printerInterface;

    public PrinterStateUpdater(int mode, DashboardActivity activity, PrinterInterface printerInterface) {
        this.mode = mode;
        this.activity = activity;
        this.printerInterface = printerInterface;
    }

    @Override
    public final void run() {
        PrinterInterface printerInterface = this.printerInterface;
        DashboardActivity activity = this.activity;
        // mode 0: a printer got connected; any other mode: the printer got disconnected
        switch (mode) {
            case 0: {
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // The printer is shown and stored first, so updateButtonsState and the task launched
                // below both see the connected interface; the connect loader closes.
                activity.showConnectedPrinter(printerInterface);
                activity.updateButtonsState();
                activity.loadingController.hideLoading();
                try {
                    BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> LoadTasksCoroutineKt.loadTasksCoroutine(scope, activity, continuation));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // The timestamp (displayedTime) is reset to 0 before updateRunnable runs once
                // directly. Each connect also replaces any earlier Handler with a new one bound to
                // the main looper.
                activity.displayedTime = 0L;
                activity.handler = new Handler(Looper.getMainLooper());
                activity.updateRunnable.run();
                return;
            }
            default: {
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // When restartRequired is set, no disconnect message is passed to AppUtils.showToast, but the
                // view reset below still runs.
                if (!activity.restartRequired) {
                    String message;
                    // The message is prefixed with the config object's string form only when both
                    // the printer and its config are non-null. Otherwise it is the plain
                    // disconnect text.
                    if (printerInterface != null && printerInterface.getConfigObject() != null) {
                        Log.d("Toast", "printerObserverCallback: disconnected");
                        message = printerInterface.getConfigObject() + " " + activity.getString(R.string._main_disconnect);
                    } else {
                        message = activity.getString(R.string._main_disconnect);
                        Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                    }
                    AppUtils.showToast(activity, message);
                }
                activity.binding.included.includeSetting.expandedView.setVisibility(View.GONE);
                activity.binding.included.includeInfo.expandedView.setVisibility(View.GONE);
                activity.binding.included.includeInfo.arrowIcon.setImageResource(R.drawable.ic_arrowdown);
                activity.binding.included.includeSetting.arrowIcon.setImageResource(R.drawable.ic_arrowdown);
                // After a disconnect the no-printer section shows and the printer section is
                // hidden.
                activity.binding.llNoPrinter.setVisibility(View.VISIBLE);
                activity.binding.nestedScrollView2.setVisibility(View.GONE);
                LoadingController controller = activity.loadingController;
                       if (controller != null) controller.hideLoading();
                activity.binding.connectedT.setTag(-1);
                  // This reference and BaseApplication.printer are both cleared, so neither
                  // keeps pointing at the disconnected printer.
                  activity.printerInterface = null;
                 ArrayList printers = activity.connectedPrinters;
                  // a read-only Kotlin collection cannot be modified
                  if (printers instanceof KMappedMarker && !(printers instanceof KMutableCollection)) {
                    TypeIntrinsics.throwCce(printers, "kotlin.collections.MutableCollection");
                    throw null;
                }
                // Removes only the first entry equal to printerInterface. One not in the list leaves
                // the list unchanged.
                printers.remove(printerInterface);
                  BaseApplication.printer = null;
                     activity.binding.disconnectBtn.setBackgroundTintList(ContextCompat.getColorStateList(activity, R.color.green));
                 activity.binding.disconnectBtn.setText(activity.getString(R.string.connect_now));
                  activity.binding.disconnectBtn.setVisibility(View.VISIBLE);
               activity.binding.connectedT.setText(activity.getString(R.string.connect_to_a_device));
                activity.binding.connectedToTxt.setTextColor(ContextCompat.getColorStateList(activity, R.color.dark_red));
                activity.binding.connectedToTxt.setText(activity.getString(R.string.no_printer_connected));
                 activity.binding.connectedT.setTextColor(ContextCompat.getColor(activity, R.color.black));
                 // The printer image and its overlay are hidden, and every device info field falls back
                 // to "-" until a printer reports again.
                 activity.binding.printerImage.setVisibility(View.GONE);
                activity.binding.printerImageOverlay.setVisibility(View.GONE);
                   activity.binding.included.includeInfo.serialValue.setText("-");
                  activity.binding.included.includeInfo.firmwareValue.setText("-");
                activity.binding.included.includeInfo.bleValue.setText("-");
                activity.binding.included.includeInfo.modelValue.setText("-");
              activity.binding.included.includeInfo.macValue.setText("-");
                activity.binding.included.includeInfo.ipValue.setText("-");
                activity.binding.included.includeInfo.nameValue.setText("-");
                     activity.binding.included.includeInfo.ssidValue.setText("-");
                   activity.binding.included.includeInfo.dateValue.setText("-");
                   activity.binding.included.includeInfo.countValue.setText("-");
                    activity.binding.included.includeInfo.statusValue.setText("-");
                    activity.binding.included.includeInfo.batteryValue.setText("-");
                 activity.binding.included.includeInfo.lengthValue.setText("-");
             activity.binding.included.includeInfo.temperatureValue.setText("-");
           // Runs last, after printerInterface has been set to null, so the buttons reflect the
           // disconnected state.
           activity.updateButtonsState();
                return;
            }
        }
    }
}

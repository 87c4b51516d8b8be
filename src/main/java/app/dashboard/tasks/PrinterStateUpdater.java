package app.dashboard.tasks;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dordefen.printerutility.R;
import com.dordefen.printerutility.app.BaseApplication;
import com.dordefen.printerutility.ui.dashboard.DashboardActivity;
import com.rt.printerlibrary.connect.PrinterInterface;

import java.util.ArrayList;

import databinding.DeviceInfoBinding;
import databinding.ExpandableHeaderBinding;
import app.receivers.LoadingController;
import e6.Intrinsics;
import g8.KMappedMarker;
import g8.KMutableCollection;

/**
 * Applies a printer connection change to the dashboard. Every branch touches the activity's views,
 * and Android only allows that from the main thread.
 */
public final class PrinterStateUpdater implements Runnable {
    public final int mode;
    public final DashboardActivity activity;
    public final PrinterInterface printer;

    public PrinterStateUpdater(int mode, DashboardActivity activity, PrinterInterface printer) {
        this.mode = mode;
        this.activity = activity;
        this.printer = printer;
    }

    @Override
    public final void run() {
        int i = mode;
        PrinterInterface printer = this.printer;
        DashboardActivity activity = this.activity;
        // mode 0: a printer got connected; any other mode: the printer got disconnected
        switch (i) {
            case 0: {
                DashboardActivity.Companion companion = DashboardActivity.companion;
                Intrinsics.f(activity, "this$0");
                // The printer is stored first, so updateButtonsState and the task launched below
                // both see the connected interface.
                activity.printerInterface = printer;
                activity.updateButtonsState();
                s5.i_2.D(new LoadTasksCoroutine(activity, null));
                // The timestamp is reset to 0 before updateRunnable runs once directly. Each
                // connect also replaces any earlier Handler with a new one bound to the main
                // looper.
                activity.timestamp = 0L;
                activity.handler = new Handler(Looper.getMainLooper());
                activity.updateRunnable.run();
                return;
            }
            default: {
                DashboardActivity.Companion companion = DashboardActivity.companion;
                Intrinsics.f(activity, "this$0");
                // When restartRequired is set, no disconnect message is passed to d_2.K, but the
                // view reset below still runs.
                if (!activity.restartRequired) {
                    String dc;
                    // The message is prefixed with the config object's string form only when both
                    // the printer and its config are non-null. Otherwise it is the plain
                    // disconnect text.
                    if (printer != null && printer.getConfigObject() != null) {
                        Log.d("Toast", "printerObserverCallback: disconnected");
                        dc = printer.getConfigObject() + " " + activity.getString(R.string._main_disconnect);
                    } else {
                        dc = activity.getString(R.string._main_disconnect);
                        Intrinsics.e(dc, "getString(...)");
                    }
                    com.bumptech.glide.d_2.K(activity, dc);
                }
                ((ExpandableHeaderBinding) activity.binding.includes.header).root.setVisibility(8);
                ((DeviceInfoBinding) activity.binding.includes.deviceInfo).root.setVisibility(8);
                ((DeviceInfoBinding) activity.binding.includes.deviceInfo).arrowIcon.setImageResource(R.drawable.ic_arrowdown);
                ((ExpandableHeaderBinding) activity.binding.includes.header).arrowIcon.setImageResource(R.drawable.ic_arrowdown);
                // Visibility 0 is View.VISIBLE and 8 is View.GONE, so after a disconnect the
                // expanded section shows and the collapsed one is hidden.
                activity.binding.expandedSection.setVisibility(0);
                activity.binding.collapsedSection.setVisibility(8);
                LoadingController controller = activity.commandSender;
                       if (controller != null) controller.dismiss();
                activity.binding.titleText.setTag(-1);
                  // This reference and BaseApplication.currentPrinter are both cleared, so neither
                  // keeps pointing at the disconnected printer.
                  activity.printerInterface = null;
                 ArrayList printers = activity.connectedPrinters;
                  // a read-only Kotlin collection cannot be modified
                  if (printers instanceof KMappedMarker && !(printers instanceof KMutableCollection)) {
                    s5.i_2.E(printers, "kotlin.collections.MutableCollection");
                    throw null;
                }
                // Removes only the first entry equal to printer. A printer not in the list leaves
                // the list unchanged.
                printers.remove(printer);
                  BaseApplication.currentPrinter = null;
                     activity.binding.connectButton.setBackgroundTintList(s5.i_2.s(activity, R.color.green));
                 activity.binding.connectButton.setText(activity.getString(R.string.connect_now));
                  activity.binding.connectButton.setVisibility(0);
               activity.binding.titleText.setText(activity.getString(R.string.connect_to_a_device));
                activity.binding.statusText.setTextColor(s5.i_2.s(activity, R.color.dark_red));
                activity.binding.statusText.setText(activity.getString(R.string.no_printer_connected));
                 activity.binding.titleText.setTextColor(s5.i_2.r(activity, R.color.black));
                 // The detail and footer panels are hidden, and every device info field falls back
                 // to "-" until a printer reports again.
                 activity.binding.detailsPanel.setVisibility(8);
                activity.binding.footerPanel.setVisibility(8);
                   ((DeviceInfoBinding) activity.binding.includes.deviceInfo).serialValue.setText("-");
                  ((DeviceInfoBinding) activity.binding.includes.deviceInfo).firmwareValue.setText("-");
                ((DeviceInfoBinding) activity.binding.includes.deviceInfo).bleValue.setText("-");
                ((DeviceInfoBinding) activity.binding.includes.deviceInfo).modelValue.setText("-");
              ((DeviceInfoBinding) activity.binding.includes.deviceInfo).macValue.setText("-");
                ((DeviceInfoBinding) activity.binding.includes.deviceInfo).ipValue.setText("-");
                ((DeviceInfoBinding) activity.binding.includes.deviceInfo).nameValue.setText("-");
                     ((DeviceInfoBinding) activity.binding.includes.deviceInfo).ssidValue.setText("-");
                   ((DeviceInfoBinding) activity.binding.includes.deviceInfo).dateValue.setText("-");
                   ((DeviceInfoBinding) activity.binding.includes.deviceInfo).countValue.setText("-");
                    ((DeviceInfoBinding) activity.binding.includes.deviceInfo).statusValue.setText("-");
                    ((DeviceInfoBinding) activity.binding.includes.deviceInfo).batteryValue.setText("-");
                 ((DeviceInfoBinding) activity.binding.includes.deviceInfo).lengthValue.setText("-");
             ((DeviceInfoBinding) activity.binding.includes.deviceInfo).temperatureValue.setText("-");
           // Runs last, after printerInterface has been set to null, so the buttons reflect the
           // disconnected state.
           activity.updateButtonsState();
                return;
            }
        }
    }
}

/*
 * Runnable carrying the printer's info answer. run stores the bean and its model on the activity,
 * then fills each text field, showing "-" for null or empty values. It joins the status flags into
 * one line and splits the link's config into name and MAC. kind is not read.
 */
package callbacks;

import com.dordefen.printerutility.ui.dashboard.DashboardActivity;
import com.rt.printerlibrary.bean.PrinterInfoBean;
import com.rt.printerlibrary.connect.PrinterInterface;
import com.rt.printerlibrary.enumerate.PrinterStatusEnum;

import databinding.DeviceInfoBinding;

/**
 * Shows the printer's answer to the printer-info query in the device-info panel and keeps it on the
 * activity (printerInfo, deviceName) for the update check. Touches views, so it runs on the main
 * thread. A null answer changes nothing.
 */
public final class PrinterInfoTask implements Runnable {
    public final int kind;
    public final DashboardActivity activity;
    public final PrinterInfoBean info;

    public PrinterInfoTask(int kind, DashboardActivity activity, PrinterInfoBean info) {
        this.kind = kind;
        this.activity = activity;
        this.info = info;
    }

    @Override
    public final void run() {
        PrinterInfoBean info = this.info;
        if (info == null) {
            return;
        }
        activity.printerInfo = info;
        activity.deviceName = info.getModel();
        DeviceInfoBinding deviceInfo = activity.binding.included.includeInfo;
        deviceInfo.modelValue.setText(orDash(info.getModel()));
        deviceInfo.serialValue.setText(orDash(info.getSerialNumber()));
        deviceInfo.firmwareValue.setText(orDash(info.getFirmwareVersion()));
        // The length goes straight into the text with " m" added and skips orDash.
        deviceInfo.lengthValue.setText(info.getPrintedLength() + " m");
        StringBuilder status = new StringBuilder();
        // Flag names are joined with ", ": two flags give "FIRST, SECOND". With no flags the text
        // is empty and shows "-".
        for (PrinterStatusEnum state : info.getPrinterStatusEnumArrayList()) {
            if (status.length() > 0) {
                status.append(", ");
            }
            status.append(state.name());
        }
        deviceInfo.statusValue.setText(orDash(status.toString()));
        // The link's config object reads "name|address".
        PrinterInterface link = activity.printerInterface;
        // With no link or no config, the name and MAC fields keep their previous text.
        if (link != null && link.getConfigObject() != null) {
            // split takes a regex, so the bar is escaped. "abc|xyz" shows name abc and MAC xyz.
            // Text with no bar shows only a name, with MAC "-", and an empty config shows "-" for
            // both.
            String[] parts = link.getConfigObject().toString().split("\\|");
            deviceInfo.nameValue.setText(orDash(parts[0]));
            deviceInfo.macValue.setText(parts.length > 1 ? orDash(parts[1]) : "-");
        }
    }

    private static String orDash(String value) {
        // "-" stands for both a null and an empty value.
        return value == null || value.length() == 0 ? "-" : value;
    }
}

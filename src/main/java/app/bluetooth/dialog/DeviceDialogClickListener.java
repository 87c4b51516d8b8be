/*
 * Handles clicks from the Bluetooth scan dialog, with the type field choosing one of three actions
 * on the owning dialog. Type 0 wraps the dialog's selected device in a config bean and stores it
 * on the dashboard activity; when the device name matches, it gives the activity's printer a new
 * Bluetooth connection, shows a loading indicator and starts connecting, then dismisses the
 * dialog. Type 1 unregisters the dialog's static receiver if it is flagged as registered, cancels
 * discovery and dismisses. Any other type starts a new scan.
 */
package app.bluetooth.dialog;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.dashboard.tasks.ActivityHolder;

import com.dordefen.printerutility.util.AppUtils;
import com.dordefen.printerutility.ui.dashboard.DashboardActivity;
import com.rt.printerlibrary.bean.BluetoothEdrConfigBean;
import com.rt.printerlibrary.connect.PrinterInterface;
import com.rt.printerlibrary.factory.connect.BluetoothFactory;
import com.rt.printerlibrary.printer.RTPrinter;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import app.receivers.LoadingController;
import app.receivers.MultiReceiver;

import java.util.Locale;

import databinding.ActivityDashboardBinding;
import actions.ConnectAction;

public final class DeviceDialogClickListener implements View.OnClickListener {

    public final BluetoothScanDialog owner;
    /**
     * Chooses the action in onClick: 0 connects to the selected device, 1 closes the dialog, and
     * any other value scans again.
     */
    public final int type;

    public DeviceDialogClickListener(BluetoothScanDialog owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        BluetoothScanDialog dialog = owner;
        switch (type) {
            case 0:
                Intrinsics.checkNotNullParameter(dialog, "this$0");
                BluetoothDevice selectedDevice = dialog.selectedDevice;
                // With no device selected nothing is stored and the dialog stays open, and the
                // toast is shown only while the dialog is attached to an activity.
                if (selectedDevice != null) {
                    ActivityHolder holder = dialog.holder;
                    // Without a holder no connection is attempted, but the dialog is still
                    // dismissed below.
                    if (holder != null) {
                        BluetoothEdrConfigBean bean = new BluetoothEdrConfigBean(selectedDevice);
                        DashboardActivity activity = holder.activity;
                        // The bean is stored on the activity and the view tag is set before the name
                        // check, so an unsupported device still leaves both changed.
                        activity.selectedDeviceConfig = bean;
                        ActivityDashboardBinding binding = activity.binding;
                        // The activity's binding must already be initialised, or this throws after
                        // the bean has been stored.
                        if (binding == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                            throw null;
                        }
                        binding.connectedT.setTag(1);
                        String name = bean.mBluetoothDevice.getName();
                        // A device that reports no name gets neither a toast nor a connection
                        // attempt, but the dialog still closes.
                        if (name != null) {
                            Locale locale = Locale.getDefault();
                            Intrinsics.checkNotNullExpressionValue(locale, "getDefault(...)");
                            String lowerName = name.toLowerCase(locale);
                            Intrinsics.checkNotNullExpressionValue(lowerName, "toLowerCase(...)");
                            // Only printers whose name contains "matt" are supported
                            if (StringsKt.contains(lowerName, "matt", true)) {
                                String address = bean.mBluetoothDevice.getAddress();
                                Intrinsics.checkNotNullExpressionValue(address, "getAddress(...)");
                                // Puts the device address in later crash reports as a custom key.
                                FirebaseCrashlytics.getInstance().setCustomKey("Bluetooth Address", address);
                                // A new connection is built on each click and set on the printer
                                // before connect is called, so the connect below goes through this
                                // device's interface; with no printer on the activity nothing
                                // connects.
                                PrinterInterface connection = new BluetoothFactory().create();
                                connection.setConfigObject(bean);
                                RTPrinter printer = activity.printer;
                                if (printer != null) {
                                    printer.setPrinterInterface(connection);
                                }
                                LoadingController loadingController = activity.loadingController;
                                if (loadingController != null) {
                                    // Shown before connect so that it is visible during the
                                    // attempt.
                                    loadingController.showLoading(activity, ConnectAction.BLUETOOH_CONNECT);
                                }
                                try {
                                    RTPrinter currentPrinter = activity.printer;
                                    if (currentPrinter != null) {
                                        PrinterInterface printerInterface = currentPrinter.printerInterface;
                                        if (printerInterface != null) {
                                            // The interface is read back from the printer, so
                                            // connect only runs when a printer exists and has the
                                            // interface just set.
                                            printerInterface.connect(bean);
                                        }
                                    }
                                } catch (Exception e) {
                                    // A failed connect is recorded in Crashlytics and printed, and
                                    // the dialog is still dismissed.
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    e.printStackTrace();
                                } catch (Throwable t) {
                                    throw t;
                                }
                            } else {
                                AppUtils.showToast(activity, "Selected printer not supported");
                            }
                        }
                    }
                    // Runs whenever a device was selected, whether or not a connection was
                    // attempted.
                    dialog.dismiss();
                } else {
                    FragmentActivity context = dialog.getActivity();
                    if (context != null) {
                        AppUtils.showToast(context, "Please select device to connect");
                    }
                }
                break;
            case 1:
                Intrinsics.checkNotNullParameter(dialog, "this$0");
                if (BluetoothScanDialog.receiverRegistered) {
                    // The static flag is cleared first, so a second close does not unregister the
                    // same receiver again, which would make Context.unregisterReceiver throw.
                    BluetoothScanDialog.receiverRegistered = false;
                    MultiReceiver multiReceiver = BluetoothScanDialog.receiver;
                    if (multiReceiver != null) {
                        Context context = dialog.getActivity();
                        if (context != null) {
                            context.unregisterReceiver(multiReceiver);
                        }
                    }
                }
                BluetoothAdapter bluetoothAdapter = BluetoothScanDialog.bluetoothAdapter;
                if (bluetoothAdapter != null) {
                    // Stops any running discovery so the adapter does not keep scanning after the
                    // dialog closes.
                    bluetoothAdapter.cancelDiscovery();
                }
                dialog.dismiss();
                break;
            default:
                Intrinsics.checkNotNullParameter(dialog, "this$0");
                dialog.startScan();
                break;
        }
    }
}

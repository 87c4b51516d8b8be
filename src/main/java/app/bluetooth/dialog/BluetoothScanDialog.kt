/*
 * Shows a single-choice list that fills as Bluetooth discovery runs. onCreateDialog builds the
 * view and starts the first scan. A MultiReceiver, registered for device-found and
 * discovery-finished broadcasts, passes each result to addDevice. The found devices, the adapter,
 * the receiver flag and the progress bar live in the companion, so every instance of the dialog
 * shares them. List rows and discoveredDevices are appended together, so a row's position is its
 * device's index.
 */
package app.bluetooth.dialog

import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.dashboard.tasks.ActivityHolder
import app.listeners.ScanListener
import app.receivers.MultiReceiver
import com.dordefen.printerutility.R
import com.google.android.material.progressindicator.LinearProgressIndicator

/**
 * Lists the printers a Bluetooth discovery finds. Connect, Cancel and Rescan go to
 * DeviceDialogClickListener (0, 1, 2); the found devices reach addDevice through MultiReceiver.
 */
class BluetoothScanDialog : DialogFragment(), ScanListener {

    @JvmField
    var holder: ActivityHolder? = null

    @JvmField
    var selectedDevice: BluetoothDevice? = null

    private lateinit var deviceNames: ArrayAdapter<String>

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = requireActivity().layoutInflater.inflate(R.layout.bluetooth_scan_dialog, null)
        progressIndicator = view.findViewById(R.id.progress_indicator)
        deviceNames = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_single_choice)
        val deviceList = view.findViewById<ListView>(R.id.device_list)
        deviceList.choiceMode = ListView.CHOICE_MODE_SINGLE
        deviceList.adapter = deviceNames
        // The "no device found" row has no matching device, so getOrNull leaves selectedDevice
        // null when it is clicked.
        deviceList.setOnItemClickListener { _, _, position, _ ->
            selectedDevice = discoveredDevices.getOrNull(position)
        }
        view.findViewById<View>(R.id.btn_connect).setOnClickListener(DeviceDialogClickListener(this, 0))
        view.findViewById<View>(R.id.btn_cancel).setOnClickListener(DeviceDialogClickListener(this, 1))
        view.findViewById<View>(R.id.btn_rescan).setOnClickListener(DeviceDialogClickListener(this, 2))
        val dialog = AlertDialog.Builder(requireContext(), R.style.CustomAlertDialog).setView(view).create()
        dialog.setCanceledOnTouchOutside(false)
        // This must come after deviceNames and progressIndicator are set, because startScan clears
        // the one and shows the other.
        startScan()
        return dialog
    }

    /**
     * Clears the list and starts a new discovery; the receiver stays registered until discovery
     * finishes or Cancel is pressed.
     */
    fun startScan() {
        // Nothing is scanned when the fragment has no activity.
        val context = activity ?: return
        discoveredDevices.clear()
        selectedDevice = null
        deviceNames.clear()
        // The flag keeps a rescan from registering a second receiver while one is already
        // registered.
        if (!receiverRegistered) {
            receiver = MultiReceiver(this)
            val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            context.registerReceiver(receiver, filter)
            receiverRegistered = true
        }
        progressIndicator?.visibility = View.VISIBLE
        bluetoothAdapter =
            (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // getAdapter is null on a device without Bluetooth, and then no discovery starts. Results
        // arrive later, asynchronously, through the receiver.
        bluetoothAdapter?.startDiscovery()
    }

    override fun addDevice(device: BluetoothDevice?) {
        // A null marks a scan that ended empty. The bar hides and a text row is added with no
        // matching entry in discoveredDevices.
        if (device == null) {
            progressIndicator?.visibility = View.GONE
            deviceNames.add(deviceNames.context.getString(R.string.no_device_found))
            return
        }
        discoveredDevices.add(device)
        // A device with no name is listed by its hardware address.
        deviceNames.add(device.name ?: device.address)
    }

    companion object {
        @JvmField
        val discoveredDevices = ArrayList<BluetoothDevice>()

        @JvmField
        var bluetoothAdapter: BluetoothAdapter? = null

        @JvmField
        var receiverRegistered = false

        @JvmField
        var receiver: MultiReceiver? = null

        @JvmField
        var progressIndicator: LinearProgressIndicator? = null
    }
}

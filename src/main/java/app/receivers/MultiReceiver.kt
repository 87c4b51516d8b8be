/*
 * Handles broadcasts for one of two jobs chosen by kind. For kind 2, a completed download that
 * matches the dashboard's downloadId is looked up in DownloadManager. On success the first file in
 * the app's downloads directory goes to otaStartCoroutine on an IO coroutine. On failure loading
 * is hidden and a toast is shown. For kind 3, discovered imaging Bluetooth devices go to a
 * ScanListener, and when discovery finishes the receiver in BluetoothScanDialog's shared state is
 * unregistered.
 */
package app.receivers

import android.app.DownloadManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Handler
import android.os.Looper
import app.bluetooth.dialog.BluetoothScanDialog
import app.bluetooth.dialog.ProgressHider
import app.dashboard.tasks.otaStartCoroutine
import app.listeners.ScanListener
import com.dordefen.printerutility.util.AppUtils
import com.dordefen.printerutility.R
import com.dordefen.printerutility.ui.dashboard.DashboardActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ui.compat.ViewUtils

// kind selects which handler target belongs to
class MultiReceiver(
    val target: Any?,
    val kind: Int,
    ) : BroadcastReceiver() {

    /**
     * Fixes kind to 3, so the listener is driven by the Bluetooth discovery branch.
     */
    constructor(listener: ScanListener) : this(listener, 3)

    override fun onReceive(context: Context?, intent: Intent?) {
        // Kind 2 expects the DashboardActivity and kind 3 a ScanListener; a mismatch throws
        // ClassCastException. Other kinds do nothing.
        when (kind) {

            2 -> {
                val action = intent?.action
                // A missing extra gives -1. Only a download whose id equals the activity's downloadId
                // passes the check below. downloadId is null only when intent is null.
                val downloadId = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)

                // Broadcasts for other actions or other download ids fall through with no effect.
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == action &&
                    downloadId != null &&
                    downloadId == (target as DashboardActivity).downloadId
                ) {
                    // A null context makes this cast throw, because the non-null DownloadManager
                    // type is required.
                    val downloadManager =
                        context?.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

                    val query = DownloadManager.Query()
                    // The filter uses the same id just matched, so the cursor holds at most that
                    // download's row.
                    query.setFilterById((target as DashboardActivity).downloadId)

                    val cursor = downloadManager.query(query)
                    // use closes the cursor even if the block throws. An empty cursor does
                    // nothing. Statuses other than successful or failed, such as running or
                    // paused, also take no action.
                    cursor.use {
                        if (it.moveToNext()) {
                            val statusIndex = it.getColumnIndex(DownloadManager.COLUMN_STATUS)
                            val status = it.getInt(statusIndex)

                            when (status) {
                                DownloadManager.STATUS_SUCCESSFUL -> {
                                    AppUtils.getLoggedInEmail(context)?.let {
                                        ViewUtils.logApiStatus(
                                            AppUtils.getVersionName(context),
                                            "DownloadFirmwareFont",
                                            it,
                                            false
                                        )
                                    }
                                    val activity = (target as DashboardActivity)
                                    val dir = activity.getExternalFilesDir(
                                        Environment.DIRECTORY_DOWNLOADS
                                    )
                                    // The path of the first entry that listFiles returns is used.
                                    // A null directory or listing gives a null path, and the
                                    // update is not started.
                                    val filePath = dir?.listFiles()?.get(0)?.absolutePath

                                    if (filePath != null) {
                                        // The new scope is not tied to the activity's lifecycle,
                                        // and onReceive returns without waiting for the coroutine.
                                        CoroutineScope(Dispatchers.IO).launch {
                                            otaStartCoroutine(activity, filePath)
                                        }
                                    }
                                }

                                DownloadManager.STATUS_FAILED -> {
                                    val loggedInUser = AppUtils.getLoggedInEmail(context)
                                    loggedInUser?.let {
                                        ViewUtils.logApiStatus(
                                            AppUtils.getVersionName(context),
                                            "DownloadFirmwareFont",
                                            it,
                                            false
                                        )
                                    }
                                    val activity = (target as DashboardActivity)
                                    // If loadingController is null, only the toast is shown.
                                    activity.loadingController?.hideLoading()
                                    val message = activity.getString(R.string.download_fail)
                                    AppUtils.showToast(activity, message)
                                }

                            }
                        }
                    }
                }
            }

            3 -> {
                // Throws NullPointerException if context is null. context is needed below to
                // unregister the receiver.
                context!!
                val action = intent!!.action
                if (BluetoothDevice.ACTION_FOUND == action) {
                    val device =
                        intent.getParcelableExtra<BluetoothDevice?>(BluetoothDevice.EXTRA_DEVICE)
                    if (device != null) {
                        // Devices of any other major class are ignored.
                        if (device.bluetoothClass.majorDeviceClass == BluetoothClass.Device.Major.IMAGING) {
                            // A device already listed is skipped, so repeated ACTION_FOUND
                            // broadcasts add it once.
                            val alreadyFound =
                                BluetoothScanDialog.discoveredDevices.contains(device)
                            if (!alreadyFound) {
                                (target as ScanListener?)?.addDevice(device)
                                // Each newly added device posts its own ProgressHider(0) to the
                                // main looper 2000 ms later, so several devices schedule several
                                // runs.
                                Handler(Looper.getMainLooper()).postDelayed(
                                    ProgressHider(0),
                                    2000
                                )
                            }
                        }
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED == action) {
                    // A null adapter skips the cancel but not the cleanup that follows.
                    BluetoothScanDialog.bluetoothAdapter?.cancelDiscovery()
                    // Discovery is over, so the shared receiver is unregistered and
                    // receiverRegistered is cleared.
                    if (BluetoothScanDialog.receiver != null) {
                        context.unregisterReceiver(BluetoothScanDialog.receiver)
                    }
                    // The flag is cleared even when no receiver was stored.
                    BluetoothScanDialog.receiverRegistered = false
                    // addDevice(null) tells the listener that nothing was found.
                    if (BluetoothScanDialog.discoveredDevices.size == 0) {
                        (target as ScanListener?)?.addDevice(null)
                    }
                }
            }
        }
    }

    /**
     * Kind 0 matches no branch in onReceive, so a receiver of that kind ignores every broadcast.
     */
    companion object {
        /**
         * The kind a receiver gets when none is named.
         */
        const val DEFAULT_KIND = 0
    }
}

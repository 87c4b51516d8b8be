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
import app.analytics.AnalyticsService
import app.analytics.FeatureFlags
import app.bluetooth.dialog.BluetoothScanDialog
import app.bluetooth.dialog.ProgressHider
import app.core.OtaStartAction
import app.dashboard.tasks.OtaStartCoroutine
import app.listeners.ScanListener
import app.runnables.IndexedRunnable
import app.work.WorkController
import app.work.WorkRunnable
import com.bumptech.glide.d_2
import com.dordefen.printerutility.R
import com.dordefen.printerutility.ui.dashboard.DashboardActivity
import com.google.android.gms.internal.measurement.na
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ui.compat.ViewUtils

// kind selects which handler target belongs to
class MultiReceiver(
    val target: Any?,
    val kind: Int,
    ) : BroadcastReceiver() {

    constructor(listener: ScanListener) : this(listener, 3)

    constructor(service: AnalyticsService) : this(service, 4)

    override fun onReceive(context: Context?, intent: Intent?) {
        // Any kind other than 0 to 3, including 4, goes to the else branch. The target is cast to
        // the type that branch expects, and a mismatch throws ClassCastException.
        when (kind) {

            0 -> (target as BroadcastHandler).onBroadcast()
            1 -> WorkController.executor.execute(WorkRunnable(target as WorkController, 2))

            2 -> {
                val action = intent?.action
                // A missing extra gives -1. Only a download whose id equals connectionId passes
                // the check below. downloadId is null only when intent is null.
                val downloadId = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)

                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == action &&
                    downloadId != null &&
                    downloadId == (target as DashboardActivity).connectionId
                ) {
                    val downloadManager =
                        context?.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

                    val query = DownloadManager.Query()
                    query.setFilterById((target as DashboardActivity).connectionId)

                    val cursor = downloadManager.query(query)
                    // use closes the cursor even if reading throws.
                    cursor.use {
                        // Only the first row is read. The query is filtered by one id.
                        if (it.moveToNext()) {
                            val statusIndex = it.getColumnIndex(DownloadManager.COLUMN_STATUS)
                            val status = it.getInt(statusIndex)

                            when (status) {
                                DownloadManager.STATUS_SUCCESSFUL -> {
                                    d_2.j(context)?.let {
                                        ViewUtils.logApiStatus(
                                            d_2.s(context),
                                            "DownloadFirmwareFont",
                                            it,
                                            false
                                        )
                                    }
                                    val activity = (target as DashboardActivity)
                                    val dir = activity.getExternalFilesDir(
                                        Environment.DIRECTORY_DOWNLOADS
                                    )
                                    // Only the first entry that listFiles returns in the app's
                                    // downloads directory is passed on.
                                    val filePath = dir?.listFiles()?.get(0)?.absolutePath

                                    if (filePath != null) {
                                        val job = OtaStartCoroutine(
                                            activity = activity,
                                            filePathName = filePath
                                        )
                                        // OTA start runs on Dispatchers.IO, off the main thread
                                        // where onReceive is called.
                                        CoroutineScope(Dispatchers.IO).launch(block = OtaStartAction(job))
                                    }
                                }

                                DownloadManager.STATUS_FAILED -> {
                                    val errorMsg = d_2.j(context)
                                    errorMsg?.let {
                                        ViewUtils.logApiStatus(
                                            d_2.s(context),
                                            "DownloadFirmwareFont",
                                            it,
                                            false
                                        )
                                    }
                                    val activity = (target as DashboardActivity)
                                    activity.commandSender?.stop()
                                    val message = activity.getString(R.string.download_fail)
                                    d_2.K(activity, message)
                                }

                            }
                        }
                    }
                }
            }

            3 -> {
                // Fails at once on a null context. The context is needed below to unregister the
                // receiver.
                context!!
                val action = intent!!.action
                if (BluetoothDevice.ACTION_FOUND == action) {
                    val device =
                        intent.getParcelableExtra<BluetoothDevice?>(BluetoothDevice.EXTRA_DEVICE)
                    if (device != null) {
                        // Only devices whose major class is IMAGING are offered.
                        if (device.bluetoothClass.majorDeviceClass == BluetoothClass.Device.Major.IMAGING) {
                            // foundDevices must be non-null here or !! throws. A device already
                            // listed is skipped, so repeated ACTION_FOUND broadcasts add it once.
                            val alreadyFound =
                                BluetoothScanDialog.foundDevices!!.contains(device)
                            if (!alreadyFound) {
                                (target as BluetoothScanDialog?)?.addDevice(device)
                                // Each newly added device schedules ProgressHider(0) on the main
                                // looper 2000 ms later.
                                Handler(Looper.getMainLooper()).postDelayed(
                                    ProgressHider(0),
                                    2000
                                )
                            }
                        }
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED == action) {
                    BluetoothScanDialog.adapter?.cancelDiscovery()
                    // Discovery is over, so the shared receiver is unregistered and isScanning is
                    // cleared.
                    if (BluetoothScanDialog.receiver != null) {
                        context.unregisterReceiver(BluetoothScanDialog.receiver)
                    }
                    BluetoothScanDialog.isScanning = false
                    // A null foundDevices never equals 0, so addDevice(null) runs only for an
                    // empty, non-null list.
                    if (BluetoothScanDialog.foundDevices?.size == 0) {
                        (target as BluetoothScanDialog?)?.addDevice(null)
                    }
                }
            }

            else -> {
                // A null intent or a null action is only logged as a warning.
                if (intent == null) {
                    val logger = (target as AnalyticsService).logger
                    AnalyticsService.checkInitialized(logger)
                    logger.warning.log("App receiver called with null intent")
                } else {
                    val action = intent.getAction()
                    if (action == null) {
                        val logger = (target as AnalyticsService).logger
                        AnalyticsService.checkInitialized(logger)
                        logger.warning.log(
                            "App receiver called with null action"
                        )
                    } else if ("com.google.android.gms.measurement.TRIGGERS_AVAILABLE" == action) {
                        val service = target as AnalyticsService
                        na.a()
                        // Trigger broadcasts are ignored without a log entry unless the TRIGGERS
                        // flag is enabled.
                        if (service.config.isEnabled(
                                null,
                                FeatureFlags.TRIGGERS
                            )
                        ) {
                            val logger = service.logger
                            AnalyticsService.checkInitialized(logger)
                            logger.debug.log(
                                "App receiver notified triggers are available"
                            )
                            val scheduler = service.scheduler
                            AnalyticsService.checkInitialized(scheduler)
                            scheduler.post(IndexedRunnable(service, 14))
                        }
                    } else {
                        val logger = (target as AnalyticsService).logger
                        AnalyticsService.checkInitialized(logger)
                        logger.warning.log("App receiver called with unknown action")
                    }
                }
            }

        }
    }

    companion object {
        /**
         * Kind 0 expects target to be a BroadcastHandler.
         */
        const val DEFAULT_KIND = 0
    }
}

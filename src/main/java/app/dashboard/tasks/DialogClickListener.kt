/*
 * Turns a press on a dashboard dialog button into the action picked by the constructor's action
 * code, and every branch dismisses the dialog first. For code 1 it looks through
 * activity.firmwareList for an entry matching activity.updateType. It then hands that entry's url
 * to the system DownloadManager and keeps the returned id in activity.downloadId. If no list or no
 * matching entry is found, it hides again the loading indicator it showed at the start. Activity
 * state is read at click time, so updateType, firmwareList and deviceName must be set before the
 * button is pressed.
 */
package app.dashboard.tasks

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.view.View
import com.dordefen.printerutility.ui.dashboard.DashboardActivity
import com.rt.printerlibrary.bean.BluetoothEdrConfigBean
import app.core.UpdateType
import androidx.appcompat.app.AlertDialog
import actions.ConnectAction

/**
 * Handles a click on a dashboard dialog's button. The action value picks the behaviour: 1 downloads
 * an update file, 0 opens the device scanner, and 2 or any other value disconnects the printer.
 */
class DialogClickListener(
    private val dialog: AlertDialog,
    private val activity: DashboardActivity,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            1 -> {
                dialog.dismiss()
                // Loading is shown before the lookup. Every path that does not enqueue a download
                // hides it again below, so after an enqueue it is left showing.
                activity.loadingController?.showLoading(activity, ConnectAction.UPDATING)
                // firmwareList is lateinit and may not be set yet
                val data = try {
                    activity.firmwareList
                } catch (e: UninitializedPropertyAccessException) {
                    null
                }
                // A list that was never assigned (null here) and an empty list both go to the
                // hideLoading call in the else branch.
                if (data.isNullOrEmpty().not()) {
                    /** File name saved while updating firmware/printer font/Bluetooth **/
                    var url: String? = null
                    // fileName becomes the saved file name and url the download URL. Both stay
                    // null unless an entry matches. forEach does not stop at a match, so the last
                    // matching entry wins.
                    var fileName: String? = null

                    /** while updating firmware/printer font/Bluetooth **/
                    when (activity.updateType) {
                        UpdateType.FIRMWARE -> {
                            // A match needs type "Firmware" and a model equal to deviceName, both
                            // compared ignoring case. For example, type "FIRMWARE" with model
                            // "abc" matches deviceName "ABC".
                            activity.firmwareList.forEach { response ->
                                if ("Firmware".equals(
                                        response.type,
                                        ignoreCase = true
                                    ) && activity.deviceName.equals(
                                        response.model,
                                        ignoreCase = true
                                    )
                                ) {
                                    fileName = response.fileName
                                    url = response.url
                                }
                            }
                        }

                        UpdateType.FONT -> {
                            activity.firmwareList.forEach { response ->
                                if ("Font".equals(
                                        response.type,
                                        ignoreCase = true
                                    ) && activity.deviceName.equals(
                                        response.model,
                                        ignoreCase = true
                                    )
                                ) {
                                    fileName = response.fileName
                                    url = response.url
                                }
                            }
                        }

                        UpdateType.BLE -> {
                            val bluetoothEdrConfigBean =
                                activity.selectedDeviceConfig as BluetoothEdrConfigBean
                            // BLE entries are matched on type alone, with no model check against
                            // deviceName.
                            activity.firmwareList.forEach { response ->
                                if ("BLE".equals(
                                        response.type,
                                        ignoreCase = true
                                    )
                                ) {
                                    fileName = response.fileName
                                    url = response.url
                                }
                            }
                        }

                        else -> {}
                    }
                    // Both values must be found. A matching entry whose fileName or url is null
                    // ends the same way as no match: loading is hidden and nothing is downloaded.
                    if (fileName != null && url != null) {
                        val downloadManager =
                            activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                        val externalFileDir =
                            activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                        // Deletes the app's external Downloads folder and everything in it, so
                        // earlier downloads are gone before the new file is saved there under
                        // fileName.
                        externalFileDir?.let { file ->
                            if (file.exists()) {
                                Log.d("TAG", "downloadFile: ${file.listFiles().size}")
                                file.deleteRecursively()
                            }
                        }
                        // set the custom filename
                        val request =
                            DownloadManager.Request(Uri.parse(url)).setAllowedOverMetered(true)
                                .setAllowedOverRoaming(true)
                                .setDestinationInExternalFilesDir(
                                    activity,
                                    Environment.DIRECTORY_DOWNLOADS,
                                    fileName
                                )
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                        // enqueue returns an id right away while the system service carries out
                        // the download, and the id is kept on the activity.
                        activity.downloadId = downloadManager.enqueue(request)
                    } else activity.loadingController?.hideLoading()
                } else {
                    activity.loadingController?.hideLoading()
                }
            }

            0 -> {
                dialog.dismiss()
                activity.showDeviceScanner()
            }

            2 -> {
                dialog.dismiss()
                activity.disconnectPrinter()
            }

            else -> {
                dialog.dismiss()
                activity.disconnectPrinter()
            }
        }
    }
}

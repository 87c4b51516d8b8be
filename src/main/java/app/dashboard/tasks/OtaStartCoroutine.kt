/*
 * Applies an update file to the printer according to activity.updateType, then reports the outcome
 * on the main thread. The update step runs inside runCatching. Any exception, including those the
 * try blocks print and rethrow, leads to UpdateFailureCoroutine. Normal completion leads to
 * UpdateSuccessCoroutine with the same filePath. An updateType other than FIRMWARE, FONT or BLE
 * does nothing and still counts as success.
 */
package app.dashboard.tasks

import android.os.Build
import android.util.Log
import com.dordefen.printerutility.ui.dashboard.DashboardActivity
import app.core.UpdateType
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import updater.PrinterCommandWriter
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.file.Files

suspend fun otaStartCoroutine(activity: DashboardActivity, filePath: String?) {
    runCatching {
        when (activity.updateType) {
            UpdateType.FIRMWARE -> {
                // Exceptions here are printed and rethrown, so they lead to onFailure. This
                // includes a null filePath.
                try {
                    PrinterCommandWriter.updateFirmware(filePath!!)
                } catch (e: Exception) {
                    e.printStackTrace()
                    throw e
                }
            }

            UpdateType.FONT -> {
                try {
                    PrinterCommandWriter.updateFont(filePath!!)
                } catch (e: Exception) {
                    e.printStackTrace()
                    throw e
                }
            }

            UpdateType.BLE -> {
                // A null filePath throws here, outside the try, and still reaches onFailure
                // through runCatching.
                val file = File(filePath)
                try {
                    val bytes =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Files.readAllBytes(file.toPath())
                        else {
                            // Below API 26 the file is read by hand into a buffer sized from its
                            // length, and readFully throws if fewer bytes arrive.
                            val buffer = ByteArray(file.length().toInt())
                            DataInputStream(FileInputStream(file)).use { it.readFully(buffer) }
                            buffer
                        }

                    Log.i("TAG", "start ota $bytes")
                } catch (e: IOException) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                    throw e
                }
            }

            else -> {}
        }
    }.onSuccess {
        withContext(Dispatchers.Main) {
            UpdateSuccessCoroutine(activity, filePath, null).invoke(this, null)
        }
    }.onFailure {
        withContext(Dispatchers.Main) {
            UpdateFailureCoroutine(activity, null).invoke(this, null)
        }
    }
}

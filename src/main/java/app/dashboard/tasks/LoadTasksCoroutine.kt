/*
 * Runs PrinterInfoLauncher and BleVersionLauncher as two concurrent async jobs in the caller's
 * scope and returns once both have finished.
 */
package app.dashboard.tasks

import com.dordefen.printerutility.ui.dashboard.DashboardActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun CoroutineScope.loadTasksCoroutine(activity: DashboardActivity) {
    val printerInfoTask = async { PrinterInfoLauncher(activity, null).invoke(this, null) }
    val bleVersionTask = async { BleVersionLauncher(activity, null).invoke(this, null) }
    printerInfoTask.await()
    bleVersionTask.await()
}

/*
 * Sends text to the printer on the calling dispatcher, then switches to Main to run either the
 * success or the failure handler.
 */
package app.dashboard.tasks

import com.dordefen.printerutility.ui.dashboard.DashboardActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import updater.PrinterCommandWriter
import kotlin.jvm.internal.Ref

suspend fun printTextCoroutine(text: Ref.ObjectRef<String>, activity: DashboardActivity) {
    // A failure from printText reaches the failure handler; only a sent text reports success.
    runCatching {
        // printText runs on whatever dispatcher called this function, and the ref's element is
        // read when the send starts.
        PrinterCommandWriter.printText(text.element)
    }.onSuccess {
        withContext(Dispatchers.Main) {
            printSuccessCoroutine(activity)
        }
    }.onFailure {
        withContext(Dispatchers.Main) {
            UpdateFailureCoroutine(activity, null).invoke(this, null)
        }
    }
}

package app.dashboard.tasks

import com.dordefen.printerutility.ui.dashboard.DashboardActivity
import com.rt.printerlibrary.cmd.ZplFactory
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes three settings commands to the printer, then reports the outcome through
 * SettingsUpdateResultTask.
 */
class SendPrinterCommandsTask(private val activity: DashboardActivity) {
    suspend fun run() {
        // Stays false when there is no printer or no appended command bytes.
        val updateSucceeded = Ref.BooleanRef()

        activity.printer?.let { printer ->
            // Three settings commands: 0x1F followed by 'D', 'E', 'F' and their values
            ZplFactory().create().apply {
                append(byteArrayOf(31, 68, "1".toByte()))
                append(byteArrayOf(31, 69, "9".toByte()))
                append(byteArrayOf(31, 70, "6".toByte()))
            }.getAppendCmds()?.also {
                // The flag records only whether writeMsgAsync threw, not whether the printer
                // finished the write.
                kotlin.runCatching {
                    printer.writeMsgAsync(it)
                    updateSucceeded.element = true
                }.onFailure {
                    updateSucceeded.element = false
                }
            }
        }

        // The result task updates views and shows dialogs, so it runs on Main.
        withContext(Dispatchers.Main) {
            SettingsUpdateResultTask(activity, updateSucceeded).run()
        }
    }
}

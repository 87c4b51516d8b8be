/*
 * Sends a three-byte command built by a ZPL command factory to activity.printer, then passes the
 * result to mediaTypeUpdatedCoroutine on the main thread. status starts false and turns true only
 * when writeMsgAsync returns without throwing. A missing printer or null command bytes are
 * therefore reported as failure.
 */
package app.dashboard.tasks

import com.dordefen.printerutility.ui.dashboard.DashboardActivity
import com.rt.printerlibrary.cmd.ZplFactory
import com.rt.printerlibrary.factory.cmd.CmdFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

suspend fun sendZplCommandCoroutine(activity: DashboardActivity, commandCode: String) {
    val status = Ref.BooleanRef()
    if (activity.printer != null) {
        // ZPl factory
        val cmdFactory: CmdFactory = ZplFactory()
        val cmd = cmdFactory.create()
        // commandCode is parsed as a decimal number and must fit in a byte (-128 to 127). For
        // example, "3" gives 3, while "200" throws before anything is sent.
        cmd.append(
            byteArrayOf(
                0x1F,
                0x44,
                commandCode.toByte()
            )
        )
        var commandBytes = cmd.appendCmds
        if (commandBytes != null) {
            activity.printer?.let { printer ->
                val response = printer.runCatching {
                    writeMsgAsync(commandBytes)
                    return@runCatching
                }
                if (response.isFailure) {
                    status.element = false
                } else {
                    status.element = true
                }
            }
        }
    }
    withContext(Dispatchers.Main) {
        mediaTypeUpdatedCoroutine(activity, status)
    }
}

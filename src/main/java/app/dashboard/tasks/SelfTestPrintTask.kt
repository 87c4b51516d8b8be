/*
 * Builds a self-test job for the current printer command set and writes it to the shared
 * BaseApplication.printer. It then shows the success feedback on the main thread. The command
 * factory is chosen from BaseApplication.printerType. The write is skipped when no printer is set,
 * but the success step still runs.
 */
package app.dashboard.tasks

import android.util.Log
import com.dordefen.printerutility.app.BaseApplication
import com.dordefen.printerutility.ui.dashboard.DashboardActivity
import com.rt.printerlibrary.cmd.CpclFactory
import com.rt.printerlibrary.cmd.EscFactory
import com.rt.printerlibrary.cmd.PinFactory
import com.rt.printerlibrary.cmd.TscFactory
import com.rt.printerlibrary.cmd.ZplFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SelfTestPrintTask(private val activity: DashboardActivity) {
    suspend fun run() {
        Log.i("TAG", "BaseApplication.getCurrentCmdType() ${BaseApplication.printerType}")

        // Values 1, 2 and 5 send a header, two line feeds and the self-test; 3 sends only the
        // self-test; 4 sends the self-test then one line feed; any other value sends nothing.
        when (BaseApplication.printerType) {
            1 -> EscFactory().create().apply {
                append(getHeaderCmd())
                append(getLFCRCmd())
                append(getLFCRCmd())
                append(getSelfTestCmd())
            }.also { cmd ->
                BaseApplication.printer?.writeMsgAsync(cmd.getAppendCmds())
            }

            2 -> TscFactory().create().apply {
                append(getHeaderCmd())
                append(getLFCRCmd())
                append(getLFCRCmd())
                append(getSelfTestCmd())
            }.also { cmd ->
                BaseApplication.printer?.writeMsgAsync(cmd.getAppendCmds())
            }

            3 -> CpclFactory().create().apply {
                append(getSelfTestCmd())
            }.also { cmd ->
                BaseApplication.printer?.writeMsgAsync(cmd.getAppendCmds())
            }

            4 -> ZplFactory().create().apply {
                append(getSelfTestCmd())
                append(getLFCRCmd())
            }.also { cmd ->
                BaseApplication.printer?.writeMsgAsync(cmd.getAppendCmds())
            }

            5 -> PinFactory().create().apply {
                append(getHeaderCmd())
                append(getLFCRCmd())
                append(getLFCRCmd())
                append(getSelfTestCmd())
            }.also { cmd ->
                BaseApplication.printer?.writeMsgAsync(cmd.getAppendCmds())
            }
        }

        // Main is needed because PrintSuccessTask shows a toast and touches the loading view; its
        // two-second delay suspends rather than blocks the main thread.
        withContext(Dispatchers.Main) {
            PrintSuccessTask(activity).run()
        }
    }
}

/*
 * After a fixed wait, closes the loader and reports the settings write through a boolean ref
 * shared with the writer.
 */
package app.dashboard.tasks

import com.dordefen.printerutility.util.AppUtils
import com.dordefen.printerutility.R
import com.dordefen.printerutility.ui.dashboard.DashboardActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/**
 * Reports the outcome of the settings write, reading the flag only after the delay.
 */
class SettingsUpdateResultTask(
    private val activity: DashboardActivity,
    private val updateSucceeded: Ref.BooleanRef
) {
    /**
     * The ref lets the writer set the flag after this task is built. A write still unfinished at 3
     * s, with the flag still false, is reported as failed.
     */
    suspend fun run() {
        // Waits 3 s before dismissing the dialog and reporting.
        delay(3000)

        // Touches views, so this must run on the main dispatcher.
        activity.loadingController?.hideLoading()

        if (updateSucceeded.element) {
            // On success the settings checkbox is ticked, a toast confirms it, and the reconnect
            // dialog is offered.
            activity.binding.included.includeSetting.checkBox.isChecked = true
            AppUtils.showToast(activity, activity.getString(R.string.update_printer_success_msg))
            DashboardActivity.showReconnectDialog(activity)
        } else {
            AppUtils.showToast(activity, activity.getString(R.string.something_went_wrong))
        }
    }
}

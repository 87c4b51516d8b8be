/*
 * Waits two seconds, shows the print-success toast, then hides the activity's loading indicator
 * when a loadingController is present.
 */
package app.dashboard.tasks

import com.dordefen.printerutility.util.AppUtils
import com.dordefen.printerutility.R
import com.dordefen.printerutility.ui.dashboard.DashboardActivity
import kotlinx.coroutines.delay

class PrintSuccessTask(private val activity: DashboardActivity) {
    suspend fun run() {
        delay(2000)

        AppUtils.showToast(activity, activity.getString(R.string.print_success))

        activity.loadingController?.hideLoading()
    }
}

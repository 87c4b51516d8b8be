/*
 * Waits three seconds, hides loading and shows a toast chosen by status.element; only when it is
 * true does it also open the reconnect dialog. status is read after the delay, so a value set
 * during the wait is still seen.
 */
package app.dashboard.tasks

import com.dordefen.printerutility.util.AppUtils
import com.dordefen.printerutility.R
import com.dordefen.printerutility.ui.dashboard.DashboardActivity
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

suspend fun mediaTypeUpdatedCoroutine(activity: DashboardActivity, status: Ref.BooleanRef) {
    delay(3000)
    activity.loadingController?.hideLoading()
    if (status.element) {
        AppUtils.showToast(activity, activity.getString(R.string.media_type_updated))
        DashboardActivity.showReconnectDialog(activity)
    } else {
        AppUtils.showToast(activity, activity.getString(R.string.something_went_wrong))
    }
}

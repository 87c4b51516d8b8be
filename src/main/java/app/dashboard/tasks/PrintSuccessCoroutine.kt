package app.dashboard.tasks

import com.dordefen.printerutility.util.AppUtils
import com.dordefen.printerutility.R
import com.dordefen.printerutility.ui.dashboard.DashboardActivity
import kotlinx.coroutines.delay

suspend fun printSuccessCoroutine(activity: DashboardActivity) {
    // Waits two seconds before calling AppUtils.showToast and hiding loading.
    delay(2000)
    AppUtils.showToast(activity, activity.getString(R.string.print_success))
    activity.loadingController?.hideLoading()
}

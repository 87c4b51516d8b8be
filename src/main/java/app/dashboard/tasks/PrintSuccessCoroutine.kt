package app.dashboard.tasks

import com.bumptech.glide.d_2
import com.dordefen.printerutility.R
import com.dordefen.printerutility.ui.dashboard.DashboardActivity
import kotlinx.coroutines.delay

suspend fun printSuccessCoroutine(activity: DashboardActivity) {
    // Waits two seconds before calling d_2.K and hiding loading.
    delay(2000)
    d_2.K(activity, activity.getString(R.string.print_success))
    activity.loadingController?.hideLoading()
}

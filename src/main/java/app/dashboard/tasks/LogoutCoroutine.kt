/*
 * Disconnects the printer and hides loading, then after 500 ms does one of two things. If
 * logoutView's text is anything other than "Logout", it ends the process. Otherwise it shows a
 * logout toast, removes the "loggedinuser" preference and replaces the dashboard with
 * LoginActivity.
 */
package app.dashboard.tasks

import android.content.Intent
import androidx.appcompat.widget.AppCompatTextView
import com.dordefen.printerutility.util.AppUtils
import com.dordefen.printerutility.R
import com.dordefen.printerutility.ui.dashboard.DashboardActivity
import com.dordefen.printerutility.ui.login.LoginActivity
import kotlinx.coroutines.delay
import kotlin.system.exitProcess

suspend fun logoutCoroutine(activity: DashboardActivity, logoutView: AppCompatTextView) {
    activity.disconnectPrinter()
    activity.loadingController?.hideLoading()
    delay(500)
    if (logoutView.text.equals("Logout").not()) {
        exitProcess(0)
    }
    AppUtils.showToast(activity, activity.getString(R.string.logout_msg))
    val shared = activity.sharedPref
    val editor = shared.prefs.edit()
    editor.remove("loggedinuser").apply()
    activity.startActivity(Intent(activity, LoginActivity::class.java))
    activity.finish()
}

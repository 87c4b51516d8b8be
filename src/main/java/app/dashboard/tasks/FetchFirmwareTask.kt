/*
 * Fetches the latest firmware from the view model's firmwareRepository and posts the outcome on
 * model.loadingState as an ApiResult: the result itself on success, an error message otherwise. A
 * socket timeout gets its own connection message. A JalvaliaException with error code 12 or 28
 * hands off to a fresh login with the stored credentials instead of posting.
 */
package app.dashboard.tasks

import app.core.UpdateType
import app.network.ApiResult
import app.network.ResultStatus
import com.dordefen.printerutility.util.AppUtils
import com.dordefen.printerutility.ui.dashboard.DashBoardViewModel
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jalvalia.android.api.JalvaliaException
import ui.compat.ViewUtils

/**
 * Loads firmware into loadingState; API status is logged only when userName is non-null.
 */
class FetchFirmwareTask(
    private val model: DashBoardViewModel,
    private val userName: String?
) {
    suspend fun run() {
        try {
            val repository = model.firmwareRepository
            val result = repository.fetchLatestFirmware()
            // An empty result is treated like a failure: ERROR with the generic retry message and
            // no data.
            if (result.isNotEmpty()) {
                model.loadingState.postValue(ApiResult(ResultStatus.SUCCESS, result, null))
            } else {
                model.loadingState.postValue(
                    ApiResult(ResultStatus.ERROR, null, "Something went wrong. \nPlease try again.")
                )
            }
            // This passes true on both the non-empty and the empty outcome; both catch branches
            // pass false.
            userName?.let {
                ViewUtils.logApiStatus(
                    AppUtils.getVersionName(model.context),
                    "GetFirmwareForMattPrinters",
                    it,
                    true
                )
            }
        } catch (e: java.net.SocketTimeoutException) {
            // This clause sits before the general Exception one because Kotlin takes the first
            // matching catch; in the other order, timeouts would get the generic message.
            FirebaseCrashlytics.getInstance().recordException(e)
            model.loadingState.postValue(
                ApiResult(
                    ResultStatus.ERROR,
                    null,
                    "Could not connect to server, Please try again after sometime."
                )
            )
            userName?.let {
                ViewUtils.logApiStatus(
                    AppUtils.getVersionName(model.context),
                    "GetFirmwareForMattPrinters",
                    it,
                    false
                )
            }
        } catch (e: Exception) {
            // Every non-timeout failure is recorded to Crashlytics before any branching, the
            // re-login case included.
            FirebaseCrashlytics.getInstance().recordException(e)
            // A JalvaliaException's code picks what is posted; any other exception type posts the
            // generic error.
            if (e is JalvaliaException) {
                if (e.error != null) {
                    val errorCode = e.error.code
                    // Only codes 12 and 28 re-login; code 5, for example, falls to the else branch
                    // and posts the generic error.
                    if (errorCode == 12 || errorCode == 28) {
                        // Username and password are read at index 0 and 1. If either is null,
                        // nothing is posted or retried, and only the status log below runs.
                        val userCredentials = model.getCredentials()
                        val username = userCredentials[0]
                        val password = userCredentials[1]
                        if (username != null && password != null) {
                            // The retry is left to loginUser with LATESTFIRMWARE; this task posts
                            // nothing to loadingState on this path.
                            model.loginUser(username, password, UpdateType.LATESTFIRMWARE)
                        }
                    } else {
                        model.loadingState.postValue(
                            ApiResult(
                                ResultStatus.ERROR,
                                null,
                                "Something went wrong. \nPlease try again."
                            )
                        )
                    }
                } else {
                    model.loadingState.postValue(
                        ApiResult(
                            ResultStatus.ERROR,
                            null,
                            "Something went wrong. \nPlease try again."
                        )
                    )
                }
            } else {
                model.loadingState.postValue(
                    ApiResult(ResultStatus.ERROR, null, "Something went wrong. \nPlease try again.")
                )
            }
            userName?.let {
                ViewUtils.logApiStatus(
                    AppUtils.getVersionName(model.context),
                    "GetFirmwareForMattPrinters",
                    it,
                    false
                )
            }
        }
    }
}

/*
 * Runs one firmware-and-font lookup as a suspend call and reports outcomes through
 * model.resultLiveData rather than by return value. The encoded query map goes to the repository
 * on the IO dispatcher, and success needs a non-empty list. Crashlytics records every caught
 * exception. API status is logged only when a user name was given, true once a response arrives
 * and false on failure.
 */
package app.dashboard.tasks

import app.network.ApiResult
import app.network.ResultStatus
import com.dordefen.printerutility.util.AppUtils
import com.dordefen.printerutility.ui.dashboard.DashBoardViewModel
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jalvalia.android.api.JalvaliaException
import ui.compat.ViewUtils
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches the firmware and font files offered for a printer; every outcome is posted to resultLiveData.
 */
class FetchFirmwareFontsTask(
    private val model: DashBoardViewModel,
    private val firmwareVersion: String,
    private val font: String,
    private val bleVersion: String,
    private val myKey: String,
    private val chipset: String,
    private val printerModel: String,
    private val userName: String?
) {
    /**
     * postValue may be called from any thread; LiveData delivers on the main thread and keeps only
     * the last value if several posts land before delivery.
     */
    suspend fun run() {
        try {
            // The offline check runs before any request and returns early without logging API
            // status.
            if (!model.networkHelper.isNetworkAvailable()) {
                model.resultLiveData.postValue(
                    ApiResult(
                        ResultStatus.ERROR,
                        null,
                        "Please check your internet connectivity and try again."
                    )
                )
                return
            }
            // Only firmware, font and BLE version are URL-encoded as UTF-8, so "1.0 beta" becomes
            // "1.0+beta"; myKey, chipset and printerModel are passed as given.
            val firmwareVersion = URLEncoder.encode(firmwareVersion, "UTF-8")
            val font = URLEncoder.encode(font, "UTF-8")
            val bleVersion = URLEncoder.encode(bleVersion, "UTF-8")

            // The encoded locals shadow the constructor properties, so the map gets the encoded
            // forms. mapOf keeps insertion order, so the repository builds
            // "?BLEVersion=…&FirmwareVersion=…&Font=…" and so on in this order.
            mapOf(
                "BLEVersion" to bleVersion,
                "FirmwareVersion" to firmwareVersion,
                "Font" to font,
                "MyKey" to myKey,
                "PrinterChipset" to chipset,
                "PrinterModel" to printerModel
            ).also { params ->
                val repository = model.firmwareRepository
                // The request is moved to the IO dispatcher whatever dispatcher run() is called
                // from.
                val result = withContext(Dispatchers.IO) {
                    // fetchFirmwareFonts declares JalvaliaException for server errors, which the
                    // handler below sorts by code.
                    repository.fetchFirmwareFonts(params)
                }

                // An empty list is treated as an error, not as "no files".
                if (result.size > 0) {
                    model.resultLiveData.postValue(ApiResult(ResultStatus.SUCCESS, result, null))
                } else {
                    model.resultLiveData.postValue(
                        ApiResult(ResultStatus.ERROR, null, "Something went wrong. \nPlease try again.")
                    )
                }

                // Status true is logged after any response, including an empty list that posted an
                // error.
                userName?.let {
                    ViewUtils.logApiStatus(
                        AppUtils.getVersionName(model.context),
                        "GetFirmwareFontsByPrinterModel",
                        it,
                        true
                    )
                }
            }
        } catch (e: java.net.SocketTimeoutException) {
            // Timeouts get their own connection message, distinct from other failures.
            FirebaseCrashlytics.getInstance().recordException(e)
            model.resultLiveData.postValue(
                ApiResult(
                    ResultStatus.ERROR,
                    null,
                    "Could not connect to server, Please try again after sometime."
                )
            )
            userName?.let {
                ViewUtils.logApiStatus(
                    AppUtils.getVersionName(model.context),
                    "GetFirmwareFontsByPrinterModel",
                    it,
                    false
                )
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            // A JalvaliaException's code picks what is posted; any other exception type posts the
            // generic error.
            if (e is JalvaliaException) {
                // A JalvaliaException without an error object gets the same generic message as any
                // other code.
                if (e.error != null) {
                    val errorCode = e.error.code
                    // Codes 12 and 28 post the literal message "relogin" instead of logging in
                    // here, so observers must match that exact string.
                    if (errorCode == 12 || errorCode == 28) {
                        model.resultLiveData.postValue(ApiResult(ResultStatus.ERROR, null, "relogin"))
                    } else {
                        model.resultLiveData.postValue(
                            ApiResult(
                                ResultStatus.ERROR,
                                null,
                                "Something went wrong. \nPlease try again."
                            )
                        )
                    }
                } else {
                    model.resultLiveData.postValue(
                        ApiResult(
                            ResultStatus.ERROR,
                            null,
                            "Something went wrong. \nPlease try again."
                        )
                    )
                }
            } else {
                model.resultLiveData.postValue(
                    ApiResult(ResultStatus.ERROR, null, "Something went wrong. \nPlease try again.")
                )
            }
            // Every failure path logs status false.
            userName?.let {
                ViewUtils.logApiStatus(
                    AppUtils.getVersionName(model.context),
                    "GetFirmwareFontsByPrinterModel",
                    it,
                    false
                )
            }
        }
    }
}

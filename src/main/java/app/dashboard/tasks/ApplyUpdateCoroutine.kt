package app.dashboard.tasks

import com.dordefen.printerutility.ui.dashboard.DashboardActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import updater.StringUtils2
import kotlin.jvm.internal.Ref

suspend fun applyUpdateCoroutine(mPath: Ref.ObjectRef<String>, activity: DashboardActivity) {
    // Any failure from printFile is discarded, so the success handler always runs.
    runCatching {
        StringUtils2.printFile(mPath.element)
    }
    withContext(Dispatchers.Main) {
        printSuccessCoroutine(activity)
    }
}

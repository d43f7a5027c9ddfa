/*
 * Models one task both as a row in the task table and as the model sent to the UI. Its twelve
 * fields line up, in the same order, with COLUMNS and values(): TaskStore writes rows from
 * values() and reads them back through from(). Each update method changes fields and then saves
 * the whole task through TaskStore, which also notifies observers. install and startApp hand the
 * stored APK or package to the system.
 */
package app.task.core.model

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import app.task.core.util.PackageUtils
import app.task.model.ProgressTaskModel
import com.wellenex.skin.opt.adtask.store.TaskStore
import com.wellenex.skin.opt.state.TaskState
import java.io.File

class TaskInfo(
    val taskId: String,
    var state: TaskState = TaskState.NOTHING,
    var reward: String? = null,
    var retentionReward: String? = null,
    var retentionRewardTime: String? = null,
    var appName: String? = null,
    var iconUrl: String? = null,
    var packageName: String? = null,
    var downloadUrl: String? = null,
    var sdkPath: String? = null,
    var manualPath: String? = null,
    var msg: String? = null,
) {
    companion object {
        /**
         * This order must match values() and the constructor order used by from; reordering one
         * list without the others shifts every field.
         */
        val COLUMNS = listOf(
            "taskId", "state", "reward", "retentionReward", "retentionRewardTime", "appName",
            "iconUrl", "packageName", "downloadUrl", "sdkPath", "manualPath", "msg"
        )

        /** Reads a task from any source that answers a value by column name. */
        fun from(get: (String) -> String?): TaskInfo {
            // v[0] is taskId and must be present, or the !! throws; a missing or unknown state
            // becomes NOTHING through TaskState.of.
            val v = COLUMNS.map(get)
            return TaskInfo(v[0]!!, TaskState.of(v[1]), v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11])
        }
    }

    val isFileInstall: Boolean get() = PackageUtils.isInstalled(packageName)

    fun values(): List<String?> = listOf(
        taskId, state.value, reward, retentionReward, retentionRewardTime, appName,
        iconUrl, packageName, downloadUrl, sdkPath, manualPath, msg
    )

    /**
     * The order differs from the constructor's here: retentionRewardTime is passed before
     * retentionReward.
     */
    fun toModel() = ProgressTaskModel(taskId, state.value, reward, retentionRewardTime, retentionReward, iconUrl, appName, msg)

    fun updateState(state: TaskState) {
        this.state = state
        TaskStore.save(this)
    }

    fun updateManual(path: String) {
        manualPath = path
        TaskStore.save(this)
    }

    fun updateSDKInfo(bundle: String?, appName: String?, icon: String?, downloadUrl: String?, savePath: String?) {
        packageName = bundle
        this.appName = appName
        iconUrl = icon
        this.downloadUrl = downloadUrl
        sdkPath = savePath
        TaskStore.save(this)
    }

    fun startApp(activity: Activity): Boolean {
        val intent = activity.packageManager.getLaunchIntentForPackage(packageName ?: return false) ?: return false
        activity.startActivity(intent)
        return true
    }

    fun install(activity: Activity): Boolean {
        // A manual download is tried before the SDK's file, and the first path that exists on disk
        // is used; if neither exists, the result is false.
        val apk = listOfNotNull(manualPath, sdkPath).map(::File).firstOrNull { it.exists() } ?: return false
        // The authority is the app id plus .fileprovider, so a FileProvider with that authority
        // must be declared or this call throws.
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", apk)
        activity.startActivity(
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
        return true
    }
}

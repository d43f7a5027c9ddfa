/*
 * Bundles a task id, package, APK paths and a mutable state.
 */
package app.task.core.model

import com.wellenex.skin.opt.state.TaskState

class AdStatusInfo(
    val taskId: String,
    val packageName: String?,
    val manualPath: String?,
    val sdkPath: String?,
    var state: TaskState
)

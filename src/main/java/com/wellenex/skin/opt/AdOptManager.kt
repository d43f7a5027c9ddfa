/*
 * Puts the task query, task update and ad-record singletons behind a manager tied to one activity.
 * Observe and query calls go straight to TaskQueryApi. runTaskNext loads a stored task off the
 * main thread, then on Main resets it through a StateFlowOperate listener and resumes the step
 * that matches its saved state. Companion functions read config to turn ad recording on and to set
 * its timeout.
 */
package com.wellenex.skin.opt

import androidx.fragment.app.FragmentActivity
import app.record.AdRecordRuntime
import app.task.config.ConfigStore
import app.task.model.ProgressTaskModel
import app.task.core.model.TaskInfo
import app.task.model.TaskResultList
import com.wellenex.skin.opt.adtask.TaskQueryApi
import com.wellenex.skin.opt.adtask.TaskUpdateApi
import com.wellenex.skin.opt.adtask.store.TaskStore
import com.wellenex.skin.opt.record.AdRecordStore
import com.wellenex.skin.opt.state.TaskState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AdOptManager(val activity: FragmentActivity) {
    companion object {
        private var isDebug = false

        fun setDebugMode(debug: Boolean) {
            isDebug = debug
        }

        // Recording stays enabled when the config value is missing, blank or unreadable
        private fun isRecordEnabled(): Boolean {
            return runCatching {
                ConfigStore.getConfig("ad_record_enable")?.takeIf { it.isNotBlank() }?.let { it == "1" } ?: true
            }.getOrDefault(true)
        }

        fun startRecord() {
            // Both config values are read at call time, so a config change takes effect only on
            // the next startRecord call.
            AdRecordRuntime.register(isRecordEnabled(), getRecordTimeOutSec())
        }

        fun clearRecords() {
            AdRecordStore.clear()
        }

        fun getRecordTimeOutSec(): Long {
            // A missing value falls back to 86400 seconds (24*60*60). A non-numeric value makes
            // toLong throw, and runCatching returns the same default.
            return runCatching { ConfigStore.getConfig("ad_record_time_out_sec")?.toLong() ?: (24 * 60 * 60L) }.getOrDefault(24 * 60 * 60L)
        }
    }

    fun observeTaskResults(results: (data: TaskResultList) -> Unit) {
        TaskQueryApi.observeResults(results)
    }

    fun observeTasks(result: (t: ProgressTaskModel) -> Unit) {
        TaskQueryApi.observeTasks(result)
    }

    fun queryTask(taskId: String, refresh: Boolean, result: (t: ProgressTaskModel) -> Unit) {
        TaskQueryApi.queryTask(taskId, refresh, result)
    }

    fun runTaskNext(taskId: String, result: (t: ProgressTaskModel) -> Unit) {
        launchTask(taskId) {
            if (it == null) {
                // A task missing from the store is reported as TASK_ERROR_END with every other
                // field null. Its stored state is then set to match.
                result(ProgressTaskModel(taskId, TaskState.TASK_ERROR_END.value, null, null, null, null, null, null))
                TaskUpdateApi.updateState(taskId, TaskState.TASK_ERROR_END.value)
            } else {
                result(it.toModel())
            }
        }
    }

    private fun launchTask(taskId: String, callback: (TaskInfo?) -> Unit) {
        // The listener is created on the caller's thread, before the coroutine starts, and is
        // bound to the activity.
        val listener = StateFlowOperate.createOperate(activity, callback)
        GlobalScope.launch {
            val taskInfo = TaskStore.getTask(taskId)
            // Callbacks and listener steps run on Main, while the store read stays on
            // GlobalScope's default dispatcher.
            launch(Dispatchers.Main) {
                if (taskInfo == null) {
                    callback.invoke(null)
                    return@launch
                }
                // Every found task is reset before its state-specific step runs.
                listener.onTaskReset(taskInfo)
                // States not listed fall through to onTaskError. INSTALL_END and RETENTION_END
                // both complete the task, while OPEN_END queries status instead.
                when (taskInfo.state) {
                    TaskState.PREPA_DOWNLOAD -> listener.onTaskReady(taskInfo)
                    TaskState.PLAY_VIDEO -> listener.onTaskStart(taskInfo)
                    TaskState.DOWNLOAD_ING -> listener.onTaskDownloading(taskInfo)
                    // DOWNLOAD_ERROR goes back to the ready step, the same as PREPA_DOWNLOAD.
                    TaskState.DOWNLOAD_ERROR -> listener.onTaskReady(taskInfo)
                    TaskState.DOWNLOAD_END -> listener.onTaskInstall(taskInfo)
                    TaskState.INSTALL_END -> listener.onTaskComplete(taskInfo)
                    TaskState.OPEN_END -> listener.queryTaskStatus(taskInfo)
                    TaskState.RETENTION_END -> listener.onTaskComplete(taskInfo)
                    else -> listener.onTaskError(taskInfo)
                }
            }
        }
    }
}

/*
 * Drives an ad task's state through download, install, app launch and server reporting, and serves
 * as the TaskListener for one FragmentActivity. Listener callbacks funnel into dispatchState. It
 * sends download-type states through localDownloadUpdate and all other states through
 * remoteRewardUpdate, and both paths hand the updated TaskInfo to resultCallback. A lifecycle
 * observer settles install and launch outcomes when the activity resumes, using the task and
 * launch time recorded by onTaskReady, onTaskInstall and onTaskStart. Install retry counts and the
 * installing flag live in the companion object, so every instance shares them.
 */
package com.wellenex.skin.opt

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import app.task.core.model.TaskInfo
import com.wellenex.skin.opt.listener.TaskListener
import com.wellenex.skin.opt.state.TaskState
import com.wellenex.skin.opt.state.TaskType
import com.wellenex.skin.opt.adtask.TaskQueryApi
import com.wellenex.skin.opt.adtask.TaskUpdateApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class StateFlowOperate(val activity: FragmentActivity, val resultCallback: (TaskInfo) -> Unit) : TaskListener {

    companion object {
        /**
         * Keyed by taskId and shared across instances; onTaskInstall counts repeat installs here
         * and onTaskReset zeroes an entry.
         */
        private val installRetryCounts = mutableMapOf<String, Int>()

        /**
         * Set true while a remote update waits for its server response, and cleared when that
         * response arrives.
         */
        private var installing = false
        fun setInstalling(installing: Boolean) {
            this.installing = installing
        }

        fun isInstalling(): Boolean {
            return installing
        }

        /** Saves local states one at a time, in the order they are dispatched. */
        private val localSaves = Dispatchers.IO.limitedParallelism(1)

        /**
         * Returns the listener interface; the new instance registers its lifecycle observer as
         * soon as it is constructed.
         */
        fun createOperate(activity: FragmentActivity, result: (TaskInfo) -> Unit): TaskListener =
            StateFlowOperate(activity, result)
    }

    /**
     * Task most recently handed to download or install; it is cleared on every resume.
     */
    var currentTask: TaskInfo? = null
    /**
     * Task whose app was opened by onTaskStart, paired with launchTime in epoch milliseconds; both
     * reset to null and 0 on every resume.
     */
    var launchedTask: TaskInfo? = null
    var launchTime: Long = 0

    init {
        activity.lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            fun onPause() {
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            fun onResume() {
                // Runs before the launched-task check, so a file-install task reports INSTALL_END
                // first.
                currentTask?.let {
                    if (it.isFileInstall) {
                        dispatchState(it, TaskState.INSTALL_END)
                    }
                }
                // A launch counts only after more than 15000 ms. Resuming 10 s after launch keeps
                // INSTALL_END or RETENTION_END and adds the short-experience message, while
                // resuming after 20 s moves either state to OPEN_END. Any other state becomes
                // TASK_ERROR_END in both cases.
                launchedTask?.let {
                    val elapsedTime = System.currentTimeMillis() - launchTime
                    if (launchTime <= 0 || elapsedTime <= 15000) {
                        it.msg = "体验不足15秒，请重新打开体验"
                        when (it.state) {
                            TaskState.RETENTION_END -> {
                                dispatchState(it, it.state)
                            }

                            TaskState.INSTALL_END -> {
                                dispatchState(it, it.state)
                            }

                            else -> {
                                dispatchState(it, TaskState.TASK_ERROR_END)
                            }
                        }
                    } else {
                        when (it.state) {
                            TaskState.INSTALL_END -> dispatchState(it, TaskState.OPEN_END)
                            TaskState.RETENTION_END -> dispatchState(it, TaskState.OPEN_END)
                            else -> {
                                dispatchState(it, TaskState.TASK_ERROR_END)
                            }
                        }
                    }
                }
                // Clearing after each resume keeps the same task from being reported again the
                // next time the activity comes back.
                currentTask = null
                launchedTask = null
                launchTime = 0
            }
        })
    }

    private fun localDownloadUpdate(info: TaskInfo, state: TaskState) {
        // PLAY_VIDEO and DOWNLOAD_ERROR tasks and any OPEN_END request are always saved. Otherwise
        // the numeric state value must not go backwards: current 4 with requested 3 is dropped,
        // while 4 to 4 is saved and sent again.
        if (info.state == TaskState.PLAY_VIDEO || info.state == TaskState.DOWNLOAD_ERROR || state == TaskState.OPEN_END) {
            GlobalScope.launch(localSaves) {
                info.updateState(state)
                // The local save finishes on the single-thread localSaves dispatcher before the
                // callback and server report run on the main thread; a 30005 response then
                // overrides the state with TASK_ERROR_END and the server message.
                launch(Dispatchers.Main) {
                    resultCallback(info)
                    TaskUpdateApi.updateState(info.taskId, state.value) { resp ->
                        if (resp != null && resp.code == 30005) {
                            info.msg = resp.msg
                            info.updateState(TaskState.TASK_ERROR_END)
                            resultCallback(info)
                        }
                    }
                }
            }
        } else if (state.value.toInt() >= info.state.value.toInt()) {
            GlobalScope.launch(localSaves) {
                info.updateState(state)
                launch(Dispatchers.Main) {
                    resultCallback(info)
                    TaskUpdateApi.updateState(info.taskId, state.value) { resp ->
                        if (resp != null && resp.code == 30005) {
                            info.msg = resp.msg
                            info.updateState(TaskState.TASK_ERROR_END)
                            resultCallback(info)
                        }
                    }
                }
            }
        }
    }

    private fun remoteRewardUpdate(info: TaskInfo, state: TaskState) {
        // The server must accept the state before it is stored. Code 0 saves it and notifies,
        // 30005 forces TASK_ERROR_END, and any other or missing response only passes on its
        // message and keeps the old state.
        installing = true
        TaskUpdateApi.updateState(info.taskId, state.value) { resp ->
            setInstalling(false)
            when (resp?.code) {
                0 -> {
                    GlobalScope.launch {
                        info.updateState(state)
                        launch(Dispatchers.Main) {
                            resultCallback(info)
                        }
                    }
                }

                30005 -> {
                    info.msg = resp.msg
                    info.updateState(TaskState.TASK_ERROR_END)
                    resultCallback(info)
                }

                else -> {
                    info.msg = resp?.msg
                    resultCallback(info)
                }
            }
        }
    }

    override fun onTaskStart(info: TaskInfo) {
        // If startApp fails the task ends in error; otherwise the resume observer later judges how
        // long the user stayed.
        if (info.startApp(activity)) {
            launchedTask = info
            launchTime = System.currentTimeMillis()
        } else {
            dispatchState(info, TaskState.TASK_ERROR_END)
        }
    }

    override fun onTaskComplete(info: TaskInfo) {
        // Completing a task reopens its app through the same launch path.
        onTaskStart(info)
    }

    /**
     * 记录当前任务并交给下载助手处理
     */
    override fun onTaskReady(info: TaskInfo) {
        currentTask = info
        AdDownloadHelper.handleTask(info) { t, s ->
            dispatchState(t, s)
        }
    }

    /**
     * 执行安装，重试次数超过3次时判定任务失败
     */
    override fun onTaskInstall(info: TaskInfo) {
        currentTask = info
        // The first call stores 0, and each later call adds 1 until the stored count exceeds 3.
        // Calls one to five attempt an install, and the sixth resets the count to 0 and ends the
        // task in error. An install call that returns false also ends the task in error.
        when (installRetryCounts[info.taskId]) {
            null -> {
                installRetryCounts[info.taskId] = 0
                if (!info.install(activity)) {
                    dispatchState(info, TaskState.TASK_ERROR_END)
                }
            }
            else -> {
                if (installRetryCounts[info.taskId]!! > 3) {
                    installRetryCounts[info.taskId] = 0
                    dispatchState(info, TaskState.TASK_ERROR_END)
                } else {
                    val i = installRetryCounts[info.taskId]!!
                    installRetryCounts[info.taskId] = i + 1
                    if (!info.install(activity)) {
                        dispatchState(info, TaskState.TASK_ERROR_END)
                    }
                }
            }
        }
    }

    override fun onTaskDownloading(info: TaskInfo) {
        dispatchState(info, TaskState.DOWNLOAD_ING)
    }


    override fun onTaskError(info: TaskInfo) {
        dispatchState(info, TaskState.TASK_ERROR_END)
    }

    /**
     * 未下载完成时重置该任务的安装重试次数
     */
    override fun onTaskReset(info: TaskInfo) {
        // A task at DOWNLOAD_END keeps its count, so repeated install attempts keep counting
        // toward the limit.
        if (info.state != TaskState.DOWNLOAD_END) {
            installRetryCounts[info.taskId] = 0
        }
    }

    private fun toTaskState(result: String?): TaskState {
        // Null or any unlisted status maps to TASK_ERROR_END, the same as "6".
        return when (result) {
            "3" -> TaskState.OPEN_END
            "4" -> TaskState.RETENTION_END
            "5" -> TaskState.TASK_NORMAL_END
            "6" -> TaskState.TASK_ERROR_END
            else -> TaskState.TASK_ERROR_END
        }
    }

    /**
     * 查询该任务在业务是否存在，任务状态
     */
    override fun queryTaskStatus(info: TaskInfo) {
        TaskQueryApi.queryStatus(info) { resp ->
            if (resp != null) {
                if (resp.code == 0) {
                    // The status is converted to text before mapping, so a status of 4 becomes
                    // RETENTION_END.
                    dispatchState(info, toTaskState(resp.data?.status?.toString()))
                } else {
                    info.msg = resp.msg
                    // On a non-zero code the current state is dispatched again, so the message
                    // reaches resultCallback through the normal update path.
                    dispatchState(info, info.state)
                }
            } else {
                info.msg = "网络异常，请重试"
                dispatchState(info, info.state)
            }
        }
    }


    fun dispatchState(info: TaskInfo, state: TaskState) {
        // Only LOCAL_DOWNLOAD states are saved before the server replies; every other type waits
        // for server acceptance in remoteRewardUpdate.
        if (state.type == TaskType.LOCAL_DOWNLOAD) {
            localDownloadUpdate(info, state)
        } else {
            remoteRewardUpdate(info, state)
        }
    }

}

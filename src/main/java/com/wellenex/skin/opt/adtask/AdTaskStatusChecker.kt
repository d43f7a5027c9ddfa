/*
 * Decides, from a stored AdStatusInfo and the installed packages, which state an ad task should
 * move to and whether it is still usable, and reports this as a CheckTaskUpdateState through a
 * callback. checkAdStatus and status codes "0" to "2" of updateStatus both go through handleState,
 * which only reads its input. Codes "3" and "4" instead write a new state into adStatusInfo, save
 * it in a background coroutine and then report it. updateStatusSuspend wraps updateStatus so
 * coroutine callers get the same result as a return value. Where a callback is made, it runs on
 * the calling thread before the call returns.
 */
package com.wellenex.skin.opt.adtask

import app.task.core.model.AdStatusInfo
import app.task.model.CheckTaskUpdateState
import app.task.core.util.PackageUtils
import com.wellenex.skin.opt.data.db.AdTaskDataUtils
import com.wellenex.skin.opt.state.TaskState
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Holds no fields, so each result depends only on the passed AdStatusInfo, the installed packages
 * and the files on disk.
 */
object AdTaskStatusChecker {

    /**
     * Maps the stored state to a result without changing adStatusInfo, and each listed state calls
     * callBack exactly once. For DOWNLOAD_ING and DOWNLOAD_END, an installed package moves the
     * task straight to INSTALL_END, so an install is detected even when no later status was
     * reported.
     */
    private fun handleState(adStatusInfo: AdStatusInfo, callBack: (CheckTaskUpdateState) -> Unit) {
        when (adStatusInfo.state) {
            TaskState.PREPA_DOWNLOAD -> {
                //开始下载
                callBack(CheckTaskUpdateState(true, TaskState.PREPA_DOWNLOAD))
            }

            // While downloading, a recorded path is enough to keep the state, and unlike
            // DOWNLOAD_END the file itself is not checked on disk.
            TaskState.DOWNLOAD_ING -> {
                //下载中
                //检查下载包是否安装
                if (PackageUtils.isInstalled(adStatusInfo.packageName)) {
                    //安装完成
                    callBack(CheckTaskUpdateState(true, TaskState.INSTALL_END))
                    return
                }
                // A download with neither a manual nor an SDK path has nothing to install, so the
                // task ends as an error.
                if (adStatusInfo.manualPath.isNullOrEmpty() && adStatusInfo.sdkPath.isNullOrEmpty()) {
                    //任务错误
                    callBack(CheckTaskUpdateState(false, TaskState.TASK_ERROR_END))
                    return
                }
                if (!adStatusInfo.manualPath.isNullOrEmpty()) {
                    //安装包路径不为空
                    callBack(CheckTaskUpdateState(true, adStatusInfo.state))
                    return
                }
                if (!adStatusInfo.sdkPath.isNullOrEmpty()) {
                    //安装包路径不为空
                    callBack(CheckTaskUpdateState(true, adStatusInfo.state))
                    return
                }
                callBack(CheckTaskUpdateState(false, TaskState.PREPA_DOWNLOAD))
            }

            // Example: the package is not installed, manualPath names a deleted file and sdkPath
            // an existing one. The manual check falls through, and the SDK check returns (true,
            // DOWNLOAD_END).
            TaskState.DOWNLOAD_END -> {
                //检查下载包是否安装
                if (PackageUtils.isInstalled(adStatusInfo.packageName)) {
                    //安装完成
                    callBack(CheckTaskUpdateState(true, TaskState.INSTALL_END))
                    return
                }
                if (adStatusInfo.manualPath.isNullOrEmpty() && adStatusInfo.sdkPath.isNullOrEmpty()) {
                    //任务错误
                    callBack(CheckTaskUpdateState(false, TaskState.TASK_ERROR_END))
                    return
                }
                // The manual file is tried first, and if it is missing the SDK file still gets a
                // chance before the task fails.
                if (!adStatusInfo.manualPath.isNullOrEmpty()) {    //检查是否有手动下载的安装包
                    val file = File(adStatusInfo.manualPath)
                    if (file.exists()) {
                        //安装包存在
                        callBack(CheckTaskUpdateState(true, adStatusInfo.state))
                        return
                    }
                }
                if (!adStatusInfo.sdkPath.isNullOrEmpty()) {   //检查是否有SDK下载的安装包
                    val file = File(adStatusInfo.sdkPath)
                    if (file.exists()) {
                        //安装包存在
                        callBack(CheckTaskUpdateState(true, adStatusInfo.state))
                        return
                    }
                }
                //任务错误
                callBack(CheckTaskUpdateState(false, TaskState.TASK_ERROR_END))
            }

            // These later states need the package to remain installed, so an app that was removed
            // turns the task into an error instead of keeping its state.
            TaskState.OPEN_END, TaskState.RETENTION_END, TaskState.INSTALL_END -> {
                //检查下载包是否安装
                if (PackageUtils.isInstalled(adStatusInfo.packageName)) {
                    //安装完成
                    callBack(CheckTaskUpdateState(true, adStatusInfo.state))
                    return
                }
                //任务错误
                callBack(CheckTaskUpdateState(false, TaskState.TASK_ERROR_END))
            }

            // A task with no state, or one that has already ended, is reported with false as
            // TASK_ERROR_END.
            TaskState.NOTHING -> {
                //无状态，任务错误
                callBack(CheckTaskUpdateState(false, TaskState.TASK_ERROR_END))
            }

            TaskState.TASK_NORMAL_END -> {
                //任务结束，任务错误
                callBack(CheckTaskUpdateState(false, TaskState.TASK_ERROR_END))
            }

            TaskState.TASK_ERROR_END -> {
                //任务错误
                callBack(CheckTaskUpdateState(false, TaskState.TASK_ERROR_END))
            }

            // A download error keeps its own state and is reported with true, unlike the end
            // states above.
            TaskState.DOWNLOAD_ERROR -> {
                //下载错误
                callBack(CheckTaskUpdateState(true, TaskState.DOWNLOAD_ERROR))
            }

            TaskState.PLAY_VIDEO -> {
                //播放视频后转为准备下载
                callBack(CheckTaskUpdateState(true, TaskState.PREPA_DOWNLOAD))
            }
        }
    }

    /**
     * 检查任务状态
     */
    fun checkAdStatus(
        adStatusInfo: AdStatusInfo,
        callBack: (CheckTaskUpdateState) -> Unit
    ) {
        // Runs synchronously on the caller's thread and does not itself change adStatusInfo or any
        // stored data.
        handleState(adStatusInfo, callBack)
    }

    /**
     * 挂起等待状态回调结果，出现异常时返回 null
     */
    suspend fun updateStatusSuspend(
        adStatusInfo: AdStatusInfo,
        status: String
    ): CheckTaskUpdateState? {
        // The continuation resumes through the callback or with null if updateStatus throws. A
        // status other than "0" to "4" never invokes the callback, so this call stays suspended.
        return suspendCoroutine { continuation ->
            runCatching {
                updateStatus(adStatusInfo, status) {
                    continuation.resume(it)
                }
            }.onFailure {
                // Every branch of updateStatus calls the callback as its last step, so an
                // exception from a package check or TaskUpdateApi.updateState is thrown before any
                // resume, and this resume cannot follow a first one.
                continuation.resume(null)
            }
        }
    }

    /**
     * 检查任务状态
     */
    fun updateStatus(
        adStatusInfo: AdStatusInfo,
        status: String,
        callBack: (CheckTaskUpdateState) -> Unit
    ) {
        // Codes "0" to "2" only re-check the stored state, while "3" and "4" are the reports that
        // change it.
        when (status) {
            "0", "1", "2" -> {
                handleState(adStatusInfo, callBack)
            }

            "3" -> {
                //检查下载包是否安装
                if (PackageUtils.isInstalled(adStatusInfo.packageName)) {
                    // The state is set before the launch so that the coroutine saves OPEN_END. The
                    // launch is not awaited, so callBack can run and the call can return before
                    // AdTaskDataUtils.checkTaskStatus finishes.
                    adStatusInfo.state = TaskState.OPEN_END
                    GlobalScope.launch {
                        AdTaskDataUtils.checkTaskStatus(adStatusInfo)
                    }
                    callBack(CheckTaskUpdateState(true, TaskState.OPEN_END))
                    return
                }
                //任务错误
                TaskUpdateApi.updateState(
                    adStatusInfo.taskId,
                    TaskState.TASK_ERROR_END.value
                )
                // The failure goes to TaskUpdateApi before the callback, and the local
                // adStatusInfo.state is left as it was, unlike on the success path.
                callBack(CheckTaskUpdateState(false, TaskState.TASK_ERROR_END))
            }

            "4" -> {
                // An app already at OPEN_END keeps that state on code "4", and any other installed
                // state becomes RETENTION_END. Example: INSTALL_END with the package installed
                // gives RETENTION_END, while OPEN_END gives OPEN_END.
                if (PackageUtils.isInstalled(adStatusInfo.packageName) && adStatusInfo.state == TaskState.OPEN_END) {
                    adStatusInfo.state = TaskState.OPEN_END
                    GlobalScope.launch {
                        AdTaskDataUtils.checkTaskStatus(adStatusInfo)
                    }
                    callBack(CheckTaskUpdateState(true, TaskState.OPEN_END))
                    return
                }
                // Saves and reports in the same order as code "3": set the state, launch the save,
                // then call back.
                if (PackageUtils.isInstalled(adStatusInfo.packageName)) {
                    adStatusInfo.state = TaskState.RETENTION_END
                    GlobalScope.launch {
                        AdTaskDataUtils.checkTaskStatus(adStatusInfo)
                    }
                    callBack(CheckTaskUpdateState(true, TaskState.RETENTION_END))
                    return
                }
                //任务错误
                TaskUpdateApi.updateState(
                    adStatusInfo.taskId,
                    TaskState.TASK_ERROR_END.value
                )
                callBack(CheckTaskUpdateState(false, TaskState.TASK_ERROR_END))
            }
        }
    }
}

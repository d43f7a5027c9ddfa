/*
 * Chooses where a task's app download comes from and reports each step as a TaskState through the
 * caller's callback. handleTask is the entry point. A task with a download URL is downloaded
 * directly; otherwise a pending task is fetched in a coroutine and is either submitted to the
 * server as an ad task or bound as a reward video ad. Server replies and SDK callbacks change the
 * passed TaskInfo in place (message, SDK info, manual path) before handing it on. The callback may
 * fire many times, from background threads, with DOWNLOAD_ING repeated for progress.
 */
package com.wellenex.skin.opt

import app.task.core.AppHolder
import app.task.core.model.TaskInfo
import app.task.core.net.ApiRequest
import app.task.core.net.DownloadManager
import app.task.core.util.PackageUtils
import com.bytedance.sdk.openadsdk.TTAppDownloadListener
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.chelun.support.ad.business.OooO.OooO_2
import com.chelun.support.ad.data.OooO00o
import com.chelun.support.ad.model.OooO0OO
import com.wellenex.skin.opt.state.TaskState
import com.wellenex.skin.opt.download.AppDownloadTracker
import com.wellenex.skin.opt.adtask.TaskQueryApi
import com.wellenex.skin.opt.adtask.store.TaskStore
import com.wellenex.skin.opt.adtask.TaskUpdateApi
import com.wellenex.skin.opt.record.AdRecordStore
import com.wellenex.skin.videocache.RewardVideoInfo
import com.wellenex.skin.videocache.RewardVideoTask
import com.wellenex.skin.videocache.VideoCacheManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Keeps no fields; every method works only on the TaskInfo and callback it is given.
 */
object AdDownloadHelper {

    /**
     * Both save and delete pass only the ad's adBundle to AdRecordStore.
     */
    private fun saveAdInfo(ad: OooO0OO) = AdRecordStore.save(ad.adBundle)

    private fun deleteAdRecord(ad: OooO0OO) = AdRecordStore.delete(ad.adBundle)

    /**
     * Yields null when savePath is null, otherwise the Boolean from File.delete, which is false if
     * the file is already gone.
     */
    private fun deleteAdFile(ad: OooO0OO) = ad.savePath?.let { File(it).delete() }

    /**
     * Reloads the task by id and reports PREPA_DOWNLOAD only when it has no download URL, SDK path
     * or manual path. If getTask gives null or any path is set, nothing is reported.
     */
    private fun launchVideoEndCheck(
        taskId: String?,
        result: (TaskInfo, TaskState) -> Unit,
    ) {
        GlobalScope.launch {
            TaskStore.getTask(taskId)?.let { taskInfo ->
                launch(Dispatchers.IO) {
                    if (taskInfo.downloadUrl == null && taskInfo.sdkPath == null && taskInfo.manualPath == null) {
                        result(taskInfo, TaskState.PREPA_DOWNLOAD)
                    }
                }
            }
        }
    }

    /**
     * Unlike startDownload, this skips tasks already far enough along and reports a failure as
     * DOWNLOAD_ERROR instead of TASK_ERROR_END.
     */
    private fun downloadIfIncomplete(
        taskInfo: TaskInfo,
        result: (TaskInfo, TaskState) -> Unit,
    ) {
        // Relies on TaskState's ordering: a task at DOWNLOAD_END or any later state returns with
        // no callback at all.
        if (taskInfo.state >= TaskState.DOWNLOAD_END) return

        // Reported before DownloadManager starts, so the caller sees the start even if no progress
        // event ever arrives.
        result(taskInfo, TaskState.DOWNLOAD_ING)
        DownloadManager.download(
            AppHolder.getContext(),
            taskInfo.downloadUrl,
            object : DownloadManager.Listener {
                override fun onError() {
                    result(taskInfo, TaskState.DOWNLOAD_ERROR)
                }

                // The percentage is not passed on; every progress tick just repeats DOWNLOAD_ING.
                override fun onProgress(percent: Int) {
                    result(taskInfo, TaskState.DOWNLOAD_ING)
                }

                override fun onFinished(file: File) {
                    result(taskInfo, TaskState.DOWNLOAD_END)
                }

                // A manual file keeps the task in DOWNLOAD_ING; only its path is stored on the
                // task through updateManual.
                override fun onManualFile(file: File) {
                    taskInfo.updateManual(file.path)
                    result(taskInfo, TaskState.DOWNLOAD_ING)
                }

            }
        )
    }

    /**
     * Starts a download with no state check, so a task that has already finished is downloaded
     * again.
     */
    private fun startDownload(info: TaskInfo, result: (TaskInfo, TaskState) -> Unit) {
        result(info, TaskState.DOWNLOAD_ING)
        DownloadManager.download(
            AppHolder.getContext(),
            info.downloadUrl,
            object : DownloadManager.Listener {
                override fun onError() {
                    result(info, TaskState.TASK_ERROR_END)
                }

                override fun onProgress(percent: Int) {
                    result(info, TaskState.DOWNLOAD_ING)
                }

                override fun onFinished(file: File) {
                    result(info, TaskState.DOWNLOAD_END)
                }

                override fun onManualFile(file: File) {
                    info.updateManual(file.path)
                    result(info, TaskState.DOWNLOAD_ING)
                }

            }
        )
    }

    /**
     * Reports the picked ad to the server under the task's id, and the reply code decides the next
     * state.
     */
    private fun submitAdTask(ad: OooO0OO, info: TaskInfo, result: (TaskInfo, TaskState) -> Unit) {
        val request = ApiRequest(AppHolder.getContext()).apply {
            addCommonParams()
            put("id", info.taskId)
            put("adCompany", ad.adCompany)
            put("adAppName", ad.adName)
            put("adBundle", ad.adBundle)
            put("adIcon", ad.adIcon)
            put("adVersion", ad.adVersion)
            put("adDesc", ad.adDesc)
            put("adDownloadUrl", ad.adDownloadUrl)
            put("adSourceType", ad.adSourceType)
            put("adSubType", ad.adFormType)
        }
        // With a null response the callback is never called, so the caller gets no final state for
        // this attempt.
        TaskQueryApi.submitAd(request) submitAd@{ response ->
            if (response == null) return@submitAd
            when (response.code) {
                0 -> {
                    // Saving runs in its own coroutine and is not awaited; the SDK info update and
                    // state report go ahead at once.
                    GlobalScope.launch {
                        saveAdInfo(ad)
                    }
                    info.updateSDKInfo(
                        ad.adBundle,
                        ad.adName,
                        ad.adIcon,
                        ad.adDownloadUrl,
                        ad.savePath
                    )

                    // Order matters: an installed package wins over an existing file. For example,
                    // sdkPath pointing to a deleted file falls through to downloadIfIncomplete.
                    if (PackageUtils.isInstalled(info.packageName)) {
                        result(info, TaskState.INSTALL_END)
                    } else if (info.sdkPath != null && File(info.sdkPath!!).exists()) {
                        result(info, TaskState.DOWNLOAD_END)
                    } else {
                        //如果sdk没有获取到下载链接，或者是缓存任务，并且没有下载完成，前台触发下载
                        downloadIfIncomplete(info, result)
                    }
                }

                // Code 30004 deletes the ad's saved file, while 30006 deletes its stored record.
                // Both, like any other code, end in PREPA_DOWNLOAD with the retry message.
                30004 -> {
                    GlobalScope.launch {
                        deleteAdFile(ad)
                    }
                    info.msg = "暂无下载内容，请稍后再试"
                    result(info, TaskState.PREPA_DOWNLOAD)
                }

                30006 -> {
                    GlobalScope.launch {
                        deleteAdRecord(ad)
                    }
                    info.msg = "暂无下载内容，请稍后再试"
                    result(info, TaskState.PREPA_DOWNLOAD)
                }

                else -> {
                    info.msg = "暂无下载内容，请稍后再试"
                    result(info, TaskState.PREPA_DOWNLOAD)
                }
            }
        }
    }

    /**
     * The cast needs the wrapped ad to be a TTRewardVideoAd; the listener setup below checks the
     * type again before using it.
     */
    private fun bindRewardVideoAd(
        rewardVideoTask: RewardVideoTask,
        info: TaskInfo,
        result: (TaskInfo, TaskState) -> Unit,
    ) {
        val ttRewardVideoAd = rewardVideoTask.adWrapper.ad as TTRewardVideoAd
        // A failed or missing bind reply ends in PREPA_DOWNLOAD, and no tracker or listeners are
        // attached.
        TaskQueryApi.bindAd(info, ttRewardVideoAd) bindAd@{ response ->
            if (response == null || response.code != 0) {
                info.msg = "暂无下载内容，请稍后再试"
                result(info, TaskState.PREPA_DOWNLOAD)
                return@bindAd
            }

            // Maps tracker action codes to states: 2 gives DOWNLOAD_ING, 3 gives DOWNLOAD_END and
            // 6 gives INSTALL_END. Codes 4 and 5 fall back to this helper's own download. Any
            // other code is ignored.
            val downloadTracker = AppDownloadTracker(AppHolder.getContext()) { action ->
                when (action) {
                    3 -> {
                        result(info, TaskState.DOWNLOAD_END)
                    }

                    6 -> {
                        result(info, TaskState.INSTALL_END)
                    }

                    2 -> {
                        result(info, TaskState.DOWNLOAD_ING)
                    }

                    4 -> {
                        // For example, a task with an id but a null downloadUrl ends in
                        // TASK_ERROR_END instead of retrying.
                        if (info.taskId != null && info.downloadUrl != null) {
                            downloadIfIncomplete(info, result)
                        } else {
                            result(info, TaskState.TASK_ERROR_END)
                        }
                    }

                    5 -> {
                        if (info.taskId != null && info.downloadUrl != null) {
                            downloadIfIncomplete(info, result)
                        } else {
                            result(info, TaskState.TASK_ERROR_END)
                        }
                    }
                }
            }

            // Debug mode stays on from binding until the video listener reports an error or the
            // OooO0OO callback fires.
            AdOptManager.setDebugMode(true)
            VideoCacheManager.addListener(
                rewardVideoTask,
                object : OooO_2 {
                    override fun onSuccess() {}

                    override fun onError(error: String?) {
                        AdOptManager.setDebugMode(false)
                    }

                    // Showing the video is the only event here that reports a state directly.
                    override fun onShow() {
                        result(info, TaskState.PLAY_VIDEO)
                    }

                    override fun OooO00o() {
                    }

                    override fun OooO0OO(ad: OooO00o) {
                        // Rereads the stored task in case the video ended without any download
                        // path being recorded.
                        launchVideoEndCheck(info.taskId, result)
                        AdOptManager.setDebugMode(false)
                    }

                    override fun OooO0O0() {}

                    override fun onSkippedVideo() {}
                    override fun OooO0Oo(ad: OooO00o) {
                    }

                })
            // The SDK listener is attached only for a TTRewardVideoAd, and it feeds the shared
            // downloadTracker with the APK file name.
            rewardVideoTask.adWrapper.ad?.let {
                if (it is TTRewardVideoAd) {
                    it.setDownloadListener(object : TTAppDownloadListener {
                        override fun onIdle() {}

                        override fun onDownloadActive(
                            totalBytes: Long,
                            currBytes: Long,
                            fileName: String?,
                            appName: String?
                        ) {
                            // Sent on every active callback, even after the APK path has been
                            // recorded.
                            result(info, TaskState.DOWNLOAD_ING)

                            // SDK callbacks made while no APK path is recorded copy the SDK
                            // info. Later progress callbacks only report DOWNLOAD_ING.
                            val apkPath = downloadTracker.getApkPath()
                            if (apkPath.isNullOrBlank()) {
                                info.updateSDKInfo(
                                    RewardVideoInfo.bundle(it),
                                    RewardVideoInfo.appName(it),
                                    RewardVideoInfo.icon(it),
                                    RewardVideoInfo.downloadUrl(it),
                                    fileName
                                )
                                // The path is recorded and readiness notified only once bytes are
                                // actually flowing. For example, totalBytes 0 or currBytes 0 waits
                                // for a later callback.
                                if (totalBytes > 0 && currBytes > 0) {
                                    downloadTracker.setApkPath(fileName)
                                    downloadTracker.notifyReady()
                                }
                            }
                        }

                        // Pauses and failures from the SDK report no state; the caller keeps the
                        // last one it was sent.
                        override fun onDownloadPaused(
                            totalBytes: Long,
                            currBytes: Long,
                            fileName: String?,
                            appName: String?
                        ) {
                        }

                        override fun onDownloadFailed(
                            totalBytes: Long,
                            currBytes: Long,
                            fileName: String?,
                            appName: String?
                        ) {
                        }

                        // Unlike the active callback, a finish records the path and notifies the
                        // tracker with no byte check, but only if no path was recorded earlier.
                        override fun onDownloadFinished(
                            totalBytes: Long,
                            fileName: String?,
                            appName: String?
                        ) {
                            val apkPath = downloadTracker.getApkPath()
                            if (apkPath.isNullOrBlank()) {
                                info.updateSDKInfo(
                                    RewardVideoInfo.bundle(it),
                                    RewardVideoInfo.appName(it),
                                    RewardVideoInfo.icon(it),
                                    RewardVideoInfo.downloadUrl(it),
                                    fileName
                                )
                                downloadTracker.setApkPath(fileName)
                                downloadTracker.notifyReady()
                            }
                        }

                        // Covers an install reported before any download callback recorded a path,
                        // in the same way as a finish.
                        override fun onInstalled(fileName: String?, appName: String?) {
                            val apkPath = downloadTracker.getApkPath()
                            if (apkPath.isNullOrBlank()) {
                                info.updateSDKInfo(
                                    RewardVideoInfo.bundle(it),
                                    RewardVideoInfo.appName(it),
                                    RewardVideoInfo.icon(it),
                                    RewardVideoInfo.downloadUrl(it),
                                    fileName
                                )
                                downloadTracker.setApkPath(fileName)
                                downloadTracker.notifyReady()
                            }
                        }

                    })
                }
            }
        }
    }

    /**
     * Entry point. Every outcome reaches the caller only through result, possibly several times
     * per call.
     */
    fun handleTask(info: TaskInfo, result: (TaskInfo, TaskState) -> Unit) {
        // A known download URL takes priority, and no pending task is fetched.
        if (info.downloadUrl != null) {
            startDownload(info, result)
        } else {
            // The pending task is fetched inside a coroutine, then the work moves to
            // Dispatchers.IO, so the fallback report below arrives on an IO thread.
            GlobalScope.launch {
                val task = TaskUpdateApi.getPendingTask()
                launch(Dispatchers.IO) {
                    when (task) {
                        is OooO0OO -> submitAdTask(task, info, result)
                        is RewardVideoTask -> bindRewardVideoAd(task, info, result)
                        else -> {
                            // Any pending task that is neither an ad model nor a RewardVideoTask,
                            // including null, ends here.
                            info.msg = "暂无下载内容，请稍后再试"
                            result(info, TaskState.PREPA_DOWNLOAD)
                        }
                    }
                }
            }
        }
    }
}

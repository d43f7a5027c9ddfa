/*
 * Connects callers to the task server and to TaskStore. Every request starts from taskRequest,
 * which adds the common parameters and the task id. The observe methods hook into TaskStore's save
 * notifications and deliver again on the main dispatcher. queryTask merges the server's task with
 * the stored one before saving it: server data refreshes the descriptive fields, while local
 * progress, paths and message survive.
 */
package com.wellenex.skin.opt.adtask

import app.task.core.AppHolder
import app.task.core.model.TaskInfo
import app.task.core.net.ApiRequest
import app.task.core.net.ApiResponse
import app.task.model.DlAdTaskData
import app.task.model.ProgressTaskModel
import app.task.model.TaskResultList
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.wellenex.skin.opt.adtask.store.TaskStore
import com.wellenex.skin.videocache.RewardVideoInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal fun taskRequest(taskId: String) = ApiRequest(AppHolder.getContext()).apply {
    addCommonParams()
    put("id", taskId)
}

object TaskQueryApi {
    fun observeResults(results: (TaskResultList) -> Unit) {
        TaskStore.observers.add {
            // Every task is read again from the database on each save, so each notification
            // carries the whole current list.
            val list = TaskResultList(TaskStore.getTasks().map(TaskInfo::toModel))
            GlobalScope.launch(Dispatchers.Main) { results(list) }
        }
    }

    fun observeTasks(result: (ProgressTaskModel) -> Unit) {
        TaskStore.observers.add { task ->
            val model = task.toModel()
            // The model was built on the saving thread, so it shows the task as it was saved, even
            // if the task changes before the main thread runs.
            GlobalScope.launch(Dispatchers.Main) { result(model) }
        }
    }

    /**
     * The server's task when refreshing or not stored yet; a stored task keeps its own state,
     * paths and message.
     */
    fun queryTask(taskId: String, refresh: Boolean, result: (ProgressTaskModel) -> Unit) {
        // Runs on the default dispatcher, because TaskStore reads go to SQLite.
        GlobalScope.launch {
            val stored = TaskStore.getTask(taskId)
            if (stored != null && !refresh) {
                launch(Dispatchers.Main) { result(stored.toModel()) }
                return@launch
            }
            taskRequest(taskId).post("task/query", { data -> TaskInfo.from { data.optString(it, null) } }) { response ->
                val task = response?.takeIf { it.code == 0 }?.data
                // A failed request, a non-zero code or missing data falls back to the stored task;
                // with nothing stored, the answer is a model holding only the id and the server's
                // message or a default text. This runs on the main thread.
                if (task == null) {
                    result(stored?.toModel() ?: ProgressTaskModel(taskId, null, null, null, null, null, null, response?.msg ?: "网络异常，请重试"))
                    return@post
                }
                // For example, a stored DOWNLOAD_END task named Old, when refreshed, keeps state 5
                // but takes the server's appName and rewards.
                stored?.let {
                    task.state = it.state
                    task.sdkPath = it.sdkPath
                    task.manualPath = it.manualPath
                    task.msg = it.msg
                }
                TaskStore.save(task)
                result(task.toModel())
            }
        }
    }

    fun queryStatus(info: TaskInfo, result: (ApiResponse<DlAdTaskData>?) -> Unit) {
        taskRequest(info.taskId).post("task/status", {
            DlAdTaskData(it.optInt("uid"), it.optInt("status"), it.optInt("reward"), it.optInt("nextReward"), it.optInt("expiration_time"), it.optInt("taskId"))
        }, result)
    }

    fun submitAd(request: ApiRequest, result: (ApiResponse<Unit>?) -> Unit) {
        request.post("task/submit", { null }, result)
    }

    fun bindAd(info: TaskInfo, ad: TTRewardVideoAd, result: (ApiResponse<Unit>?) -> Unit) {
        taskRequest(info.taskId).apply {
            put("adBundle", RewardVideoInfo.bundle(ad))
            put("adAppName", RewardVideoInfo.appName(ad))
            put("adIcon", RewardVideoInfo.icon(ad))
            put("adDownloadUrl", RewardVideoInfo.downloadUrl(ad))
        }.post("task/bind", { null }, result)
    }
}

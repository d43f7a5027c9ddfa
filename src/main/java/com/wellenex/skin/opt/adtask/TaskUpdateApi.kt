/*
 * Sends task state changes to the server and hands out cached ad tasks. A cached entry that is not
 * an OooO0OO is always eligible; an OooO0OO is skipped while AdRecordStore holds its bundle.
 */
package com.wellenex.skin.opt.adtask

import app.task.core.net.ApiResponse
import app.task.model.DlRewardData
import com.chelun.support.ad.model.OooO0OO
import com.wellenex.skin.opt.record.AdRecordStore
import com.wellenex.skin.videocache.VideoCacheManager

object TaskUpdateApi {
    fun updateState(taskId: String, state: String, callback: (ApiResponse<DlRewardData>?) -> Unit = {}) {
        taskRequest(taskId).apply { put("state", state) }
            .post("task/update", { DlRewardData(it.optInt("coupons"), it.optInt("status")) }, callback)
    }

    /** Takes the next cached ad task whose ad no live record holds. */
    fun getPendingTask(): Any? = VideoCacheManager.take { it !is OooO0OO || !AdRecordStore.has(it.adBundle) }
}

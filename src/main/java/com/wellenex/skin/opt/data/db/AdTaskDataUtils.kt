/*
 * Saves a checked state onto the stored task; an unknown task id does nothing.
 */
package com.wellenex.skin.opt.data.db

import app.task.core.model.AdStatusInfo
import com.wellenex.skin.opt.adtask.store.TaskStore

object AdTaskDataUtils {
    fun checkTaskStatus(info: AdStatusInfo) {
        TaskStore.getTask(info.taskId)?.updateState(info.state)
    }
}

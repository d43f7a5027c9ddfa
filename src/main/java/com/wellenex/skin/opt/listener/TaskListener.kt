/*
 * Callbacks for the steps of a task's lifecycle, each passing the TaskInfo concerned, plus a hook
 * for a status query.
 */
package com.wellenex.skin.opt.listener

import app.task.core.model.TaskInfo

interface TaskListener {
    fun onTaskStart(info: TaskInfo)
    fun onTaskComplete(info: TaskInfo)
    fun onTaskReady(info: TaskInfo)
    fun onTaskInstall(info: TaskInfo)
    fun onTaskDownloading(info: TaskInfo)
    fun onTaskError(info: TaskInfo)
    fun onTaskReset(info: TaskInfo)
    fun queryTaskStatus(info: TaskInfo)
}

package com.wellenex.skin.opt.listener

import app.task.core.model.TaskInfo

interface TaskListener {
    fun onTaskStart(taskState: TaskInfo)
    fun onTaskComplete(info: TaskInfo)
    fun onTaskReady(info: TaskInfo)
    fun onTaskInstall(taskState: TaskInfo)
    fun onTaskDownloading(info: TaskInfo)
    fun onTaskError(taskState: TaskInfo)
    fun onTaskReset(info: TaskInfo)
    fun queryTaskStatus(taskState: TaskInfo)
}

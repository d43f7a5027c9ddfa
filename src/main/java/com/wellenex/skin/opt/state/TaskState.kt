package com.wellenex.skin.opt.state

enum class TaskType { LOCAL_DOWNLOAD, REMOTE_REWARD }

/**
 * Declared in progress order: value is the ordinal as text, and code compares states by order.
 */
enum class TaskState(val type: TaskType = TaskType.LOCAL_DOWNLOAD) {
    NOTHING,
    PREPA_DOWNLOAD,
    PLAY_VIDEO,
    DOWNLOAD_ING,
    DOWNLOAD_ERROR,
    DOWNLOAD_END,
    INSTALL_END(TaskType.REMOTE_REWARD),
    OPEN_END,
    RETENTION_END(TaskType.REMOTE_REWARD),
    TASK_NORMAL_END(TaskType.REMOTE_REWARD),
    TASK_ERROR_END;

    val value: String get() = ordinal.toString()

    companion object {
        fun of(value: String?): TaskState = entries.getOrNull(value?.toIntOrNull() ?: -1) ?: NOTHING
    }
}

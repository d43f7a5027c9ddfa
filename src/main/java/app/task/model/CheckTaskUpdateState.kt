/*
 * Pairs a submitGame flag with a TaskState in one immutable value.
 */
package app.task.model

import com.wellenex.skin.opt.state.TaskState

data class CheckTaskUpdateState(
    val submitGame: Boolean,
    val state: TaskState
)

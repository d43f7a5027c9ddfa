/*
 * Wraps the list of task models delivered to result observers.
 */
package app.task.model

data class TaskResultList(
    val list: List<ProgressTaskModel>
)

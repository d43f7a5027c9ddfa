/*
 * Groups six read-only Int fields, from uid through taskId, into one value.
 */
package app.task.model

data class DlAdTaskData(
    val uid: Int,
    val status: Int,
    val reward: Int,
    val nextReward: Int,
    val expiration_time: Int,
    val taskId: Int
)

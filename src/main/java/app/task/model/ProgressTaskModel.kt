/*
 * Only id is non-null, and all eight string fields are reassignable.
 */
package app.task.model

data class ProgressTaskModel(
    var id: String,
    var state: String?,
    var reward: String?,
    var nextRewardTime: String?,
    var nextReward: String?,
    var targetAppIcon: String?,
    var targetAppName: String?,
    var msg: String?
)

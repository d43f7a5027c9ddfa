/*
 * Wraps a nullable disableKeys list, so null differs from an empty list.
 */
package app.task.model

data class VideoExtraInfoModel(
    val disableKeys: List<String>?
)

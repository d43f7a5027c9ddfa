/*
 * Holds a content string and a title, the item type NoticeText lists.
 */
package app.task.model

data class Data(
    val content: String,
    val title: String
)

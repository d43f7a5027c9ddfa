/*
 * Carries a code, two message strings and a list of Data items.
 */
package app.task.model

data class NoticeText(
    val code: Int,
    val data: List<Data>,
    val message: String,
    val msg: String
)

/*
 * Holds three nullable strings that can be reassigned after construction.
 */
package app.task.model

data class OpenAdInfoModel(
    var pgm: String?,
    var scheme: String?,
    var adtype: String?
)

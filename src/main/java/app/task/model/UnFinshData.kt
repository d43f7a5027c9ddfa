/*
 * Wraps a nullable list of UnfinishedItem, so null differs from empty.
 */
package app.task.model

data class UnFinshData(
    val list: List<UnfinishedItem>?
)

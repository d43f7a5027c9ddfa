/*
 * Holds a canCreate Int and an availableType that may be null.
 */
package app.task.model

data class DlFrontData(
    val canCreate: Int,
    val availableType: AvailableType?
)

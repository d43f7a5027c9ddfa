/*
 * Holds two read-only Int fields, coupons and status, as one value.
 */
package app.task.model

data class DlRewardData(
    val coupons: Int,
    val status: Int
)

/*
 * Holds the ad-record switch and timeout in seconds, which register sets together.
 */
package app.record

object AdRecordRuntime {
    var enabled = false
        private set
    var timeoutSec = 0L
        private set

    fun register(enabled: Boolean, timeoutSec: Long) {
        this.enabled = enabled
        this.timeoutSec = timeoutSec
    }
}

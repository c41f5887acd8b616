/*
 * Holds a load's status with an optional message and cause; the companion offers shared running
 * and success values, and error() builds a FAILED one.
 */
package tv.vhx.util

/**
 * The state of a paged or one-off load.
 */
data class NetworkState(val status: Status, val message: String? = null, val exception: Throwable? = null) {

    enum class Status { RUNNING, SUCCESS, FAILED }

    companion object {
        val LOADING = NetworkState(Status.RUNNING)
        val LOADED = NetworkState(Status.SUCCESS)

        fun error(message: String?, throwable: Throwable? = null) = NetworkState(Status.FAILED, message, throwable)
    }
}

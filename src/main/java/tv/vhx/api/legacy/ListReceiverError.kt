package tv.vhx.api.legacy

import java.io.IOException

/**
 * An error from loading a page of a list. Connectivity failures (I/O) count as network errors.
 */
class ListReceiverError(val throwable: Throwable) {

    val isNetworkError: Boolean
        get() = throwable is IOException
}

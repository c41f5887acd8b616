package tv.vhx.api.client.remote.interceptors

/**
 * The attempts RetryInterceptor makes, in order, each waiting its delay (ms) before the request.
 */
internal enum class RequestAttempt(val delay: Long) {
    FIRST(0L),
    SECOND(1_000L),
    THIRD(3_000L)
}

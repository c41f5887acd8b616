/*
 * Retries an OkHttp request once per RequestAttempt value, in declaration order, sleeping that
 * attempt's delay before each send. The loop runs while the latest response is null or flagged by
 * isServerFailureOrNull, and ends early on a canceled call. Each outcome is debug-logged, and an
 * errorCode on the final response is reported to AnalyticsClient under the generalized path. The
 * last response is returned; if there is none, the last caught exception is thrown.
 */
package tv.vhx.api.client.remote.interceptors

import java.util.LinkedList

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.extension.debugLog

internal class RetryInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest: Request = chain.request()
        val pathGeneralizedForLogs: String = originalRequest.url.encodedPath.getGeneralized()
        val bearerToken: String? = originalRequest.header("Authorization")
        var response: Response? = null
        // Thrown only when no response exists at the end, for example when RequestAttempt has no
        // values and the loop never runs.
        var lastException = Exception("RetryInterceptor: No request attempt was made")

        val requestAttempts: LinkedList<RequestAttempt> = LinkedList<RequestAttempt>().apply { addAll(RequestAttempt.values().toList()) }

        while (requestAttempts.isNotEmpty() && response.isServerFailureOrNull()) {
            val attempt: RequestAttempt = requestAttempts.pop()

            try {
                Thread.sleep(attempt.delay)
                // A previous response must be closed before it is replaced, or its connection is
                // never released; once closed it is no longer a result.
                response?.body?.close()
                response = null
                response = chain.proceed(originalRequest)
                logResponseCode(attempt, response.code, originalRequest.url.encodedPath, bearerToken)
            } catch (exception: Exception) {
                lastException = exception
                logResponseCode(attempt, lastException, originalRequest.url.encodedPath, bearerToken)
                // OkHttp reports a canceled call with this message, and retrying would fail the
                // same way, so the loop stops.
                if (exception.message == "Canceled") {
                    break
                }
            }
        }

        if (response != null) {
            val errorCode = response.errorCode(pathGeneralizedForLogs)
            if (errorCode != null) {
                AnalyticsClient.logApiFailure(pathGeneralizedForLogs, errorCode)
            }
        }

        return response ?: throw lastException
    }

    /**
     * result is either a response code or a caught exception. For example, an Int 503 on the
     * ordinal 0 attempt logs "Response code 503 on attempt 1".
     */
    private fun logResponseCode(attempt: RequestAttempt, result: Any, path: String, bearerToken: String?) {
        val outcome: String = when (result) {
            is Int -> "Response code $result"
            is Exception -> result.javaClass.simpleName
            else -> "Failed connecting"
        }

        // The token itself is never written to the log, only whether one was sent
        val maskedToken: String? = if (bearerToken != null) "<redacted>" else null
        debugLog("$outcome on attempt ${attempt.ordinal + 1} for endpoint [$path] with bearer token: $maskedToken")
    }
}

package tv.vhx.api.authentication

import okhttp3.Interceptor
import okhttp3.Response
import tv.vhx.api.models.authentication.OAuthToken

/**
 * Interceptor that adds the OAuth bearer token to requests and refreshes it on 401 responses.
 */
abstract class OAuthInterceptor : Interceptor {

    abstract fun getOAuthToken(): OAuthToken?

    abstract fun refreshToken(currentOAuthToken: OAuthToken): OAuthToken?
    abstract fun onInvalidRefreshToken()
    abstract fun clearToken()

    override fun intercept(chain: Interceptor.Chain): Response {
        return chain.request().run {
            var response: Response
            val urlString = url.toString()
            // Calls to "oauth/" URLs go out without the bearer header. A failed response from them
            // clears the stored token, unless the URL also contains "codes".
            if (urlString.contains(NO_TOKEN_URL_PATH_EXCEPTION)) {
                response = chain.proceed(this)
                if (!response.isSuccessful && !urlString.contains("codes")) {
                    clearToken()
                }
                return response
            }

            val oAuthToken = getOAuthToken()
            if (oAuthToken?.accessToken != null) {
                response = chain.proceed(
                    newBuilder()
                        .header(AUTHORIZATION_HEADER, "$AUTH_TYPE_BEARER ${getOAuthToken()?.accessToken}")
                        .build()
                )
            } else {
                // With no access token, the request is sent unchanged and can still reach the
                // refresh path on a 401.
                response = chain.proceed(newBuilder().build())
            }

            // Only a 401 from a URL without "login" goes on to refresh; every other response is
            // returned as is.
            if (url.toString().contains(NO_REFRESH_URL_PATH_EXCEPTION) || response.code != UNAUTHORIZED_STATUS_CODE) return response

            // The token the request was sent with, so that inside the lock a refresh done by another
            // thread meanwhile can be seen as a changed token.
            val tokenBeforeRequest: OAuthToken? = oAuthToken

            // The lock lives in the companion, so refreshes are serialized across every instance
            // of this interceptor, not just this one.
            synchronized(lock) {
                var retrying = false
                try {
                    val currentToken: OAuthToken? = getOAuthToken()
                    // When the refresh token is INVALID_TOKEN, no refresh is tried and the
                    // original 401 is returned.
                    if (currentToken != null && currentToken?.refreshToken != INVALID_TOKEN) {
                        /*----------------------------------------

                        Another thread may have updated the tokens while this request was running,
                        so only refresh when the current token is still the token used to make the request;
                        otherwise just retry with the current token.

                        -----------------------------------------*/
                        val refreshedToken = if (currentToken == tokenBeforeRequest) refreshToken(currentToken) else currentToken

                        // A null refresh result leaves the original 401 response as the result.
                        if (refreshedToken != null) {
                            // Close previous response body, so we can reuse the connection
                            retrying = true
                            response?.body?.close()

                            /*----------------------------------------

                            Retry request with the new Access Token.

                            -----------------------------------------*/
                            response = chain.proceed(
                                newBuilder()
                                    .header(AUTHORIZATION_HEADER, "$AUTH_TYPE_BEARER ${refreshedToken.accessToken}")
                                    .build()
                            )

                            // Check if new request got a 401 error
                            if (response.code == UNAUTHORIZED_STATUS_CODE) {
                                // The response of the retry is still returned after this callback.
                                onInvalidRefreshToken()
                            }
                        }
                    }
                } catch (e : Exception) {
                    // An exception from the refresh is swallowed, and the original response is
                    // returned. One from the retry is thrown, as that response is closed by then.
                    e.printStackTrace()
                    if (retrying) throw e
                }
            }

            return response
        }
    }

    companion object {
        const val INVALID_TOKEN = "invalid_token"
        private const val NO_TOKEN_URL_PATH_EXCEPTION = "oauth/"
        private const val NO_REFRESH_URL_PATH_EXCEPTION = "login"

        private const val UNAUTHORIZED_STATUS_CODE: Int = 401
        private const val AUTHORIZATION_HEADER = "Authorization"
        private const val AUTH_TYPE_BEARER = "Bearer"
        private val lock = Any()  // the lock for synchronized
    }

}

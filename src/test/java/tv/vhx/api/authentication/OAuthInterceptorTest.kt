/*
 * Tests the OAuthInterceptor contract through Store, a subclass that keeps the token in memory and
 * counts refreshes and invalid-refresh notifications. Each request goes through a fresh
 * OkHttpClient: Store first, then an optional inner interceptor that can observe, fail or change
 * things before the request reaches the local server. The tests cover refreshing at most once per
 * request, never refreshing for the INVALID_TOKEN marker or /login, retrying without a refresh
 * when the token changed during the request, and sending token endpoint calls without
 * authorization.
 */
package tv.vhx.api.authentication

import com.google.gson.Gson
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import tv.vhx.AppTest
import tv.vhx.api.models.authentication.OAuthToken

class OAuthInterceptorTest : AppTest() {

    /**
     * next is what every refresh returns and stores; refreshes and invalid count the calls the
     * interceptor makes.
     */
    private class Store(var token: OAuthToken?, val next: OAuthToken? = null) : OAuthInterceptor() {
        var refreshes = 0
        var invalid = 0
        override fun getOAuthToken() = token
        override fun refreshToken(currentOAuthToken: OAuthToken): OAuthToken? = next.also { refreshes++; token = it }
        override fun onInvalidRefreshToken() { invalid++ }
        override fun clearToken() { token = null }
    }

    /**
     * A valid user token issued by the local server, parsed the same way the app parses token
     * responses.
     */
    private fun userToken() = Gson().fromJson(server.issueToken(1001), OAuthToken::class.java)

    /**
     * An access token the server rejects; refresh sets the refresh-token field, for example the
     * marker.
     */
    private fun stale(refresh: String? = "refresh") = OAuthToken("stale", "bearer", 7200, refresh)

    /** The status of [path] through [store], with [inner] between the interceptor and the network. */
    private fun call(store: Store, path: String, post: Boolean = false, inner: Interceptor = Interceptor { it.proceed(it.request()) }): Int {
        // Every call goes to the local server, so a 401 or 200 comes from that server's token
        // checks.
        val request = Request.Builder().url(server.baseUrl + path)
        if (post) request.post("{}".toRequestBody("application/json".toMediaType()))
        // Store runs before inner, so inner sees the request as the interceptor sent it, including
        // retries.
        return OkHttpClient.Builder().addInterceptor(store).addInterceptor(inner).build().newCall(request.build()).execute().use { it.code }
    }

    @Test
    fun refreshesAtMostOnceAndNotForTheMarkerOrLogin() {
        // A rejected token followed by a successful refresh gives 200 with one refresh and no
        // invalid notification.
        val refreshed = Store(stale(), userToken())
        assertEquals(200, call(refreshed, "/videos/102"))
        assertEquals(1 to 0, refreshed.refreshes to refreshed.invalid)

        // When the refreshed token is rejected too, the interceptor stops after one refresh,
        // returns the 401 and reports the refresh token as invalid.
        val stillRejected = Store(stale(), stale())
        assertEquals(401, call(stillRejected, "/videos/102"))
        assertEquals(1 to 1, stillRejected.refreshes to stillRejected.invalid)

        // A retry that fails on the network throws it: the 401 is closed by then.
        var sends = 0
        // Counts sends through the inner interceptor: the first send gets the 401 and the retry
        // after the refresh throws.
        val retryFails = Interceptor { chain -> if (++sends == 2) throw IOException("reset") else chain.proceed(chain.request()) }
        assertThrows(IOException::class.java) { call(Store(stale(), userToken()), "/videos/102", inner = retryFails) }

        // A refresh token equal to the marker is never refreshed, and neither is a /login request.
        val marked = Store(stale(OAuthInterceptor.INVALID_TOKEN), userToken())
        assertEquals(401, call(marked, "/videos/102"))
        val login = Store(stale(), userToken())
        assertEquals(401, call(login, "/login", post = true))
        assertEquals(0 to 0, marked.refreshes + login.refreshes to marked.invalid + login.invalid)
    }

    @Test
    fun tokenRefreshedElsewhereDuringTheRequestIsRetriedWithoutRefreshing() {
        val store = Store(stale())
        val fresh = userToken()
        // Swaps in a fresh token after the 401 comes back, as a refresh on another thread would;
        // the interceptor sees the changed token and retries with it without refreshing.
        val otherThreadRefreshes = Interceptor { chain -> chain.proceed(chain.request()).also { store.token = fresh } }
        assertEquals(200, call(store, "/videos/102", inner = otherThreadRefreshes))
        assertEquals(0, store.refreshes)
    }

    @Test
    fun tokenCallsGoBareAndAFailureClearsTheTokenExceptForCodes() {
        // A valid token, to show that the token endpoints are sent without it anyway.
        val token = userToken()
        val store = Store(token)
        val sent = mutableListOf<String?>()
        val record = Interceptor { chain -> sent.add(chain.request().header("Authorization")); chain.proceed(chain.request()) }
        // A failing codes request leaves the stored token alone.
        assertEquals(401, call(store, "/oauth/codes/123", inner = record))
        assertEquals(token, store.token)
        // A failing token request clears the stored token.
        assertEquals(400, call(store, "/oauth/token", post = true, inner = record))
        assertNull(store.token)
        // Neither token endpoint request carried an Authorization header.
        assertEquals(listOf<String?>(null, null), sent)
    }
}

/*
 * Tests how RestClient gets, refreshes and migrates OAuth tokens against the local API server.
 * Calls without a signed-in user get a public token. A signed-in user's revoked token is refreshed
 * on a 401, while a refresh token the server rejects is replaced by the INVALID_TOKEN marker and
 * reported once through the invalid-refresh-token LiveData. Tokens stored under the old separate
 * keys are moved into the current token storage on first use.
 */
package tv.vhx.api

import android.content.Context
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException
import tv.vhx.AppTest
import tv.vhx.api.authentication.OAuthInterceptor
import tv.vhx.api.models.authentication.OAuthToken

class RestClientTest : AppTest() {

    /**
     * A call that needs the signed-in user's private token; the id in the response shows which
     * user was served.
     */
    private fun customer(userId: Long) = RestClient.apiServices().fetchCustomer("7", userId.toString()).blockingGet()

    @Test
    fun publicTokenFirstThenPrivateTokenRefreshedOn401() {
        // A call made while signed out makes the client obtain and store a public-scope token; no
        // private token exists yet.
        RestClient.apiServices().fetchVideoInfo(102, "42").blockingGet()
        val public = preferences.publicOAuthToken!!
        assertEquals("public", public.scope)
        assertNull(preferences.privateOAuthToken)

        val userId = signIn()
        val signedIn = preferences.privateOAuthToken!!
        // The stored access token now gets 401, so the customer call below only succeeds through a
        // refresh.
        server.revokeAccessTokens()
        assertEquals(userId, customer(userId).id)
        val refreshed = preferences.privateOAuthToken!!
        // Refreshing rotates both the access token and the refresh token.
        assertNotEquals(signedIn.accessToken, refreshed.accessToken)
        assertNotEquals(signedIn.refreshToken, refreshed.refreshToken)
    }

    @Test
    fun rejectedRefreshTokenIsMarkedAndPostedOnce() {
        val posted = mutableListOf<String>()
        // Builds the services before the stale token is stored and the LiveData is observed.
        RestClient.apiServices()
        preferences.setPrivateOAuthToken(OAuthToken("stale", "bearer", 7200, "unknown-refresh", "user"))
        RestClient.getInvalidRefreshTokenLiveData().observeForever { posted.add(it) }
        // observeForever may deliver an already held value; running the looper and clearing the
        // list keeps only posts caused by the calls below.
        shadowOf(Looper.getMainLooper()).idle()
        posted.clear()
        // Two failing calls: the first marks the refresh token as invalid, and the second must not
        // post again.
        repeat(2) {
            try {
                customer(1001)
                fail("answered without a valid token")
            } catch (e: HttpException) {
                assertEquals(401, e.code())
            }
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf(OAuthInterceptor.INVALID_TOKEN), posted)
        // Only the refresh token is replaced by the marker; the access token and the other fields
        // stay as stored.
        assertEquals(OAuthToken("stale", "bearer", 7200, OAuthInterceptor.INVALID_TOKEN, "user"), preferences.privateOAuthToken)
    }

    @Test
    fun legacyTokenKeysAreMigratedAndUsed() {
        // A real token from the server, so the migrated token must also work for the request.
        val issued = server.issueToken(1001)
        val legacy = app.getSharedPreferences("default", Context.MODE_PRIVATE)
        legacy.edit().putString("access_token", issued["access_token"].asString).putString("refresh_token", issued["refresh_token"].asString)
            .putString("token_type", "bearer").putInt("token_expires_in", 7200).putString("token_scope", "user").commit()

        // The call succeeding shows the old keys were read before the request was sent.
        assertEquals(1001L, customer(1001).id)
        assertEquals(OAuthToken(issued["access_token"].asString, "bearer", 7200, issued["refresh_token"].asString, "user"), preferences.privateOAuthToken)
        // After migration, none of the five old keys is left.
        assertTrue(legacy.all.keys.none { it in setOf("access_token", "refresh_token", "token_type", "token_expires_in", "token_scope") })
    }
}

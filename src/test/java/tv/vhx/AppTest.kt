package tv.vhx

import android.os.Looper
import java.time.Duration
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.vhx.api.RestClient
import tv.vhx.server.ApiServer
import tv.vhx.util.download.manager.getProductApiClient

/**
 * Base of the tests: the app under Robolectric against the shared API stand-in. Each test starts from the data
 * file's state, an empty database, empty preferences and no cached My List.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApplication::class)
abstract class AppTest {
    val server: ApiServer get() = ApiServer.shared
    val app: VHXApplication get() = RuntimeEnvironment.getApplication() as VHXApplication
    val preferences: Preferences get() = Preferences.with(app)

    @Before
    fun resetApp() {
        server.reset()
        // The database outlives a test (VHXApplication initialises once per sandbox); Room refuses the main thread.
        Thread { VHXApplication.database.clearAllTables() }.apply { start() }.join()
        getProductApiClient().myListManager.clearCache()
        // Earlier tests' activities outlive them: a new invalid-token event reaches only this test's screens.
        RestClient::class.java.getDeclaredField("invalidRefreshTokenLiveData").apply { isAccessible = true }.set(null, null)
        RestClient.reset()
    }

    /** Signs in the data file's viewer through /login as the app does, and returns its user id. */
    fun signIn(): Long {
        val body = """{"email":"$EMAIL","password":"$PASSWORD"}""".toRequestBody("application/json".toMediaType())
        val auth = RestClient.authenticate(app, body).execute().body() ?: error("sign-in refused")
        preferences.setPrivateOAuthToken(auth.token)
        preferences.setUserId(auth.user?.id?.toString())
        return auth.user!!.id
    }

    companion object {
        const val EMAIL = "ada@example.com"
        const val PASSWORD = "open-sesame"

        /** Runs the main looper (answers arrive from io threads) until [done] holds, failing after [seconds]. */
        fun idleUntil(seconds: Long = 10, done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + seconds * 1000
            while (!done()) {
                if (System.currentTimeMillis() > deadline) fail("timed out waiting")
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                Thread.sleep(20)
            }
        }
    }
}

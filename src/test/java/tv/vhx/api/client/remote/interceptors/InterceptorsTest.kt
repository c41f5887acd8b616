/*
 * Drives RestClient's default OkHttp client against the test server, with one extra network
 * interceptor added. That interceptor records every request that reaches the network and can throw
 * an IOException on the first attempt or on later ones. This shows how many attempts the client's
 * own interceptors make, which failures they retry and what is finally thrown. Another test checks
 * what the files call leaves behind, the session id and the ads flag, and the headers each request
 * carries. API failures are read back from the AnalyticsClient log tag.
 */
package tv.vhx.api.client.remote.interceptors

import com.vimeo.player.vhx.VHXClient
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import tv.vhx.AppTest
import tv.vhx.BuildConfig
import tv.vhx.api.RestClient
import tv.vhx.util.Branded
import tv.vhx.util.download.manager.getProductApiClient

class InterceptorsTest : AppTest() {

    /**
     * call() clears this before each request, so it holds only the attempts of the latest call.
     */
    private val sent = mutableListOf<Request>()
    /**
     * Thrown by the recording interceptor on the first attempt; laterFailure is thrown on every
     * attempt after the first.
     */
    private var firstFailure: String? = null
    private var laterFailure: String? = null

    /** RestClient's default client, recording each request that reaches the network (the first one failing with [firstFailure] if set). */
    private val client: OkHttpClient by lazy {
        RestClient.getDefaultClient(app).newBuilder().addNetworkInterceptor(Interceptor { chain ->
            sent.add(chain.request())
            // The list size tells the first attempt from retries, because each retry passes
            // through network interceptors again.
            if (sent.size == 1) firstFailure?.let { throw IOException(it) }
            if (sent.size > 1) laterFailure?.let { throw IOException(it) }
            chain.proceed(chain.request())
        }).build()
    }

    private fun call(path: String, body: String? = null): Int {
        val request = Request.Builder().url(server.baseUrl + path)
        // A body makes the request a PUT; without one the builder sends a GET.
        body?.let { request.put(it.toRequestBody("application/json".toMediaType())) }
        sent.clear()
        // use closes the response once its code has been read.
        return client.newCall(request.build()).execute().use { it.code }
    }

    /**
     * Each log line is cut up to the first "] " so that only the message text is compared.
     */
    private fun apiFailures() = ShadowLog.getLogsForTag("AnalyticsClient").map { it.msg.substringAfter("] ") }.filter { it.startsWith("API failure") }

    @Suppress("UNCHECKED_CAST")
    private fun sessionId(videoId: Long): String? = VHXClient.getInstance().let { c ->
        (c.javaClass.getDeclaredField("sessionIds").apply { isAccessible = true }.get(c) as Map<Long, String>)[videoId]
    }

    @Test
    fun filesAnswersSetSessionIdAndAdsFlagAndRequestsCarryOttHeaders() {
        preferences.forceAccessType(Branded.AccessType.free)
        val video = getProductApiClient().video(102)
        server.adsEnabled = true
        video.file("${server.baseUrl}/videos/102/files").blockingGet()
        assertTrue(preferences.adsEnabled)
        val first = sessionId(102)
        server.adsEnabled = false
        video.file("${server.baseUrl}/videos/102/files").blockingGet()
        assertFalse(preferences.adsEnabled)
        // Each files answer sets a new session id, so the second id differs from the first.
        assertTrue(first!!.startsWith("session-") && first != sessionId(102))

        assertEquals(200, call("/videos/102"))
        val headers = sent.single().headers
        assertEquals("android-app/7.003.1|site/7|sdk/player/${VHXClient.Version}/android", headers["X-OTT-Agent"])
        assertTrue(headers.values("User-Agent").single().startsWith("Vimeo-OTT/android-app/7.003.1@android VimeoNetworking/site/7 Version/"))
        assertEquals("${BuildConfig.VERSION_NAME}+${BuildConfig.VERSION_CODE}", headers["OTT-Client-Version"])
    }

    @Test
    fun serverFailuresAreRetriedThriceOthersNotAndFailuresLogged() {
        firstFailure = "connection reset"
        // The failed first attempt and the retried 500 answers come to three attempts in all; the
        // final 500 is returned.
        assertEquals(500, call("/me/watchlist", body = "not json"))
        assertEquals(3, sent.size)
        firstFailure = "Canceled"
        // An IOException whose message is "Canceled" is not retried, so only one attempt is made.
        assertEquals("Canceled", assertThrows(IOException::class.java) { call("/videos/102") }.message)
        assertEquals(1, sent.size)
        firstFailure = null
        // A server failure, then attempts that fail: their failure is thrown, not the closed answer.
        laterFailure = "timeout"
        assertEquals("timeout", assertThrows(IOException::class.java) { call("/me/watchlist", body = "not json") }.message)
        laterFailure = null
        assertEquals(404, call("/videos/999"))
        assertEquals(401, call("/oauth/codes/123"))
        // Neither the 404 nor the 401 is retried. sent holds only the last call's attempts, those
        // of the 401 call.
        assertEquals(1, sent.size)
        // The log holds exactly these two entries, with the numeric id in the 404 path written as
        // :id.
        assertEquals(listOf("API failure 500 on /me/watchlist", "API failure 404 on /videos/:id"), apiFailures())
    }
}

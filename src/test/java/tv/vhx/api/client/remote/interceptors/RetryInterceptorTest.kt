package tv.vhx.api.client.remote.interceptors

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import tv.vhx.AppTest

class RetryInterceptorTest : AppTest() {

    /** The status of [path] and the number of requests that reached [inner], which answers in place of the network. */
    private fun call(path: String, inner: (Interceptor.Chain, Int) -> Response): Pair<Int, Int> {
        var requests = 0
        val client = OkHttpClient.Builder().addInterceptor(RetryInterceptor())
            .addInterceptor(Interceptor { inner(it, ++requests) }).build()
        val code = client.newCall(Request.Builder().url(server.baseUrl + path).build()).execute().use { it.code }
        return code to requests
    }

    private fun Interceptor.Chain.status(code: Int) = Response.Builder().request(request()).protocol(Protocol.HTTP_1_1)
        .code(code).message("").body("".toResponseBody()).build()

    private fun apiFailures() = ShadowLog.getLogs().map { it.msg }.filter { it.contains("API failure") }

    @Test
    fun serverFailuresAreRetriedAndOtherFailuresLoggedOnce() {
        assertEquals(200 to 2, call("/videos/102") { chain, n -> chain.status(if (n == 1) 503 else 200) })
        assertEquals(404 to 1, call("/videos/999") { chain, _ -> chain.status(404) })
        assertEquals(404 to 1, call("/codes/123") { chain, _ -> chain.status(404) })
        assertEquals(1, apiFailures().size)
        assertEquals(true, apiFailures().single().endsWith("API failure 404 on /videos/:id"))
    }

    @Test
    fun aCancelledCallIsNotRetried() {
        var requests = 0
        try {
            call("/videos/102") { _, n -> requests = n; throw IOException("Canceled") }
        } catch (expected: IOException) {
            assertEquals("Canceled", expected.message)
        }
        assertEquals(1, requests)
    }
}

/*
 * Adds OTT agent, user-agent and client version headers to each outgoing request, then inspects
 * successful responses to `/files?` URLs. For those, the session token header is stored in
 * VHXClient under the video id parsed from the URL, and the ads header is saved to preferences.
 * The companion builds the header strings lazily from Branded, BuildConfig and Device values, so
 * each one is computed on first use.
 */
package tv.vhx.api.client.remote.interceptors

import com.vimeo.player.vhx.VHXClient

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

import tv.vhx.BuildConfig
import tv.vhx.VHXApplication
import tv.vhx.util.Branded
import tv.vhx.util.Device

/**
 * Add the OTT User-Agent
 */
internal class VimeoOttHeadersInterceptor : Interceptor {

    companion object {
        private const val VHX_SESSION_ID_HEADER = "X-Authorization-Token"
        private const val FILES_FORMAT_PREFIX = "/files?"
        private const val X_OTT_AGENT_HEADER = "X-OTT-Agent"
        private const val CUSTOM_USER_AGENT_HEADER = "User-Agent"
        private const val OTT_CLIENT_VERSION_HEADER = "OTT-Client-Version"
        private const val ADS_ENABLED_HEADER = "X-Ads-Enabled"

        /**
         * Pipe-separated app, site and player SDK identifiers, for example
         * android-app/<ottVersion>|site/<siteId>|sdk/player/<sdk version>/android-tv.
         */
        val xOttHeaderValue by lazy {
            "${VimeoOttHeadersInterceptor.APPLICATION_IDENTIFIER}|" +
                    "${VimeoOttHeadersInterceptor.CUSTOMER_IDENTIFIER}|" +
                    "sdk/player/${VHXClient.Version}/${VimeoOttHeadersInterceptor.PLATFORM_IDENTIFIER}"
        }

        val vimeoOttUserAgent by lazy {
            "Vimeo-OTT/${VimeoOttHeadersInterceptor.APPLICATION_IDENTIFIER}@${VimeoOttHeadersInterceptor.PLATFORM_IDENTIFIER} " +
                    "VimeoNetworking/${VimeoOttHeadersInterceptor.CUSTOMER_IDENTIFIER} Version/${BuildConfig.VERSION_CODE} device/${Branded.deviceId}"
        }

        private val APPLICATION_IDENTIFIER = "android-app/${Branded.ottVersion}"
        private val CUSTOMER_IDENTIFIER = "site/${Branded.siteId}"
        /**
         * Fire TV is checked first, so a Fire TV reports fire-tv even if its Device.type is TV.
         * Every other device falls back to android.
         */
        private val PLATFORM_IDENTIFIER: String = when {
            Device.isFireTv -> "fire-tv"
            Device.type == Device.Type.TV -> "android-tv"
            else -> "android"
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val requestBuilder = chain.request().newBuilder()
        val request = addVimeoOttHeaders(requestBuilder).build()
        val response = chain.proceed(request)

        // For a `/files` resource, extract the video's id from the URL
        // and store the returned VHX session id for it.
        val url = response.request.url.toString()
        // Any code below 300 counts as success here. The URL is read from response.request, which
        // is the request that produced this response.
        if (response.code < 300 && url.contains(FILES_FORMAT_PREFIX)) {
            val sessionId = response.headers[VHX_SESSION_ID_HEADER]
            if (sessionId != null) {
                // For .../videos/123/files?x=1, the part before `/files?` is .../videos/123, and
                // its last segment gives 123. A non-numeric segment gives null, and no session is
                // stored.
                val videoId = url.substring(0, url.indexOf(FILES_FORMAT_PREFIX))
                    .let { it.substring(it.lastIndexOf("/") + 1) }
                    .toLongOrNull()
                if (videoId != null) {
                    VHXClient.getInstance().setSessionId(videoId, sessionId)
                }
            }

            try {
                // Only the integer 1 enables ads. A value of 0, a missing header or a non-integer
                // value stores false.
                VHXApplication.preferences.adsEnabled = response.headers[ADS_ENABLED_HEADER]
                    ?.toIntOrNull()
                    ?.let { it == 1 }
                    ?: false
            } catch (exception: Exception) {
                VHXApplication.preferences.adsEnabled = false
                exception.printStackTrace()
            }
        }

        return response
    }

    private fun addVimeoOttHeaders(builder: Request.Builder): Request.Builder {
        builder.addHeader(X_OTT_AGENT_HEADER, xOttHeaderValue)
        builder.addHeader(CUSTOM_USER_AGENT_HEADER, vimeoOttUserAgent)
        // appVersion joins the version name and version code with a plus, for example 2.1.0+210.
        builder.addHeader(OTT_CLIENT_VERSION_HEADER, appVersion)

        return builder
    }

    private val appVersion by lazy {
        "${BuildConfig.VERSION_NAME}+${BuildConfig.VERSION_CODE}"
    }

}

// Stand-in for the player SDK's client (com.vimeo.player.vhx.VHXClient): only the members the app calls.
// It fetches a video's info from GET {baseUrl}/videos/{id} with the bearer token, the X-OTT-Agent and User-Agent headers,
// asks the refresher for a new token once on 401, and answers on the main looper.
package com.vimeo.player.vhx

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.vimeo.player.vhx.model.VHXVideoInfo
import com.vimeo.player.vhx.tls.EnableTls12
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path

class VHXClient private constructor(
    @Volatile private var accessToken: String?,
    private val baseUrl: String?,
    private val refresher: (() -> String)?,
    private val xOttHeader: String?
) {
    @Volatile private var userAgent: String? = null
    @Volatile private var vhxUserId: String? = null
    private val sessionIds = ConcurrentHashMap<Long, String>()
    private val mainHandler = Handler(Looper.getMainLooper())

    private interface VideoInfoService {
        @GET("videos/{id}")
        fun videoInfo(@Path("id") videoId: Long): Call<VHXVideoInfo>
    }

    private val service: VideoInfoService by lazy {
        val client = EnableTls12.onPreApi22(OkHttpClient.Builder()).addInterceptor(::authorize).build()
        // Before init there is no base URL: the placeholder host is never reached, authorize() fails first.
        val url = baseUrl?.let { if (it.endsWith("/")) it else "$it/" } ?: "http://localhost/"
        Retrofit.Builder().baseUrl(url).client(client)
            .addConverterFactory(GsonConverterFactory.create(Gson()))
            .build().create(VideoInfoService::class.java)
    }

    private fun authorize(chain: Interceptor.Chain): Response {
        if (baseUrl == null) throw IOException("VHXClient is not initialised")
        fun send(token: String?): Response {
            val builder = chain.request().newBuilder()
            token?.let { builder.header("Authorization", "Bearer $it") }
            xOttHeader?.let { builder.header("X-OTT-Agent", it) }
            userAgent?.let { builder.header("User-Agent", it) }
            return chain.proceed(builder.build())
        }
        val sentToken = accessToken
        val response = send(sentToken)
        val refresh = refresher ?: return response
        if (response.code != 401) return response
        response.close()
        val newToken = try {
            // Another request may have refreshed it meanwhile.
            accessToken.takeIf { it != sentToken } ?: refresh()
        } catch (e: Exception) {
            throw IOException("Token refresh failed", e)
        }
        accessToken = newToken
        return send(newToken)
    }

    fun setUserAgent(userAgent: String?) {
        this.userAgent = userAgent
    }

    fun setVhxUserId(userId: String?) {
        vhxUserId = userId
    }

    fun setSessionId(videoId: Long, sessionId: String) {
        sessionIds[videoId] = sessionId
    }

    fun loadVHXVideoInfo(videoId: Long, listener: FetchListener<VHXVideoInfo>): Call<VHXVideoInfo> {
        val call = service.videoInfo(videoId)
        call.enqueue(object : Callback<VHXVideoInfo> {
            override fun onResponse(call: Call<VHXVideoInfo>, response: retrofit2.Response<VHXVideoInfo>) {
                val info = response.body()
                mainHandler.post {
                    if (response.isSuccessful && info != null) listener.onSuccess(info)
                    else listener.onFailure(HttpException(response))
                }
            }

            override fun onFailure(call: Call<VHXVideoInfo>, t: Throwable) {
                mainHandler.post { listener.onFailure(t) }
            }
        })
        return call
    }

    companion object {
        const val Version = "1.0.0"

        @Volatile private var instance: VHXClient? = null

        @JvmStatic
        fun initWithAccessToken(accessToken: String, baseUrl: String, refresher: () -> String, xOttHeader: String) {
            instance = VHXClient(accessToken, baseUrl, refresher, xOttHeader)
        }

        @JvmStatic
        @Synchronized
        fun getInstance(): VHXClient = instance ?: VHXClient(null, null, null, null).also { instance = it }
    }
}

package tv.vhx.api.analytics

import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.POST

interface AnalyticsService {

    /**
     * Posts one event map (AnalyticsEvent.toMap) as JSON. Any 2xx answer with a body counts as sent.
     */
    @POST("/analytics")
    fun sendAnalytics(@Body event: @JvmSuppressWildcards Map<String, Any?>): Single<ResponseBody>
}

package tv.vhx.api

import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import tv.vhx.api.models.authentication.OAuthToken

/**
 * Public calls: device activation-code sign-in, Segment settings and the marketing opt-in default.
 * The code URLs contain "oauth/" and "codes", so they go out without a bearer token and a failed poll
 * does not clear the stored token (OAuthInterceptor).
 */
interface PublicApiService {

    @POST("/oauth/codes")
    fun authenticateByCode(@Body credentials: Map<String, String>): Single<JsonObject>

    @GET("/oauth/codes/{code}")
    fun fetchOAuthToken(
        @Path("code") code: String,
        @Query("client_id") clientId: String,
        @Query("client_secret") clientSecret: String
    ): Single<OAuthToken>

    @GET("/sites/{site_id}/segment_settings")
    fun getSegmentSettings(@Path("site_id") siteId: String): Single<JsonObject>

    @GET("/marketing_opt_in_default")
    fun getMarketingOptInDefault(): Single<JsonObject>
}

package tv.vhx.api

import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url
import tv.vhx.api.models.authentication.AuthenticationResponse
import tv.vhx.api.models.authentication.OAuthToken

/**
 * Synchronous public calls: email/password sign-in on the site's subdomain and the OAuth token endpoint.
 */
interface LegacyPublicAPIServices {

    @POST
    fun authenticate(@Url url: String, @Body body: RequestBody): Call<AuthenticationResponse>

    @POST("/oauth/token")
    fun fetchOAuthToken(@Body body: RequestBody): Call<OAuthToken>
}

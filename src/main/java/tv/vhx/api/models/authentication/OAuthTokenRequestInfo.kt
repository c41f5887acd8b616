package tv.vhx.api.models.authentication

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.JSONModel

/**
 * Body of a token request: a client-credentials grant (public token) or a refresh-token grant
 * (private token). [type] is not sent.
 */
class OAuthTokenRequestInfo private constructor(
    @SerializedName("grant_type")
    val grantType: String,
    @SerializedName("client_id")
    val clientId: String? = null,
    @SerializedName("client_secret")
    val clientSecret: String? = null,
    @SerializedName("refresh_token")
    val refreshToken: String? = null,
    @Transient
    val type: Type
) : JSONModel() {

    enum class Type { CLIENT_CREDENTIALS, REFRESH }

    companion object {
        fun fromClientCredentials(clientId: String?, clientSecret: String?) =
            OAuthTokenRequestInfo("client_credentials", clientId, clientSecret, type = Type.CLIENT_CREDENTIALS)

        fun fromRefreshToken(refreshToken: String) =
            OAuthTokenRequestInfo("refresh_token", refreshToken = refreshToken, type = Type.REFRESH)
    }
}

package tv.vhx.api.models.authentication

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.JSONModel

/**
 * An OAuth2 token as the token endpoint returns it. Compared by value.
 */
data class OAuthToken(
    @SerializedName("access_token")
    val accessToken: String = "",
    @SerializedName("token_type")
    val tokenType: String = "",
    @SerializedName("expires_in")
    val expiresIn: Int = 0,
    @SerializedName("refresh_token")
    val refreshToken: String? = null,
    val scope: String = "",
    /** Epoch seconds at which the token was issued. */
    @SerializedName("created_at")
    val createdAt: Long? = null
) : JSONModel()

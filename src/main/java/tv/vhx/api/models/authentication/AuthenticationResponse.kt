package tv.vhx.api.models.authentication

/**
 * Answer of the email/password sign-in: the signed-in user and the token issued for them.
 */
data class AuthenticationResponse(
    val user: AuthenticationUser? = null,
    val token: OAuthToken? = null
)

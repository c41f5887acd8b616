/*
 * The user in a sign-in answer: id, name, email and thumbnail.
 */
package tv.vhx.api.models.authentication

import tv.vhx.api.models.Thumbnail

data class AuthenticationUser(
    val id: Long = 0,
    val name: String? = null,
    val email: String? = null,
    val thumbnail: Thumbnail = Thumbnail()
)

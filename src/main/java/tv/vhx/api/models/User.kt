/*
 * A user's name and email, with the thumbnail defaulting to an empty Thumbnail.
 */
package tv.vhx.api.models

data class User(
    val name: String? = null,
    val email: String? = null,
    val thumbnail: Thumbnail = Thumbnail()
)

package tv.vhx.api.models

/**
 * Image URLs of one picture in several sizes.
 */
data class Thumbnail(
    var small: String? = null,
    var medium: String? = null,
    var large: String? = null,
    var source: String? = null,
    var blurred: String? = null
)

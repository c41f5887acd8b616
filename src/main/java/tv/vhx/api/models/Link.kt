package tv.vhx.api.models

/**
 * A HAL-style link: `{"href": "..."}`.
 */
data class Link(var href: String? = null)

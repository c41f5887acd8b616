/*
 * Pairs a screen with an optional collection ID and video ID.
 */
package tv.vhx.api.analytics

internal data class ScreenEvent(
    val screen: Screen,
    val collectionId: Long?,
    val videoId: Long?
)

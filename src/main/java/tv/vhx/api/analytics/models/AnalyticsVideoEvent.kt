/*
 * A playback event whose type, "video", selects its rows in the cache.
 */
package tv.vhx.api.analytics.models

/**
 * A playback event.
 */
class AnalyticsVideoEvent : BaseAnalyticsEvent(TYPE) {
    companion object {
        const val TYPE = "video"
    }
}

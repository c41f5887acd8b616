package tv.vhx.api.analytics

import io.reactivex.disposables.Disposable
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent
import tv.vhx.inapp.Subscription

/**
 * Define an abstract class for analytics services to guarantee that event tracking
 * and identification get passed along.
 */
abstract class AnalyticsIntegration<T> {

    /**
     * Tells which kind of offer lastTappedInApp refers to. Subclasses read both values together
     * when building purchase events.
     */
    enum class InAppType { SUBSCRIPTION, PURCHASE, RENTAL }

    open var isTrackingEnabled: Boolean = true

    var lastTappedInApp: Subscription? = null
    var inAppType: InAppType? = null


    /**
     * Returns null when an integration has nothing to refresh, leaving the caller nothing to
     * dispose.
     */
    open fun updateSettings(): Disposable? = null

    /**
     * Events of any other AnalyticsEvent subtype are dropped. track always receives the whole
     * parsed list, even when it is empty.
     */
    fun trackEvent(event: AnalyticsEvent) {
        when (event) {
            is AnalyticsVideoEvent -> track(parseVideoEvent(event))
            is AnalyticsPlatformEvent -> track(parsePlatformEvent(event))
        }
    }

    /**
     * Convert to proprietary event types based on the interface set for each ANALYTICS
     */
    abstract fun parseVideoEvent(videoEvent: AnalyticsVideoEvent): List<T>
    abstract fun parsePlatformEvent(platformEvent: AnalyticsPlatformEvent): List<T>

    abstract fun track(parsedEvents: List<T>)

    /**
     * These hooks do nothing by default, so subclasses override only what their service supports.
     */
    open fun identify(userId: String, email: String, name: String) { }
    open fun registerPushToken(token: String) { }
    open fun reset() { }
}

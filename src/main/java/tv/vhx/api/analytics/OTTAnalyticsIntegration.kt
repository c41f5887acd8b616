package tv.vhx.api.analytics

import android.util.Log
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.atomic.AtomicBoolean
import tv.vhx.BuildConfig
import tv.vhx.api.analytics.local.AnalyticsEventCacheManager
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent
import tv.vhx.util.Branded

/**
 * Every event is written to the cache first. Events are then sent from the cache, with at most one
 * video event and one platform event in flight at a time.
 */
internal class OTTAnalyticsIntegration : AnalyticsIntegration<AnalyticsEvent>() {

    companion object {
        /**
         * These flags live in the companion, so the one-in-flight limit applies across all
         * instances.
         */
        private val platformTrackInProgress = AtomicBoolean(false)
        private val videoTrackInProgress = AtomicBoolean(false)
    }

    private val analyticsService: AnalyticsService by
        lazy { OTTComponent.inject { analyticsService } }

    override fun parseVideoEvent(videoEvent: AnalyticsVideoEvent): List<AnalyticsEvent> {
        return listOf(videoEvent)
    }

    override fun parsePlatformEvent(platformEvent: AnalyticsPlatformEvent): List<AnalyticsEvent> {
        // Only platform events respect the tracking setting. Video events are always queued.
        return if (isTrackingEnabled) listOf(platformEvent) else emptyList()
    }

    override fun track(parsedEvents: List<AnalyticsEvent>) {
        parsedEvents.forEach {
            AnalyticsEventCacheManager.save(it)
        }
        trackCachedAnalyticsEvents()
    }

    private fun trackCachedAnalyticsEvents() {
        // Each flag is set (atomically with its check) before the async read, so a second track()
        // call made meanwhile does not start a parallel send. An empty cache (the read's error)
        // clears it again.
        if (videoTrackInProgress.compareAndSet(false, true)) {
            AnalyticsEventCacheManager
                .getLatestCachedVideoEvent()
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                    onError = { videoTrackInProgress.set(false) },
                    onSuccess = { trackInternal(it) }
                )
        }
        if (platformTrackInProgress.compareAndSet(false, true)) {
            AnalyticsEventCacheManager
                .getLatestCachedPlatformEvent()
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                    onError = { platformTrackInProgress.set(false) },
                    onSuccess = { trackInternal(it) }
                )
        }

    }

    private fun trackInternal(event: AnalyticsEvent) {
        // The version is prefixed with "v", so ottVersion "7.1" is sent as "v7.1".
        event.platformVersion = "v${Branded.ottVersion}"
        // On success the event is deleted from the cache, its flag is cleared, and the next cached
        // event of that kind is sent. On failure the event remains in the cache and its flag is
        // cleared, so the next track() sends it again.
        analyticsService.sendAnalytics(event.toMap())
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribeBy(
                onError = { error ->
                    when (event) {
                        is AnalyticsVideoEvent -> videoTrackInProgress.set(false)
                        is AnalyticsPlatformEvent -> platformTrackInProgress.set(false)
                    }
                    if (BuildConfig.DEBUG) {
                        error.printStackTrace()
                        Log.e("OTTAnalyticsIntegration", "trackInternal($event) FAILED ${error.message}")
                    }
                },
                onSuccess = { success ->
                    AnalyticsEventCacheManager.delete(event)
                    when (event) {
                        is AnalyticsVideoEvent -> videoTrackInProgress.set(false)
                        is AnalyticsPlatformEvent -> platformTrackInProgress.set(false)
                    }
                    trackCachedAnalyticsEvents()
                }
            )
    }
}

/*
 * Holds the shared event fields as mutable properties, and subclasses only fix type, which the
 * cache uses to select rows. The @field target puts each JSON name on the backing field, where
 * Gson reads it.
 */
package tv.vhx.api.analytics.models

import com.google.gson.annotations.SerializedName

/**
 * The fields every analytics event carries, under their JSON names. `id` is the local cache row id
 * and is never sent (AnalyticsEvent.toMap drops it).
 */
abstract class BaseAnalyticsEvent(
    @field:SerializedName("type") override var type: String?
) : AnalyticsEvent {
    /**
     * Stays 0 until the cache manager sets a row id in save or when reading an event back.
     */
    override var id: Long = 0
    @field:SerializedName("device") override var device: String? = null
    @field:SerializedName("platform_version") override var platformVersion: String? = null
    @field:SerializedName("name") override var name: String? = null
    @field:SerializedName("user_id") override var userId: String? = null
    @field:SerializedName("platform") override var platform: String? = null
    @field:SerializedName("device_id") override var deviceId: String? = null
    /**
     * platformId and timestamp are non-null, so an unset value goes out as 0 and not as null.
     */
    @field:SerializedName("platform_id") override var platformId: Int = 0
    @field:SerializedName("session_id") override var sessionId: String? = null
    @field:SerializedName("timestamp") override var timestamp: Long = 0
    @field:SerializedName("user_email") override var userEmail: String? = null
    /**
     * The nullable ids stay null when an event is about no collection or video.
     */
    @field:SerializedName("collection_id") override var collectionId: Long? = null
    @field:SerializedName("site_id") override var siteId: Long? = null
    @field:SerializedName("video_id") override var videoId: Long? = null
    @field:SerializedName("product_id") override var productId: Long? = null
}

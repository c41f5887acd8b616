/*
 * Defines the shared fields of an analytics event and converts an event to a key/value map or an
 * Android Bundle, and back again. toMap serializes the event to JSON with Gson and parses that
 * JSON back as a generic map, leaving out any field named id. toBundle builds on toMap. fromMap
 * picks the concrete event class from the map's type entry.
 */
package tv.vhx.api.analytics.models

import android.os.Bundle
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken

interface AnalyticsEvent {
    var id: Long
    var device: String?
    var platformVersion: String?
    var name: String?
    var userId: String?
    var platform: String?
    var deviceId: String?
    var platformId: Int
    var sessionId: String?
    var timestamp: Long
    var type: String?
    var userEmail: String?
    var collectionId: Long?
    var siteId: Long?
    var videoId: Long?
    var productId: Long?


    fun toMap(): Map<String, Any?> {

        // Skips every field whose declared name is id, so neither the map nor the bundle carries
        // it, whatever value the implementing class holds.
        val excludeIdStrategy = object : ExclusionStrategy {
            override fun shouldSkipField(f: FieldAttributes?): Boolean {
                return f?.name == "id"
            }

            override fun shouldSkipClass(clazz: Class<*>?): Boolean = false
        }

        // Whole numbers read back as Long (not Double), so ids and times keep their integer form.
        val gson = GsonBuilder()
            .setExclusionStrategies(excludeIdStrategy)
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .create()

        val eventAsJson: String = gson.toJson(this)

        val mapSource = gson.fromJson<Map<String, Any?>>(
            eventAsJson,
            object : TypeToken<Map<String, Any?>>() {}.type
        )

        return mapSource
    }

    fun toBundle(): Bundle {
        val bundle = Bundle()
        val map = toMap()
        for ((key, value) in map) {
            // Int and Long values keep their numeric type. Any other value is stored by its
            // toString(), so a Double 2.5 becomes the string "2.5" and a Boolean becomes "true".
            when (value) {
                is Int -> {
                    bundle.putInt(key, value)
                }
                is Long -> {
                    bundle.putLong(key, value)
                }
                else -> {
                    bundle.putString(key, value.toString())
                }
            }
        }

        // Removing "user_email" from bundle
        bundle.remove("user_email")

        return bundle
    }


    companion object {
        const val PROPERTY_PRODUCT_ID_KEY: String = "product_id"
        const val PROPERTY_SECONDS_KEY: String = "seconds"
        const val PROPERTY_NAME_KEY: String = "name"
        const val PROPERTY_VIEW_KEY: String = "view"


        fun fromMap(mapSource: Map<String, Any?>): AnalyticsEvent? {
            val gson = Gson()
            val eventAsJson: String = gson.toJson(mapSource)
            // The type entry alone selects the class to parse into; a map with no type, or with an
            // unrecognised one, yields null.
            return when (mapSource["type"]) {
                AnalyticsVideoEvent.TYPE -> gson.fromJson(eventAsJson, AnalyticsVideoEvent::class.java)
                AnalyticsPlatformEvent.TYPE -> gson.fromJson(eventAsJson, AnalyticsPlatformEvent::class.java)
                else -> null
            }
        }
    }
}

package tv.vhx.api.analytics.models

import com.google.gson.annotations.SerializedName

/**
 * A platform (funnel or screen) event; `name` is the PlatformEventType value, `view` the Screen value.
 */
class AnalyticsPlatformEvent : BaseAnalyticsEvent(TYPE) {
    @field:SerializedName(AnalyticsEvent.PROPERTY_VIEW_KEY) var view: String? = null

    companion object {
        const val TYPE = "platform"
    }
}

/*
 * Sends analytics events to Branch, turning only purchase-start and conversion platform events for
 * a priced in-app product into Branch commerce events. The base class's trackEvent parses each
 * event and passes the result to track, which logs every event returned. Parsing reads the shared
 * lastTappedInApp and inAppType, so callers must set them before the event arrives. Video events
 * produce nothing.
 */
package tv.vhx.api.analytics

import android.content.Context
import io.branch.referral.Branch
import io.branch.referral.util.BRANCH_STANDARD_EVENT
import io.branch.referral.util.BranchEvent
import io.branch.referral.util.CurrencyType
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent
import tv.vhx.ui.subscription.utils.getPriceValue
import tv.vhx.util.Branded

class BranchAnalyticsIntegration(
    context: Context,
    segmentAnonymousId: String?
) : AnalyticsIntegration<BranchEvent>() {

    private val applicationContext: Context = context.applicationContext
    /**
     * Starts from the base default of true; the overridden property below reads and writes this
     * field, not the base one.
     */
    private var trackingEnabled: Boolean = super.isTrackingEnabled

    init {
        segmentAnonymousId?.let {
            Branch.getInstance(applicationContext)
                .setRequestMetadata("\$segment_anonymous_id", segmentAnonymousId)
        }
    }

    companion object {
        fun disableTracking(context: Context, value: Boolean) {
            Branch.getAutoInstance(context.applicationContext)
                .disableTracking(value)
        }
    }

    override var isTrackingEnabled: Boolean
        get() = trackingEnabled
        set(value) {
            // Branch takes a disable flag, so the value is inverted: enabling tracking passes
            // false.
            disableTracking(applicationContext, !value)
            trackingEnabled = value
        }

    override fun parsePlatformEvent(platformEvent: AnalyticsPlatformEvent): List<BranchEvent> {
        // With no tapped product there is nothing to attribute revenue to, so the event is
        // dropped.
        val lastTappedInApp = lastTappedInApp ?: return emptyList()

        // A product with no currency or a price of 0 or less yields no event, so no zero-revenue
        // purchase is logged.
        if (lastTappedInApp.currencyCode == null || getPriceValue(lastTappedInApp) <= 0) return emptyList()

        val eventType: BRANCH_STANDARD_EVENT
        val eventName: String

        when (platformEvent.name) {
            PlatformEventType.PURCHASE_STARTED.value -> {
                eventType = BRANCH_STANDARD_EVENT.INITIATE_PURCHASE
            }
            PlatformEventType.CONVERSION.value -> {
                eventType = BRANCH_STANDARD_EVENT.PURCHASE
            }
            else -> return emptyList()
        }

        // An explicit purchase or rental type wins over the subscription id checks; a subscription
        // whose id matches neither configured id produces no event.
        if (inAppType == InAppType.PURCHASE) {
            eventName = "purchase"
        } else if (inAppType == InAppType.RENTAL) {
            eventName = "rental"
        } else if (lastTappedInApp.id == Branded.yearlySubscriptionId) {
            eventName = "yearly"
        } else if (lastTappedInApp.id == Branded.monthlySubscriptionId) {
            eventName = "monthly"
        } else {
            return emptyList()
        }

        val branchEvent = BranchEvent(eventType).apply {
            setCurrency(CurrencyType.getValue(lastTappedInApp.currencyCode))
            setRevenue(getPriceValue(lastTappedInApp).toDouble())
            setTransactionID(lastTappedInApp.id)
            setDescription(eventName)
        }

        return listOf(branchEvent)
    }

    override fun parseVideoEvent(videoEvent: AnalyticsVideoEvent): List<BranchEvent> {
        return emptyList()
    }

    override fun track(parsedEvents: List<BranchEvent>) {
        parsedEvents.forEach { branchEvent ->
            branchEvent.logEvent(applicationContext)
        }
    }

    override fun identify(userId: String, email: String, name: String) {
        Branch.getInstance(applicationContext).setIdentity(userId)
    }

    override fun reset() {
        // Ends the Branch identity set earlier by identify.
        Branch.getInstance(applicationContext).logout()
    }
}

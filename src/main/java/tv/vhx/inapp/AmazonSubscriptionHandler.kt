package tv.vhx.inapp

import tv.vhx.util.Branded

/** The store prices that Amazon receipts carry: the subscription prices last loaded and the last in-app bought. */
object AmazonSubscriptionHandler {
    var monthlyPrice: String? = null
        private set
    var yearlyPrice: String? = null
        private set
    internal var lastInApp: Subscription? = null

    fun lastInAppPrice(): String? = lastInApp?.price

    internal fun onInAppsLoaded(inApps: List<Subscription>) {
        inApps.firstOrNull { it.id == Branded.monthlySubscriptionId }?.let { monthlyPrice = it.price }
        inApps.firstOrNull { it.id == Branded.yearlySubscriptionId }?.let { yearlyPrice = it.price }
    }
}

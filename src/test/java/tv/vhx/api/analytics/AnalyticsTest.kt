/*
 * Tests analytics: platform and screen events sent to the local server through the event cache,
 * retrying after a failed send, event conversion to a map and a Bundle, and the Facebook and
 * Branch integrations' mapping of events to checkout, purchase and registration events.
 * Integration tests set lastTappedInApp and inAppType by hand, which is the state a purchase tap
 * fills for every integration, as the last test shows. Delivery is checked through
 * server.analyticsEvents, matched by event name.
 */
package tv.vhx.api.analytics

import com.facebook.appevents.AppEventsConstants
import io.branch.referral.util.BRANCH_STANDARD_EVENT
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import tv.vhx.AppTest
import tv.vhx.api.analytics.AnalyticsIntegration.InAppType
import tv.vhx.api.analytics.local.AnalyticsEventCacheManager
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.inapp.Subscription
import tv.vhx.inapp.SubscriptionHandler

class AnalyticsTest : AppTest() {

    /**
     * A bare platform event with only its name set, for testing parsing in an integration.
     */
    private fun event(type: PlatformEventType) = AnalyticsPlatformEvent().apply { name = type.value }

    /**
     * True once every given name is among the received events; other events may have arrived too.
     */
    private fun arrived(vararg names: String) = server.analyticsEvents.toList().map { it["name"].asString }.containsAll(names.toList())

    /**
     * Price in micros: 4,990,000 / 1,000,000 gives the 4.99 the Facebook checkout reports.
     */
    private val monthly = Subscription("monthly_subscription", "$4.99", 4_990_000, "USD")

    @Test
    fun platformAndScreenEventsAreSentFromTheCacheAndDeleted() {
        signIn()
        AnalyticsClient.sendScreenEvent(Screen.BROWSE, collectionId = 10)
        AnalyticsClient.sendEvent(PlatformEventType.SUBSCRIBE_TAPPED, Screen.BROWSE)
        AnalyticsClient.sendEvent(PlatformEventType.ADD_MY_LIST, Screen.VIDEO_DETAIL, videoId = 102)
        // Waits until all three events have arrived and the cache is empty;
        // getLatestCachedPlatformEvent failing is what signals that nothing is left.
        idleUntil { arrived("view", "subscribetapped", "addwatchlist") && AnalyticsEventCacheManager.getLatestCachedPlatformEvent().map { false }.onErrorReturnItem(true).blockingGet() }

        val sent = server.analyticsEvents.toList().associateBy { it["name"].asString }
        val view = sent.getValue("view")
        assertEquals("browse", view["view"].asString)
        assertEquals("10", view["collection_id"].toString())
        assertEquals("1001", view["user_id"].asString)
        // The platform version is added to every sent event.
        assertEquals("v7.003.1", view["platform_version"].asString)
        // The local cache id is not sent.
        assertFalse(view.has("id"))
        // The event was sent with Screen.BROWSE but is reported with the view "renewal_gate".
        assertEquals("renewal_gate", sent.getValue("subscribetapped")["view"].asString)
        assertEquals("video_detail", sent.getValue("addwatchlist")["view"].asString)
        assertEquals("102", sent.getValue("addwatchlist")["video_id"].toString())
    }

    @Test
    fun anEventThatFailedToSendIsSentWithTheNext() {
        // Makes /analytics answer 503, so the first send fails and is logged.
        server.analyticsDown = true
        AnalyticsClient.sendEvent(PlatformEventType.EXTRA_VIEWED)
        idleUntil { ShadowLog.getLogsForTag("AnalyticsClient").any { it.msg.endsWith("API failure 503 on /analytics") } }
        Thread.sleep(500)
        server.analyticsDown = false
        AnalyticsClient.sendEvent(PlatformEventType.BROWSE)
        // The failed event arrives together with the next one, so it stayed cached after the
        // failure.
        idleUntil { arrived("extraviewed", "browse") }
    }

    @Test
    fun eventMapAndBundleRoundTrip() {
        // A SCREEN event is named "view"; id, userEmail and the other fields are set to check
        // which ones survive conversion.
        val event = event(PlatformEventType.SCREEN).apply {
            id = 5
            view = Screen.SEARCH.value
            collectionId = 10
            timestamp = 1_706_985_000_123
            platformId = 1
            userEmail = EMAIL
        }
        val map = event.toMap()
        // The map leaves out the id and the unset video_id.
        assertFalse(map.containsKey("id") || map.containsKey("video_id"))
        val back = AnalyticsEvent.fromMap(map) as AnalyticsPlatformEvent
        assertEquals(listOf("view", "search", 10L, 1_706_985_000_123, 1, "platform"),
            listOf(back.name, back.view, back.collectionId, back.timestamp, back.platformId, back.type))
        // fromMap returns null for any type other than "platform".
        assertNull(AnalyticsEvent.fromMap(map + ("type" to "other")))

        val bundle = event.toBundle()
        assertEquals(10L, bundle.getLong("collection_id"))
        assertEquals(1_706_985_000_123, bundle.getLong("timestamp"))
        assertEquals("view", bundle.getString("name"))
        // The Bundle leaves out the user email.
        assertFalse(bundle.containsKey("user_email"))
    }

    @Test
    fun facebookGetsCustomEventsAndCheckoutPurchaseOrRegistration() {
        val facebook = FacebookAnalyticsIntegration(app, "tv.vhx")
        // parsePlatformEvent may turn one platform event into several Facebook events; only their
        // types are compared.
        fun types(type: PlatformEventType) = facebook.parsePlatformEvent(event(type)).map { it.type }
        assertEquals(listOf(FacebookEvent.Type.CUSTOM), types(PlatformEventType.CONVERSION))

        facebook.lastTappedInApp = monthly
        // The type set here becomes the checkout's content type, "rental".
        facebook.inAppType = InAppType.RENTAL
        // SUBSCRIBE_TAPPED yields the custom event first and the priced checkout event second.
        val checkout = facebook.parsePlatformEvent(event(PlatformEventType.SUBSCRIBE_TAPPED))
        assertEquals("subscribetapped", checkout[0].bundle.getString("name"))
        assertEquals(4.99, checkout[1].priceValue!!, 0.0)
        assertEquals("rental", checkout[1].bundle.getString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE))
        val purchase = facebook.parsePlatformEvent(event(PlatformEventType.PURCHASE_COMPLETED))[1]
        // The purchase takes its currency from the tapped offer, USD here.
        assertEquals(FacebookEvent.Type.PURCHASE to "USD", purchase.type to purchase.currency?.currencyCode)
        assertEquals(FacebookEvent.Type.COMPLETED_REGISTRATION, types(PlatformEventType.ACCOUNT_CREATED)[1])
        // With a null currency, CONVERSION still yields only the custom event.
        facebook.lastTappedInApp = Subscription("monthly_subscription", "4.99", 4_990_000, null)
        assertEquals(listOf(FacebookEvent.Type.CUSTOM), types(PlatformEventType.CONVERSION))
    }

    @Test
    fun branchGetsOnlyPricedPurchaseStartsAndConversionsOfKnownOffers() {
        val branch = BranchAnalyticsIntegration(app, null)
        fun names(type: PlatformEventType) = branch.parsePlatformEvent(event(type)).map { it.eventName }
        branch.lastTappedInApp = monthly
        // Only priced purchase starts and conversions yield Branch events; a subscribe tap yields
        // none.
        assertEquals(listOf(BRANCH_STANDARD_EVENT.INITIATE_PURCHASE.getName()), names(PlatformEventType.PURCHASE_STARTED))
        assertEquals(listOf(BRANCH_STANDARD_EVENT.PURCHASE.getName()), names(PlatformEventType.CONVERSION))
        assertTrue(names(PlatformEventType.SUBSCRIBE_TAPPED).isEmpty())

        branch.lastTappedInApp = Subscription("other_offer", "$1.99", 1_990_000, "USD")
        // The conversion of an offer other than monthly_subscription is dropped while inAppType is
        // unset, but counted once it is PURCHASE.
        assertTrue(names(PlatformEventType.CONVERSION).isEmpty())
        branch.inAppType = InAppType.PURCHASE
        assertEquals(1, names(PlatformEventType.CONVERSION).size)
        // A free offer (0 micros) is never counted as a conversion.
        branch.lastTappedInApp = Subscription("other_offer", "Free", 0, "USD")
        assertTrue(names(PlatformEventType.CONVERSION).isEmpty())
    }

    @Test
    fun aTappedOfferReachesEachIntegrationWithItsCheckoutEvent() {
        val rental = Subscription("rental_item", "$3.99", 3_990_000, "USD")
        // Tapping an offer sends purchaseselected and passes the offer and its type to every
        // integration.
        SubscriptionHandler().purchase(rental, InAppType.RENTAL) {}
        idleUntil { arrived("purchaseselected") }
        val integrations = AnalyticsClient::class.java.getDeclaredField("integrations").apply { isAccessible = true }.get(AnalyticsClient) as List<*>
        // distinct() collapsing to one pair shows that every integration in AnalyticsClient's
        // private list got the same offer and type.
        assertEquals(listOf(rental to InAppType.RENTAL), integrations.map { (it as AnalyticsIntegration<*>).lastTappedInApp to it.inAppType }.distinct())
    }
}

/*
 * Turns platform analytics events into Facebook App Events and logs them through a lazily created
 * logger. parsePlatformEvent always returns a custom event carrying the platform event's bundle.
 * It adds a standard checkout, purchase or registration event when a last tapped in-app item is
 * set and the event name matches. Video events produce nothing. track then logs each parsed event
 * by its type, and nothing is logged while tracking is disabled, because the logger reads as null.
 * reset clears the user data stored by the Facebook SDK.
 */
package tv.vhx.api.analytics

import android.content.Context
import android.os.Bundle
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import java.math.BigDecimal
import java.util.Currency
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent
import tv.vhx.extension.asInt
import tv.vhx.inapp.Subscription
import tv.vhx.ui.subscription.utils.getPriceValue

internal class FacebookAnalyticsIntegration(
    context: Context,
    private val appPackage: String
) : AnalyticsIntegration<FacebookEvent>() {

    private val applicationContext: Context = context.applicationContext

    /**
     * Created lazily on first use; null while tracking is disabled
     */
    private var facebookLogger: AppEventsLogger? = null
        get() {
            // The tracking flag is checked on every read, so turning tracking off later hides an
            // already created logger instead of discarding it.
            return if (!isTrackingEnabled) {
                null
            } else {
                // The logger is built on the first read while tracking is enabled and reused after
                // that.
                field ?: AppEventsLogger.newLogger(applicationContext).also { field = it }
            }
        }

    override fun parseVideoEvent(videoEvent: AnalyticsVideoEvent): List<FacebookEvent> {
        // Ignore video event, no need to track on Facebook
        return emptyList()
    }

    override fun parsePlatformEvent(platformEvent: AnalyticsPlatformEvent): List<FacebookEvent> {
        // Any other value of inAppType, including null, is reported as "subscription".
        val contentType = when (inAppType) {
            InAppType.PURCHASE -> "purchase"
            InAppType.RENTAL -> "rental"
            else -> "subscription"
        }

        var facebookEvent: FacebookEvent? = null
        // All three standard events, registration included, are built only when a last tapped
        // in-app item exists; otherwise only the custom event is returned.
        lastTappedInApp?.let { lastTappedInApp ->
            when (platformEvent.name) {
                PlatformEventType.SUBSCRIBE_TAPPED.value,
                PlatformEventType.PURCHASE_SELECTED.value -> {
                    facebookEvent = buildInitiatedCheckoutEvent(lastTappedInApp, contentType)
                }
                PlatformEventType.CONVERSION.value,
                PlatformEventType.PURCHASE_COMPLETED.value -> {
                    // buildPurchaseEvent returns null when the item has no currency code, which
                    // leaves only the custom event.
                    facebookEvent = buildPurchaseEvent(lastTappedInApp, contentType)
                }
                PlatformEventType.ACCOUNT_CREATED.value -> {
                    facebookEvent = buildCompletedRegistrationEvent()
                }
            }
        }

        // The `!!` is needed because facebookEvent is a local var assigned inside a lambda, so
        // Kotlin cannot smart-cast it. The custom event always comes first in the returned list.
        return if (facebookEvent != null) {
            listOf(
                platformEvent.toFacebookCustomEvent(),
                facebookEvent!!
            )
        } else {
            listOf(
                platformEvent.toFacebookCustomEvent()
            )
        }
    }

    override fun track(parsedEvents: List<FacebookEvent>) {
        parsedEvents.forEach { event ->
            when(event.type) {
                FacebookEvent.Type.INITIATED_CHECKOUT -> {
                    val initiatedCheckoutValue = event.priceValue
                    // A checkout event without a price is dropped rather than logged without a
                    // value.
                    if (initiatedCheckoutValue != null) {
                        facebookLogger?.logEvent(
                            AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT,
                            initiatedCheckoutValue,
                            event.bundle
                        )
                    }
                }
                FacebookEvent.Type.PURCHASE -> {
                    val purchaseValue = event.priceValue
                    if (purchaseValue != null) {
                        // The currency comes from buildPurchaseEvent, which only builds a purchase
                        // event when a currency code is present.
                        facebookLogger?.logPurchase(BigDecimal(purchaseValue), event.currency, event.bundle)
                    }
                }
                FacebookEvent.Type.COMPLETED_REGISTRATION -> {
                    facebookLogger?.logEvent(
                        AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION,
                        event.bundle
                    )
                }
                else -> {
                    // Custom events are logged under the bundle's "name" string and are skipped
                    // when the bundle has no such entry.
                    event.bundle.getString("name")?.let { customEventName ->
                        facebookLogger?.logEvent(customEventName, event.bundle)
                    }
                }
            }
        }
    }

    override fun reset() {
        AppEventsLogger.clearUserData()
    }

    // -- Helpers

    private fun AnalyticsPlatformEvent.toFacebookCustomEvent(): FacebookEvent {
        return FacebookEvent(
            type = FacebookEvent.Type.CUSTOM,
            bundle = toBundle()
        )
    }

    private fun buildInitiatedCheckoutEvent(subscription: Subscription, contentType: String): FacebookEvent {
        return FacebookEvent(
            type = FacebookEvent.Type.INITIATED_CHECKOUT,
            priceValue = subscription.getPriceValue(),
            bundle = Bundle().apply {
                putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentType)
                putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, appPackage)
                putInt(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, 1)
                putInt(AppEventsConstants.EVENT_PARAM_PAYMENT_INFO_AVAILABLE, true.asInt())
                putString(AppEventsConstants.EVENT_PARAM_CURRENCY, subscription.currencyCode)
            }
        )
    }

    private fun buildPurchaseEvent(subscription: Subscription, contentType: String): FacebookEvent? {
        // Currency.getInstance throws IllegalArgumentException for a code that is not a valid ISO
        // 4217 currency, so a bad code fails here rather than being logged.
        subscription.currencyCode?.let { currencyCode ->
            return FacebookEvent(
                type = FacebookEvent.Type.PURCHASE,
                priceValue = subscription.getPriceValue(),
                currency = Currency.getInstance(currencyCode),
                bundle = Bundle().apply {
                    putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentType)
                    putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, appPackage)
                    putInt(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, 1)
                }
            )
        }
        return null
    }

    private fun buildCompletedRegistrationEvent(): FacebookEvent {
        return FacebookEvent(
            type = FacebookEvent.Type.COMPLETED_REGISTRATION,
            bundle = Bundle().apply {
                // The registration method is always recorded as "purchase", whatever flow created
                // the account.
                putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, "purchase")
            }
        )
    }
}

/*
 * Checks the JSON that the Amazon receipt models produce once SubscriptionHandler has been asked
 * for two subscription offers and one in-app purchase. The main looper is idled so that the
 * handler's posted work finishes before the models are built. Comparison goes through Gson's
 * JsonParser, so key order and whitespace do not matter.
 */
package tv.vhx.api.models.subscription

import android.os.Looper
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import tv.vhx.AppTest
import tv.vhx.api.analytics.AnalyticsIntegration.InAppType
import tv.vhx.inapp.Subscription
import tv.vhx.inapp.SubscriptionHandler

class AmazonBillingTest : AppTest() {

    /**
     * Casts the model to JSONModel and reparses its text into a JsonObject for a structural
     * comparison.
     */
    private fun json(model: Any) = JsonParser.parseString((model as tv.vhx.api.models.JSONModel).toJsonFormat()).asJsonObject

    @Test
    fun receiptsCarryTheStorePricesOfTheOffers() {
        val handler = SubscriptionHandler()
        handler.requestInApps(listOf("monthly_subscription", "yearly_subscription"))
        handler.purchase(Subscription("rental_item", "$3.99", 3_990_000, "USD"), InAppType.RENTAL) { }
        shadowOf(Looper.getMainLooper()).idle()

        // A subscription receipt carries the monthly and yearly store prices of the two requested
        // offers.
        assertEquals(JsonParser.parseString("""{"receipt_id":"r1","user_id":"1001","provider":"amazon",
            "purchase":{"country":"US","monthly":"$4.99","yearly":"$49.99"}}"""), json(AmazonSubscriptionBilling("r1", "1001", "US")))
        // An in-app receipt carries the price of the purchased item, and user_id is left out when
        // it is null.
        assertEquals(JsonParser.parseString("""{"receipt_id":"r2","provider":"amazon","purchase":{"country":"US","price":"$3.99"}}"""),
            json(AmazonInAppBilling("r2", null, "US")))
        // With no user id and no country, both user_id and the purchase object are left out.
        assertEquals(JsonParser.parseString("""{"receipt_id":"r3","provider":"amazon"}"""), json(AmazonSubscriptionBilling("r3", null, country = null)))
    }
}

/*
 * Serializable body describing an Amazon subscription receipt, whose purchase block carries
 * monthly and yearly prices instead of a single price.
 */
package tv.vhx.api.models.subscription

import com.google.gson.annotations.SerializedName

import tv.vhx.api.models.JSONModel
import tv.vhx.inapp.AmazonSubscriptionHandler

data class AmazonSubscriptionBilling (
        @SerializedName("receipt_id")
        val receiptId: String,

        @SerializedName("user_id")
        val userId: String?,

        @SerializedName("purchase")
        val purchase: AmazonSubscriptionPurchase? = null,

        @SerializedName("provider")
        val provider: String = "amazon"

) : JSONModel() {
    data class AmazonSubscriptionPurchase(
            @SerializedName("country")
            val country: String,

            @SerializedName("monthly")
            val monthly: String? = AmazonSubscriptionHandler.monthlyPrice,

            @SerializedName("yearly")
            val yearly: String? = AmazonSubscriptionHandler.yearlyPrice
    )

    /**
     * Without a country, no purchase block is attached.
     */
    constructor(receiptId: String, userId: String?, country: String?) : this(
        receiptId = receiptId,
        userId = userId,
        purchase = country?.let { AmazonSubscriptionPurchase(country) }
    )
}

/*
 * Serializable body describing an Amazon in-app purchase receipt, with JSON keys set by
 * SerializedName and provider defaulting to "amazon".
 */
package tv.vhx.api.models.subscription

import com.google.gson.annotations.SerializedName

import tv.vhx.api.models.JSONModel
import tv.vhx.inapp.AmazonSubscriptionHandler

data class AmazonInAppBilling (
        @SerializedName("receipt_id")
        val receiptId: String,

        @SerializedName("user_id")
        val userId: String?,

        @SerializedName("purchase")
        val purchase: AmazonInAppPurchase? = null,

        @SerializedName("provider")
        val provider: String = "amazon"

) : JSONModel() {
    data class AmazonInAppPurchase(
            @SerializedName("country")
            val country: String,

            @SerializedName("price")
            val price: String? = AmazonSubscriptionHandler.lastInAppPrice()
    )

    /**
     * A null country leaves purchase null; otherwise price comes from
     * AmazonSubscriptionHandler.lastInAppPrice() at construction.
     */
    constructor(receiptId: String, userId: String?, country: String?) : this(
        receiptId = receiptId,
        userId = userId,
        purchase = country?.let { AmazonInAppPurchase(country) }
    )
}

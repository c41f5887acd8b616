package tv.vhx.inapp

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.JSONModel

/** A store purchase not yet registered with the platform; kept in Preferences until it is. */
class PurchaseData(
    @SerializedName("sku") val sku: String,
    @SerializedName("purchase_token") val purchaseToken: String,
    @SerializedName("order_id") val orderId: String
) : JSONModel()

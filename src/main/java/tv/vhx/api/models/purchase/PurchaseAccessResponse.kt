package tv.vhx.api.models.purchase

import com.google.gson.annotations.SerializedName

/**
 * Whether the customer may watch a purchase's items, and the store SKUs to buy or rent it.
 */
data class PurchaseAccessResponse(
    @SerializedName("has_access")
    val hasAccess: Boolean? = null,
    @SerializedName("purchase_skus")
    val purchaseSkus: PurchaseSkus? = null
) {
    data class PurchaseSkus(
        @SerializedName("purchase_sku")
        val purchaseSku: String? = null,
        @SerializedName("rental_sku")
        val rentalSku: String? = null
    )
}

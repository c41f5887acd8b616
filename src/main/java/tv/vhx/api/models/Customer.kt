/*
 * Gson-mapped customer record whose subscription checks look up a product by id in the embedded
 * products list, treating a missing embedded block or list as no subscription.
 */
package tv.vhx.api.models

import com.google.gson.annotations.SerializedName

import java.util.Date

data class Customer(

    @Deprecated(message = "this was removed on API v2")
    @SerializedName("_embedded")
    private val embedded: CustomerEmbedded?,
    val id: Long?,
    val name: String?,
    val email: String?,
    @SerializedName("thumbnail")
    val thumbnail: Thumbnail,
    @SerializedName("created_at")
    val createdAt: Date,
    @SerializedName("updated_at")
    val updatedAt: Date,
    val platform: String

) : JSONModel() {

    fun hasSubscriptionFor(productId: Long): Boolean {
        return (embedded?.products?.any { it.id == productId } ?: false)
    }

    fun getSubscriptionFor(productId: Long): Product? {
        // Returns the first product with a matching id, or null when none matches.
        return embedded?.products?.firstOrNull { it.id == productId }
    }

}

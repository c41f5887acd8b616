// Stand-in for the app store's billing service (Google Play / Amazon Appstore are not rebuilt here).
// It answers product details for the SKUs in its table below and never completes a purchase by itself:
// a SKU counts as bought only after a test's own call to setPurchased(sku, true).
package standin.billing

import android.os.Handler
import android.os.Looper
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import java.util.UUID

object BillingStore {
    class ProductDetails(val sku: String, val priceAmountMicros: Long, val currencyCode: String) {
        val price: String
            get() = NumberFormat.getCurrencyInstance(Locale.US).apply { currency = Currency.getInstance(currencyCode) }
                .format(priceAmountMicros / 1_000_000.0)
    }

    class Purchase(val sku: String, val purchaseToken: String, val orderId: String)

    private val products = listOf(
        ProductDetails("monthly_subscription", 4_990_000, "USD"),
        ProductDetails("yearly_subscription", 49_990_000, "USD"),
        ProductDetails("purchase_item", 14_990_000, "USD"),
        ProductDetails("rental_item", 3_990_000, "USD")
    ).associateBy { it.sku }

    private val purchased = mutableSetOf<String>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Test hook: marks a SKU as bought (or not). Nothing else ever buys one. */
    @JvmStatic
    @Synchronized
    fun setPurchased(sku: String, bought: Boolean) {
        if (bought) purchased.add(sku) else purchased.remove(sku)
    }

    /** Answers later on the main looper with the details of the known SKUs among [skus]. */
    fun queryProductDetails(skus: List<String>, callback: (List<ProductDetails>) -> Unit) {
        val found = skus.mapNotNull { products[it] }
        mainHandler.post { callback(found) }
    }

    /** Answers later on the main looper: the purchase when the SKU is bought, else null (the flow did not complete). */
    fun purchase(sku: String, callback: (Purchase?) -> Unit) {
        val bought = synchronized(this) { sku in purchased && sku in products }
        val purchase = if (bought) Purchase(sku, UUID.randomUUID().toString(), "order-" + UUID.randomUUID()) else null
        mainHandler.post { callback(purchase) }
    }
}

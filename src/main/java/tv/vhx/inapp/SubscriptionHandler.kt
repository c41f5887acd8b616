package tv.vhx.inapp

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import standin.billing.BillingStore
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsIntegration.InAppType

/**
 * Asks the store for in-app products and purchases. The latest product answer is shared, so a screen can observe the
 * result of a request another screen made.
 */
class SubscriptionHandler {

    sealed class RequestResult<T> {
        class Completed<T>(val value: T) : RequestResult<T>()
        class Failed<T>(val error: Throwable?) : RequestResult<T>()
    }

    class PurchaseNotCompletedException(sku: String) : Exception("Purchase of $sku did not complete")

    fun requestInApps(skus: List<String>) {
        inAppsResult.value = null
        BillingStore.queryProductDetails(skus) { details ->
            val inApps = details.map { Subscription(it.sku, it.price, it.priceAmountMicros, it.currencyCode) }
            AmazonSubscriptionHandler.onInAppsLoaded(inApps)
            inAppsResult.value = RequestResult.Completed(inApps)
        }
    }

    fun purchase(inApp: Subscription, inAppType: InAppType, callback: (RequestResult<PurchaseData>) -> Unit) {
        AmazonSubscriptionHandler.lastInApp = inApp
        AnalyticsClient.sendCheckout(inApp, inAppType)
        BillingStore.purchase(inApp.id) { purchase ->
            callback(
                if (purchase == null) RequestResult.Failed(PurchaseNotCompletedException(inApp.id))
                else RequestResult.Completed(PurchaseData(purchase.sku, purchase.purchaseToken, purchase.orderId))
            )
        }
    }

    companion object {
        private val inAppsResult = MutableLiveData<RequestResult<List<Subscription>>?>()

        /** Calls back once, with the latest answer or the next one while a request is pending. */
        fun observeInAppsOnce(owner: LifecycleOwner, callback: (RequestResult<List<Subscription>>) -> Unit) {
            inAppsResult.observe(owner, object : Observer<RequestResult<List<Subscription>>?> {
                override fun onChanged(result: RequestResult<List<Subscription>>?) {
                    if (result == null) return
                    inAppsResult.removeObserver(this)
                    callback(result)
                }
            })
        }
    }
}

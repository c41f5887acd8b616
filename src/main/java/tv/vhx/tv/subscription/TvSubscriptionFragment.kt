/*
 * Reads a launch mode from its arguments, plus a name and two store ids for buy-or-rent, and asks
 * the host activity's SubscriptionHandler for those in-app offers. One button is built per offer
 * the store returns. A button starts the store purchase: on success the result is saved to
 * preferences and the screen is popped, otherwise a message is shown. Under a host with no
 * handler, only the title appears.
 */
package tv.vhx.tv.subscription

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsIntegration.InAppType
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.inapp.Subscription
import tv.vhx.inapp.SubscriptionHandler
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.util.Branded

/**
 * The store offers: the product's subscriptions, or buying and renting one purchase. A purchase the store completes
 * is kept as pending registration; one it does not complete is reported.
 */
class TvSubscriptionFragment : Fragment() {

    /**
     * SUBSCRIBE and FINISH_SUBSCRIPTION differ only in their title; both list the product's
     * subscription ids.
     */
    enum class LaunchMode { SUBSCRIBE, FINISH_SUBSCRIPTION, BUY_OR_RENT }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.tv_subscription_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        // A missing mode falls back to SUBSCRIBE, while an unknown name makes valueOf throw.
        val launchMode = LaunchMode.valueOf(args.getString(ARG_LAUNCH_MODE) ?: LaunchMode.SUBSCRIBE.name)
        val buySku = args.getString(ARG_BUY_SKU)
        val rentSku = args.getString(ARG_RENT_SKU)
        view.findViewById<TextView>(R.id.subscriptionTitle).text = when (launchMode) {
            LaunchMode.SUBSCRIBE -> getString(R.string.subscription_subscribe_button)
            LaunchMode.FINISH_SUBSCRIPTION -> getString(R.string.subscription_resume_registration_button)
            LaunchMode.BUY_OR_RENT -> args.getString(ARG_PURCHASE_NAME)
        }
        val message = view.findViewById<TextView>(R.id.subscriptionMessage)
        val offers = view.findViewById<ViewGroup>(R.id.subscriptionOffers)
        // With no handler, the title stays but no offers are requested.
        val handler = (activity as? TvHomeActivity)?.subscriptionHandler ?: return

        // listOfNotNull drops a missing buy or rent id, so a purchase with only one store product
        // asks for just that one.
        handler.requestInApps(if (launchMode == LaunchMode.BUY_OR_RENT) listOfNotNull(buySku, rentSku) else Branded.subscriptionIds.toList())
        SubscriptionHandler.observeInAppsOnce(viewLifecycleOwner) { result ->
            val inApps = (result as? SubscriptionHandler.RequestResult.Completed)?.value.orEmpty()
            if (inApps.isEmpty()) message.setText(R.string.product_purchase_unavailable_text)
            inApps.forEach { inApp ->
                val button = layoutInflater.inflate(R.layout.tv_metadata_chip, offers, false) as Button
                // Labels are picked by id; outside buy-or-rent the buy and rent ids are null, so
                // only the monthly and yearly ids get worded labels and any other id shows its
                // bare price.
                button.text = when (inApp.id) {
                    buySku -> getString(R.string.product_buy_text, inApp.price)
                    rentSku -> getString(R.string.product_rent_text, inApp.price)
                    Branded.monthlySubscriptionId -> getString(R.string.tv_subscription_monthly_text, inApp.price)
                    Branded.yearlySubscriptionId -> getString(R.string.tv_subscription_yearly_text, inApp.price)
                    else -> inApp.price
                }
                // Any id that is neither the buy id nor the rent id is reported as a subscription.
                val inAppType = when (inApp.id) {
                    buySku -> InAppType.PURCHASE
                    rentSku -> InAppType.RENTAL
                    else -> InAppType.SUBSCRIPTION
                }
                button.setOnClickListener { purchase(handler, inApp, inAppType, message) }
                offers.addView(button)
            }
            // Focus goes to the first offer so the D-pad can buy at once; with no offers, nothing
            // is focused.
            offers.getChildAt(0)?.requestFocus()
        }
    }

    private fun purchase(handler: SubscriptionHandler, inApp: Subscription, inAppType: InAppType, message: TextView) {
        handler.purchase(inApp, inAppType) { result ->
            if (view == null) return@purchase
            if (result is SubscriptionHandler.RequestResult.Completed) {
                // Stored as the pending purchase data before the back press pops this screen.
                VHXApplication.preferences.pendingSubscriptionPurchaseData = result.value
                activity?.onBackPressed()
            } else {
                message.setText(R.string.tv_purchase_not_completed_text)
            }
        }
    }

    companion object {
        private const val ARG_LAUNCH_MODE = "TvSubscriptionFragment.launchMode"
        private const val ARG_PURCHASE_NAME = "TvSubscriptionFragment.purchaseName"
        private const val ARG_BUY_SKU = "TvSubscriptionFragment.buySku"
        private const val ARG_RENT_SKU = "TvSubscriptionFragment.rentSku"

        /**
         * The buy and rent ids stay absent in this form.
         */
        fun newInstance(launchMode: LaunchMode = LaunchMode.SUBSCRIBE): Fragment = TvSubscriptionFragment().apply {
            arguments = bundleOf(ARG_LAUNCH_MODE to launchMode.name)
        }

        fun newInstanceForBuyOrRent(
            purchase: Purchase,
            purchaseSubscription: Subscription?,
            rentalSubscription: Subscription?
        ): Fragment = TvSubscriptionFragment().apply {
            arguments = bundleOf(
                ARG_LAUNCH_MODE to LaunchMode.BUY_OR_RENT.name,
                ARG_PURCHASE_NAME to purchase.name,
                ARG_BUY_SKU to purchaseSubscription?.id,
                ARG_RENT_SKU to rentalSubscription?.id
            )
        }
    }
}

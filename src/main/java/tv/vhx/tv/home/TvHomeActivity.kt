package tv.vhx.tv.home

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.inapp.SubscriptionHandler
import tv.vhx.tv.data.BrowseCollectionsDataSource
import tv.vhx.tv.details.TvItemDetailsFragment
import tv.vhx.tv.details.TvItemsGridFragment
import tv.vhx.tv.subscription.TvSubscriptionFragment
import tv.vhx.util.Branded
import tv.vhx.util.download.manager.getProductApiClient

/**
 * The TV host: it opens on a grid of the product's collections and stacks every next screen on top, hiding the one
 * below, so back returns to it.
 */
class TvHomeActivity : FragmentActivity() {

    /** Whether the user is signed in; checked again each time the activity resumes. */
    val authenticationLiveData = MutableLiveData(VHXApplication.preferences.isLoggedIn)

    var subscriptionHandler: SubscriptionHandler? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        subscriptionHandler = SubscriptionHandler()
        VHXApplication.startHome(this) {
            finish()
            startActivity(Intent(this, TvHomeActivity::class.java))
        }
        // The details' My List toggle reads the list the server holds.
        if (VHXApplication.preferences.isLoggedIn) {
            getProductApiClient().myListManager.refreshMyList().subscribe({}, { AnalyticsClient.logException(it) })
        }
        if (savedInstanceState == null) {
            val home = TvItemsGridFragment.newInstance(Branded.appName, BrowseCollectionsDataSource(), Screen.BROWSE)
            supportFragmentManager.beginTransaction().add(android.R.id.content, home).commit()
        }
    }

    override fun onResume() {
        super.onResume()
        val isLoggedIn = VHXApplication.preferences.isLoggedIn
        if (authenticationLiveData.value != isLoggedIn) authenticationLiveData.value = isLoggedIn
    }

    override fun onDestroy() {
        subscriptionHandler = null
        super.onDestroy()
    }

    fun navigateToFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        supportFragmentManager.findFragmentById(android.R.id.content)?.let { transaction.hide(it) }
        transaction.add(android.R.id.content, fragment)
            .addToBackStack(fragment.javaClass.name)
            .commit()
    }

    /**
     * Closes the details screens on top and opens in their place the buy-or-rent screen of the purchase whose details
     * they include, else the subscription screen.
     */
    fun closeDetailsAndOpenPurchaseDialog() {
        val purchaseDetails = supportFragmentManager.fragments.filterIsInstance<TvItemDetailsFragment>()
            .lastOrNull { it.model.item.value is Purchase }
        supportFragmentManager.popBackStackImmediate(
            TvItemDetailsFragment::class.java.name,
            FragmentManager.POP_BACK_STACK_INCLUSIVE
        )
        if (purchaseDetails != null) {
            purchaseDetails.triggerPurchaseDialog(this)
        } else {
            navigateToFragment(TvSubscriptionFragment.newInstance())
        }
    }

    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            finish()
        }
    }
}

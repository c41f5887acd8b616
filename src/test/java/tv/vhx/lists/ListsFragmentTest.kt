/*
 * Checks the library tab, ListsFragment. It covers which list tab opens first and how many tabs
 * there are under different sign-in, purchase, subscription and network states. It also covers the
 * screen events each tab sends, the purchases tab appearing once home has fetched purchases, and
 * the empty-list view holder, whose buttons change with sign-in, subscription, a pending purchase
 * and site settings. library() launches home, waits for the customer when signed in, then opens
 * the library tab and waits until it has tabs.
 */
package tv.vhx.lists

import android.net.ConnectivityManager
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import tv.vhx.R
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.onIo
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.home.HomeActivity
import tv.vhx.home.PhoneTest
import tv.vhx.inapp.PurchaseData
import tv.vhx.util.Branded

class ListsFragmentTest : PhoneTest() {

    private fun library(): ListsFragment {
        launch()
        // When signed in, the choice of tab depends on the customer, so the customer is awaited
        // first.
        if (preferences.isLoggedIn) idleUntil { preferences.customer != null }
        return (tab(HomeActivity.Tab.LIBRARY) as ListsFragment).also { lists -> idleUntil { tabs(lists).tabCount > 0 } }
    }

    private fun tabs(lists: ListsFragment) = lists.requireView().findViewById<TabLayout>(R.id.action_bar_tab_layout)

    @Test
    fun firstTabIsOfflineWithoutNetworkThenPurchasesWithoutAccessElseMyList() {
        val chosen = mutableListOf<Pair<Int, Int>>()
        // Records the selected tab index and the pager's page count on each opening of the
        // library.
        fun open() = library().let { chosen += it.selectedTabIndex to it.requireView().findViewById<ViewPager>(R.id.lists_view_pager).adapter!!.count }
        open()
        // Purchase access alone, without sign-in, adds a third tab, and index 2 is selected.
        preferences.setPurchaseAccess(501, true)
        open()
        signIn()
        server.setAccess(42, true)
        // Signed in with a subscription, there are three tabs and the first is selected.
        open()
        onIo { VimeoOTTApiClient.offlineContentApi.save(OfflineVideo(111, status = OfflineVideo.STATUS_COMPLETED)) }
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // With a completed offline video and no active network, index 1 is selected.
        open()
        // One pair of (selected index, page count) per open(), in order.
        assertEquals(listOf(0 to 2, 2 to 3, 0 to 3, 1 to 3), chosen)
        // My List was shown on the first and third opens, purchases on the second and offline
        // videos on the fourth.
        idleUntil { screens("my_list") == 2 && screens("purchases") == 1 && screens("offline_videos") == 1 }
    }

    @Test
    fun purchasesFetchedAtHomeStartShowThePurchasesTab() {
        signIn()
        server.setAccess(501, true)
        launch()
        // hasPurchases() turns true once home's fetch finds the granted purchase.
        idleUntil { preferences.hasPurchases() }
        val lists = tab(HomeActivity.Tab.LIBRARY) as ListsFragment
        idleUntil { tabs(lists).tabCount == 3 }
    }

    @Test
    fun aSelectedTabSendsItsScreenAndAnEmptyListLeadsBackToBrowse() {
        val lists = library()
        tabs(lists).getTabAt(1)!!.select()
        idleUntil { screens("offline_videos") == 1 }
        // The offline tab's fragment is read from the pager's Tab enum.
        val offline = ListsPagerAdapter.Tab.OFFLINE.fragment!!
        idleUntil { offline.view?.findViewById<View>(R.id.start_exploring_button) != null }
        offline.requireView().findViewById<View>(R.id.start_exploring_button).performClick()
        assertFalse(home.supportFragmentManager.findFragmentByTag("BROWSE")!!.isHidden)
        // The explore button on the empty offline list brings back browse and hides the library.
        assertTrue(lists.isHidden)
    }

    @Test
    fun emptyStateButtonsFollowSignInSubscriptionAndSiteSettings() {
        launch()
        var explored = 0
        var signUps = 0
        // The holder is inflated with no parent and counts the clicks on its two actions.
        val holder = EmptyListViewHolder(LayoutInflater.from(home).inflate(R.layout.cell_empty_list, null), object : EmptyListViewHolder.ActionListener {
            override fun onExploreBtnClicked() { explored++ }
            override fun onSignUpBtnClicked() { signUps++ }
        })
        val main = holder.itemView.findViewById<TextView>(R.id.start_exploring_button)
        val signInButton = holder.itemView.findViewById<TextView>(R.id.sign_in_no_items_button)
        // Binds the My List empty state and returns the main button's text.
        fun label(subscriber: Boolean = false): String {
            holder.bind(R.drawable.ic_empty_my_list, R.string.library_empty_state_my_list_text, subscriber)
            return main.text.toString()
        }
        fun text(res: Int) = app.getString(res)

        assertEquals(text(R.string.library_empty_state_explore_button), label())
        // When signed out, the second button invites the viewer to sign in.
        assertEquals(listOf(View.VISIBLE, text(R.string.library_empty_state_sign_in_text)), listOf(signInButton.visibility, signInButton.text))
        main.performClick()
        preferences.forceDisableSignUp(true)
        preferences.pendingSubscriptionPurchaseData = PurchaseData("monthly_subscription", "token", "order")
        label()
        // With sign-up disabled and a subscription purchase pending, the second button shows the
        // sign-in-only text.
        assertEquals(text(R.string.library_empty_state_sign_in_text_sign_in_only), signInButton.text)
        signInButton.performClick()
        assertEquals(listOf(1, 1), listOf(explored, signUps))
        assertNull(preferences.pendingSubscriptionPurchaseData)
        // Clicking it calls the sign-up listener, drops the pending purchase and sets
        // isSkipSubscriptionSelection.
        assertTrue(preferences.isSkipSubscriptionSelection)

        signIn()
        // Signed in without a subscription, the main button offers to subscribe and the second
        // button is hidden.
        assertEquals(text(R.string.subscription_subscribe_button), label())
        assertEquals(View.GONE, signInButton.visibility)
        main.performClick()
        // The main button now calls onSignUpBtnClicked instead of the explore action.
        assertEquals(listOf(1, 2), listOf(explored, signUps))
        preferences.pendingSubscriptionPurchaseData = PurchaseData("monthly_subscription", "token", "order")
        // A pending subscription purchase turns the main button into resume registration.
        assertEquals(text(R.string.subscription_resume_registration_button), label())
        preferences.forceAccessType(Branded.AccessType.free)
        // The free access type switches the main button to the create-account text.
        assertEquals(text(R.string.subscription_start_create_account_button_avod), label())
        label(subscriber = true)
        // For a subscriber, the main button is hidden.
        assertEquals(View.GONE, main.visibility)
    }
}

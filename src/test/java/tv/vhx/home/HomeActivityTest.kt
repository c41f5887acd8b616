/*
 * Runs HomeActivity on phone screens against the test server. The tests cover tab switching with
 * its screen events and tab-bar padding, and how toolbar items reach only fragments on the shown
 * tab. They also cover refusing locked videos and playing free ones, and unlocking through a
 * server-side subscription or an owned rental. Further tests check signing out when the refresh
 * token is refused, and opening lists from a browse row or a purchase with back navigation between
 * them. ToolbarFragment is a child fragment that accepts any toolbar item.
 */
package tv.vhx.home

import android.view.MenuItem
import android.view.View
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import tv.vhx.BaseFragment
import tv.vhx.LauncherActivity
import tv.vhx.R
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.onIo
import tv.vhx.browse.BrowseAdapter
import tv.vhx.collection.CollectionItemsFragment
import tv.vhx.lists.Listable
import tv.vhx.lists.UserListAdapter
import tv.vhx.util.download.manager.getProductApiClient

/** A fragment shown on a tab that takes every toolbar item. */
class ToolbarFragment : BaseFragment() {
    /**
     * It always claims the item, so when onOptionsItemSelected returns false, the call was not
     * passed on to it.
     */
    override fun onToolbarOptionsItemSelected(item: MenuItem) = true
    override fun onBackPressed() = false
}

class HomeActivityTest : PhoneTest() {

    @Test
    fun tabsSendScreenEventsPadForTheTabBarAndOnlyTheShownTabTakesToolbarItems() {
        launch()
        val browse = home.supportFragmentManager.findFragmentByTag("BROWSE") as BaseFragment
        // The window pans for the soft keyboard rather than resizing.
        assertEquals(SOFT_INPUT_ADJUST_PAN, home.window.attributes.softInputMode)
        assertTrue(home.tabBarHeight > 0)
        // The browse list is padded at its bottom by the tab bar's height.
        assertEquals(home.tabBarHeight, browse.requireView().findViewById<View>(R.id.recycler_view).paddingBottom)

        val child = ToolbarFragment()
        browse.childFragmentManager.beginTransaction().add(child, null).commitNow()
        val item = RoboMenuItem()
        assertTrue(child.onOptionsItemSelected(item))
        // While browse is shown, the item reaches the child, and the child finds browse as the
        // visible fragment behind it.
        assertSame(browse, child.visibleFragmentBehind)

        tab(HomeActivity.Tab.SEARCH)
        assertTrue(browse.isHidden)
        // Once the search tab hides browse, the child no longer takes the item.
        assertFalse(child.onOptionsItemSelected(item))
        tab(HomeActivity.Tab.BROWSE)
        // Browse is viewed at launch and again on return, and search once.
        idleUntil { screens("browse") == 2 && screens("search") == 1 }
    }

    @Test
    fun lockedItemsAreRefusedFreeOnesPlayAndBackClosesThePlayerFirst() {
        signIn()
        launch()
        home.onItemSelected(video(101))
        // Without a subscription, video 101 is locked: a toast appears and the player stays
        // hidden.
        assertEquals(home.getString(R.string.general_locked_content_text), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, home.findViewById<View>(R.id.home_player).visibility)

        home.onItemSelected(video(102))
        idleUntil { home.currentPlayer?.isPlaying == true }
        assertEquals("The Long Voyage: Trailer", home.findViewById<TextView>(R.id.home_player_title).text.toString())
        home.onBackPressed()
        assertEquals(View.GONE, home.findViewById<View>(R.id.home_player).visibility)
        // The first back press hides and stops the player without finishing the activity; the
        // second one below finishes it.
        assertFalse(home.currentPlayer!!.isPlaying || home.isFinishing)
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun aSubscriptionGrantedOnTheServerUnlocksPaidVideosOnceHomeStarts() {
        signIn()
        // Access is granted before launch, so the customer fetched when home starts carries it.
        server.setAccess(42, true)
        launch()
        // The video is selected only after the customer is kept in preferences.
        idleUntil { preferences.customer != null }
        home.onItemSelected(video(101))
        idleUntil { home.currentPlayer?.isPlaying == true }
    }

    @Test
    fun aRefusedRefreshTokenSignsOutAndRestarts() {
        signIn()
        server.reset() // the viewer's access and refresh tokens are no longer known
        launch()
        // Home finishes itself after clearing the sign-in and starting LauncherActivity.
        idleUntil { home.isFinishing }
        assertFalse(preferences.isLoggedIn)
        assertEquals(LauncherActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    /**
     * The list fragment in the home container, or null when another fragment is shown there.
     */
    private fun list() = (home.supportFragmentManager.findFragmentById(R.id.home_fragments) as? CollectionItemsFragment)?.view?.findViewById<RecyclerView>(R.id.recycler_view)
    /**
     * Ids of the open list's rows, or null while no list with a UserListAdapter is shown.
     */
    private fun listed() = (list()?.adapter as? UserListAdapter)?.listables?.map { (it as Listable.Item).item.id }

    /** Waits for the open list to hold [ids], then selects its first row. */
    private fun select(ids: List<Long>) {
        // Also waits for row 0's view holder, which exists only once the list has been laid out.
        idleUntil { listed() == ids && list()!!.findViewHolderForAdapterPosition(0) != null }
        list()!!.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
    }

    @Test
    fun anOwnedRentalsSeasonOpensAndItsPaidEpisodePlaysWithoutASubscription() {
        signIn()
        server.setAccess(502, true)
        // Access is set only for 502, so the list holds a single purchase.
        val rental = onIo { VimeoOTTApiClient.PurchaseApiClient.getPurchases().blockingGet() }.items.single()
        launch()
        home.onItemSelected(rental)
        select(listOf(13L))
        // The rental opens its season (13), and the season opens its two episodes; the first one,
        // 114, plays.
        select(listOf(114L, 115L))
        idleUntil { home.currentPlayer?.isPlaying == true }
        assertEquals("Return to Dock 9", home.findViewById<TextView>(R.id.home_player_title).text.toString())
    }

    @Test
    fun anUnstoredCollectionShowsNoEmptyStateBeforeItsItems() {
        launch()
        val season = onIo { getProductApiClient().collection(12).get(true).blockingGet() }
        // While the lock on server is held, listed() must stay null, meaning the empty stored page
        // set no list.
        synchronized(server) {
            home.onItemSelected(season)
            idle()
            Thread.sleep(300) // the stored page (none) comes; the server's is held
            idle()
            assertEquals(null, listed())
        }
        // Once the lock is released, the server's page arrives and the list shows the season's
        // three videos.
        idleUntil { listed() == listOf(111L, 112L, 113L) }
    }

    @Test
    @Config(qualifiers = "w320dp-h1600dp")
    fun seeMoreAPurchaseAndItsSeasonOpenListsOfTheirItemsAndBackReturns() {
        signIn()
        server.setAccess(42, true)
        server.setAccess(502, true)
        val rental = onIo { VimeoOTTApiClient.PurchaseApiClient.getPurchases().blockingGet() }.items.single { it.id == 502L }
        launch()
        idleUntil { preferences.customer != null }
        val browse = home.supportFragmentManager.findFragmentByTag("BROWSE")!!
        // Each back press is followed by idling so that the fragment changes have run.
        fun back() = home.onBackPressed().also { idle() }
        val rows = (browse.requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter as BrowseAdapter).elements
        idleUntil { rows.any { it.collection.id == 14L && it.itemCount == 21 } }
        val shorts = rows.first { it.collection.id == 14L }.attachedRecyclerView!!
        shorts.scrollToPosition(20)
        idleUntil { shorts.findViewHolderForAdapterPosition(20) != null }
        // Clicking cell 20, the last of row 14, opens the full list of that collection, ids 201 to
        // 224.
        shorts.findViewHolderForAdapterPosition(20)!!.itemView.performClick()
        idleUntil { listed() == (201L..224L).toList() }
        assertTrue(browse.isHidden)
        back()
        // Going back shows browse again and leaves no list open.
        assertEquals(listOf(false, null), listOf(browse.isHidden, listed()))

        home.onItemSelected(rental)
        select(listOf(13L))
        idleUntil { listed() == listOf(114L, 115L) }
        back()
        // Back from the episodes returns to the season list of the purchase, and pressing back
        // once more returns to browse.
        assertEquals(listOf(13L), listed())
        back()
        assertEquals(listOf(false, null), listOf(browse.isHidden, listed()))
    }
}

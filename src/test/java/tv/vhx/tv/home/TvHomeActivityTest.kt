/*
 * Tests of the TV home activity against the test server. A signed-in home shows a grid of
 * collections, and a clicked card opens details over the hidden grid, which back restores. Access
 * granted to purchase 501 adds its card, which opens its details. The My List action removes an
 * item from the server's watchlist. A session the server no longer accepts signs the user out and
 * starts the home activity again.
 */
package tv.vhx.tv.home

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import tv.vhx.api.models.collection.Collection
import tv.vhx.tv.TvTest
import tv.vhx.tv.details.ItemDetailsOverviewRow.Companion.ACTION_MY_LIST
import tv.vhx.tv.details.TvItemDetailsFragment
import tv.vhx.tv.details.TvItemsGridFragment
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.util.download.manager.getProductApiClient

class TvHomeActivityTest : TvTest() {

    @Test
    fun gridOfCollectionsOpensDetailsAndBackReturns() {
        signIn()
        launch()
        val grid = top as TvItemsGridFragment
        idleUntil { grid.adapter.size() > 0 }
        // My List and Continue Watching, prepended by the browse feed, have no details screen.
        assertEquals(listOf(10L, 11L, 14L, 15L, 16L), ids(grid.adapter))
        assertEquals(null, screenEvent("browse").long("collection_id"))

        // The click listener is called directly with a holder built by CardPresenter; adapter
        // position 1 holds collection 11, which loads as Night Shift.
        val card = CardPresenter().onCreateViewHolder(grid.view as android.view.ViewGroup)
        grid.onItemViewClickedListener.onItemClicked(card, grid.adapter.get(1), null, null)
        idle()
        val details = top as TvItemDetailsFragment
        // The grid is only hidden while details show, so after back() the same grid instance is on
        // top again.
        assertTrue(grid.isHidden)
        idleUntil { details.model.item.value?.name == "Night Shift" }

        back()
        assertFalse(grid.isHidden)
        assertTrue(top === grid && !details.isAdded)
    }

    @Test
    fun theViewersPurchasesFollowTheCollectionsAndOpenTheirDetails() {
        signIn()
        // Granting access to product 501 makes it appear after the five collections, at adapter
        // position 5.
        server.setAccess(501, true)
        launch()
        val grid = top as TvItemsGridFragment
        idleUntil { ids(grid.adapter) == listOf(10L, 11L, 14L, 15L, 16L, 501L) }
        grid.onItemViewClickedListener.onItemClicked(CardPresenter().onCreateViewHolder(grid.view as android.view.ViewGroup), grid.adapter.get(5), null, null)
        idle()
        idleUntil { (top as TvItemDetailsFragment).model.item.value?.name == "The Long Voyage" }
    }

    @Test
    fun theMyListToggleRemovesAnItemTheServerListHolds() {
        val user = signIn()
        launch()
        // Waiting until the app's list manager knows 11 is on My List makes the toggle a removal
        // rather than an addition.
        idleUntil { getProductApiClient().myListManager.isOnMyList(11) }
        val d = open(11, Collection::class)
        idleUntil { ACTION_MY_LIST in actions(d) }
        click(d, ACTION_MY_LIST)
        idleUntil { 11L !in server.watchlist(user) }
    }

    @Test
    fun aRefusedRefreshTokenSignsOutAndReopensTheTvHome() {
        signIn()
        // reset() drops every access and refresh token the server issued, so the session stored by
        // signIn() is refused.
        server.reset()
        launch()
        idleUntil { home.isFinishing }
        assertFalse(preferences.isLoggedIn)
        // Signing out finishes this activity and starts a new TvHomeActivity.
        assertEquals(TvHomeActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }
}

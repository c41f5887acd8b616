package tv.vhx.tv.home

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import tv.vhx.tv.TvTest
import tv.vhx.tv.details.TvItemDetailsFragment
import tv.vhx.tv.details.TvItemsGridFragment
import tv.vhx.tv.presenter.CardPresenter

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

        val card = CardPresenter().onCreateViewHolder(grid.view as android.view.ViewGroup)
        grid.onItemViewClickedListener.onItemClicked(card, grid.adapter.get(1), null, null)
        idle()
        val details = top as TvItemDetailsFragment
        assertTrue(grid.isHidden)
        idleUntil { details.model.item.value?.name == "Night Shift" }

        back()
        assertFalse(grid.isHidden)
        assertTrue(top === grid && !details.isAdded)
    }
}

/*
 * Tests of the TV items grid. The first opens video 111 with parent 12 and uses its metadata
 * dialog twice: once to reach the details of the series it names, and once to reach a grid of the
 * metadata search results, then checks the screen event sent for that search. The second shows a
 * grid fed by the in-test Pages source and checks that moving the selection toward the end asks
 * for the next page. Both wait with idleUntil for loads that finish asynchronously before they
 * assert.
 */
package tv.vhx.tv.details

import android.os.Parcel
import io.reactivex.Single
import org.junit.Assert.assertEquals
import org.junit.Test
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.video.Video
import tv.vhx.tv.TvTest
import tv.vhx.tv.data.PagedDataSource
import tv.vhx.tv.details.ItemDetailsOverviewRow.Companion.ACTION_METADATA
import tv.vhx.tv.presenter.CardPresenter

class TvItemsGridFragmentTest : TvTest() {

    @Test
    fun metadataDialogOpensParentDetailsAndSearchGrid() {
        launch()
        val d = open(111, Video::class, parentId = 12)
        // The action list fills in asynchronously, so the click waits until the metadata action is
        // present.
        idleUntil { ACTION_METADATA in actions(d) }
        click(d, ACTION_METADATA)
        val dialog = d.childFragmentManager.findFragmentByTag(TvMetadataDialog::class.java.name) as TvMetadataDialog
        // The canonical collection entry names its parent series and opens it.
        find(dialog.requireView(), "Night Shift")!!.performClick()
        idle()
        idleUntil { (top as TvItemDetailsFragment).model.item.value?.id == 11L }
        // The second link is clicked on the same dialog view that was found before opening the
        // series details.
        back()

        find(dialog.requireView(), "Night")!!.performClick()
        idle()
        val grid = top as TvItemsGridFragment
        assertEquals("Night", grid.title)
        idleUntil { grid.adapter.size() > 0 }
        assertEquals(listOf(111L, 113L, 115L, 206L), ids(grid.adapter))
        val event = screenEvent("metadata_search")
        // The search event carries the parentId given to open() (12) as collection_id and the
        // opened video (111) as video_id.
        assertEquals(12L to 111L, event.long("collection_id") to event.long("video_id"))
    }

    @Test
    fun selectionNearTheEndFetchesNextPage() {
        launch()
        val grid = TvItemsGridFragment.newInstance("All", Pages())
        home.navigateToFragment(grid)
        idleUntil { grid.adapter?.size() == 40 }
        // Four columns: ten rows loaded; rows within eight of the last fetch the next page.
        grid.setSelectedPosition(7)
        idle()
        // Position 7 is in row 1, eight rows above the last row 9, so only page 1 has been
        // fetched.
        assertEquals(listOf(1), Pages.fetched)
        // Position 8 is in row 2, seven rows above the last, so page 2 is fetched and the adapter
        // grows from 40 to 80.
        grid.setSelectedPosition(8)
        idleUntil { grid.adapter.size() == 80 }
        assertEquals(listOf(1, 2), Pages.fetched)
    }

    /**
     * Each call records the page number it was asked for and answers with 40 ViewAll cards.
     */
    class Pages : PagedDataSource {
        override fun fetchPage(page: Int, perPage: Int): Single<ItemListPage<Item>> = Single.fromCallable {
            fetched.add(page)
            ItemListPage<Item>(40, 100, null, List<Item>(40) { CardPresenter.ViewAll() })
        }

        override fun writeToParcel(dest: Parcel, flags: Int) = Unit
        override fun describeContents() = 0

        companion object {
            /**
             * The list is synchronized because fetchPage runs inside Single.fromCallable, which
             * may run off the test thread.
             */
            val fetched: MutableList<Int> = java.util.Collections.synchronizedList(mutableListOf())
        }
    }
}

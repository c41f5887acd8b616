/*
 * Checks browse rows on a tall, narrow phone screen once HomeActivity has loaded them. It covers
 * the order of the rows, the placeholder cells shown before items arrive, the extra cells and view
 * types at the end of long rows, the featured layout and its timer, and the progress bar on Resume
 * items. The second test feeds a later browse page into BrowseAdapter and checks that no row
 * appears twice.
 */
package tv.vhx.browse

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.annotation.Config
import tv.vhx.R
import tv.vhx.api.client.onIo
import tv.vhx.home.PhoneTest
import tv.vhx.util.download.manager.getProductApiClient
import tv.vhx.watching.ResumeManager

@Config(qualifiers = "w320dp-h1600dp")
class BrowseRowAdapterTest : PhoneTest() {

    @Test
    fun rowsReplacePlaceholdersWithItemsSeeMoreExtrasProgressAndFeaturedTimers() {
        signIn()
        launch()
        val rows = (home.findViewById<RecyclerView>(R.id.recycler_view).adapter as BrowseAdapter).elements
        idleUntil { rows.size == 7 }
        assertEquals(listOf(-2L, -1L, 10L, 11L, 14L, 15L, 16L), rows.map { it.collection.id })
        fun row(id: Long) = rows.first { it.collection.id == id }
        // A fresh adapter for the same product and collection starts with three empty
        // placeholders.
        val detached = BrowseRowAdapter(row(16).product, row(16).collection)
        assertEquals(listOf(3, null), listOf(detached.itemCount, detached.getItemAt(0)))
        // It still equals the loaded row, so row equality does not depend on the items loaded.
        assertEquals(row(16), detached)

        val shorts = row(14)
        // Waits until row 14 holds 21 cells and every row's first cell is loaded.
        idleUntil { shorts.itemCount == 21 && rows.all { it.getItemAt(0) != null } }
        // In the normal layout, the last cell (index 20) has view type 2 and the cell before it
        // type 0.
        assertEquals(listOf(0, 2), listOf(shorts.getItemViewType(19), shorts.getItemViewType(20)))
        assertEquals(221L, shorts.getItemAt(20)?.id)
        shorts.useFeatureLayout = true
        // With the feature layout, the same row grows to 24 cells and index 20 becomes type 1.
        assertEquals(listOf(24, 1), listOf(shorts.itemCount, shorts.getItemViewType(20)))

        // Row 10 has four cells, the last of type 1, and it gets a featured timer; row 15 gets
        // none.
        assertEquals(listOf(4, 1), listOf(row(10).itemCount, row(10).getItemViewType(3)))
        assertNotNull(row(10).browseFeaturedRowTimerTask)
        assertNull(row(15).browseFeaturedRowTimerTask)
        // Row 11 has two item cells followed by a cell of type 3.
        assertEquals(listOf(0, 0, 3), (0..2).map { row(11).getItemViewType(it) })

        val resume = row(ResumeManager.RESUME_COLLECTION_FAKE_ID).attachedRecyclerView!!
        // Waits until the first Resume cell shows its progress view.
        idleUntil { resume.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(R.id.item_progress)?.visibility == View.VISIBLE }
    }

    @Test
    fun aLaterPageAddsNoRowAlreadyShown() {
        signIn()
        launch()
        val browse = home.findViewById<RecyclerView>(R.id.recycler_view).adapter as BrowseAdapter
        idleUntil { browse.elements.size == 7 }
        // Every page starts with My List and Resume.
        browse.addPage(2, onIo { getProductApiClient().items(2).blockingGet() })
        assertEquals(listOf(-2L, -1L, 10L, 11L, 14L, 15L, 16L), browse.elements.map { it.collection.id })
    }
}

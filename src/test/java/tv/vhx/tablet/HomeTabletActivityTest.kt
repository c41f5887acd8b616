/*
 * Tests the tablet layout under sw600dp qualifiers. It checks that the launcher and the support
 * entry start the tablet activities, and that the search results grid changes its column count
 * when the orientation changes. It also checks that the browse screen's featured row scrolls
 * forward on its own timer. The grid test reads the layout manager's span count and the span size
 * of position 0 as the search moves from its message row to results, and then to landscape.
 */
package tv.vhx.tablet

import android.widget.EditText
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import tv.vhx.LauncherActivity
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.browse.BrowseAdapter
import tv.vhx.home.HomeActivity
import tv.vhx.home.PhoneTest
import tv.vhx.search.SearchAdapter
import tv.vhx.search.SearchFragment
import tv.vhx.search.SearchPagerAdapter
import tv.vhx.support.ZendeskTabletActivity
import tv.vhx.util.Device

/** Device.type is worked out once per sandbox: the graphics mode gives these tests a sandbox of their own. */
@Config(qualifiers = "sw600dp-w600dp-h960dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeTabletActivityTest : PhoneTest() {

    @Test
    fun tabletsOpenTheTabletHomeAndSupportAndGridSearchResultsByOrientation() {
        // The sw600dp qualifier in @Config makes the device count as a tablet.
        assertEquals(Device.Type.TABLET, Device.type)
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        assertEquals(HomeTabletActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
        VHXApplication.openZendeskActivityOrEmail(launcher)
        // On a tablet, support opens ZendeskTabletActivity.
        assertEquals(ZendeskTabletActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)

        signIn()
        val controller = launch(HomeTabletActivity::class.java)
        val search = tab(HomeActivity.Tab.SEARCH) as SearchFragment
        val pager = search.requireView().findViewById<ViewPager>(R.id.search_view_pager)
        val videos = (pager.adapter as SearchPagerAdapter).videoAdapter
        // This finds the pager page whose RecyclerView shows the videos adapter.
        val grid = (0 until pager.childCount).map { pager.getChildAt(it) as RecyclerView }.first { it.adapter === videos }
        // Returns the span count and the span size of position 0, in that order.
        fun spans() = (grid.layoutManager as GridLayoutManager).let { listOf(it.spanCount, it.spanSizeLookup.getSpanSize(0)) }
        // In portrait the grid has two columns, and the greeting row spans both.
        assertEquals(listOf(2, 2), spans())
        search.requireView().findViewById<EditText>(R.id.search_query).setText("the")
        idleUntil { videos.stage == SearchAdapter.Stage.LOADED }
        // In results, position 0 is an ITEM_LARGE row that takes one of two spans.
        assertEquals(listOf(SearchAdapter.ITEM_LARGE, 2, 1), listOf(videos.getItemViewType(0)) + spans())
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        // After switching to landscape and applying the configuration change, the grid has three
        // columns.
        assertEquals(listOf(3, 1), spans())
    }

    @Test
    fun theFeaturedRowKeepsMovingOn() {
        signIn()
        launch(HomeTabletActivity::class.java)
        val rows = (home.findViewById<RecyclerView>(R.id.recycler_view).adapter as BrowseAdapter).elements
        // Waits until a row has started its featured timer.
        idleUntil { rows.any { it.browseFeaturedRowTimerTask != null } }
        // The row with the feature layout must already be attached to a RecyclerView.
        val featured = rows.first { it.useFeatureLayout }.attachedRecyclerView!!.layoutManager as LinearLayoutManager
        // Two and a half of its four cells show; a cell more every 6 s.
        assertEquals(1, featured.findLastCompletelyVisibleItemPosition())
        // The timer advances the row until the last of its four cells is fully visible.
        idleUntil(20) { featured.findLastCompletelyVisibleItemPosition() == 3 }
    }
}

/*
 * Tests the search tab on the phone home. Typing in the query field moves SearchAdapter through
 * NO_INPUT, SEARCHING and LOADED, and the test checks each stage and the rows it shows. Both the
 * videos and collections adapters are reached through the SearchPagerAdapter. The tests also cover
 * playing a result, the no-results message and a network failure. The last test drives an adapter
 * directly through onError.
 */
package tv.vhx.search

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import tv.vhx.R
import tv.vhx.api.RestClient
import tv.vhx.api.legacy.ListReceiverError
import tv.vhx.home.HomeActivity
import tv.vhx.home.PhoneTest
import tv.vhx.lists.Listable
import tv.vhx.search.SearchAdapter.Stage.LOADED
import tv.vhx.search.SearchAdapter.Stage.NO_INPUT
import tv.vhx.search.SearchAdapter.Stage.SEARCHING

class SearchTest : PhoneTest() {
    private lateinit var fragment: SearchFragment
    /**
     * These are getters, so the pager and its adapters are looked up again on each use.
     */
    private val pager get() = fragment.requireView().findViewById<ViewPager>(R.id.search_view_pager)
    private val videos get() = (pager.adapter as SearchPagerAdapter).videoAdapter
    private val collections get() = (pager.adapter as SearchPagerAdapter).collectionAdapter

    private fun open() {
        signIn()
        launch()
        fragment = tab(HomeActivity.Tab.SEARCH) as SearchFragment
    }

    private fun type(query: String) = fragment.requireView().findViewById<EditText>(R.id.search_query).setText(query)

    /**
     * A search counts as finished only when both tabs are LOADED.
     */
    private fun loaded() = idleUntil { videos.stage == LOADED && collections.stage == LOADED }

    /**
     * Every row is cast to Listable.Item, so this works only on result rows, not on message or
     * loading rows.
     */
    private fun ids(adapter: SearchAdapter) = adapter.currentList.orEmpty().map { (it as Listable.Item).item.id }

    /**
     * Picks the pager page whose RecyclerView is bound to the adapter; the returned row is null
     * while position 0 is not laid out.
     */
    private fun firstRow(adapter: SearchAdapter): View? = (0 until pager.childCount).map { pager.getChildAt(it) as RecyclerView }
        .first { it.adapter === adapter }.findViewHolderForAdapterPosition(0)?.itemView

    /**
     * The message row is itself a TextView showing the given string.
     */
    private fun showsMessage(res: Int) = idleUntil { (firstRow(videos) as? TextView)?.text == app.getString(res) }

    @Test
    fun greetsSearchesBothTabsPlaysASelectedResultAndSaysWhenNothingMatches() {
        open()
        // Before any query, the videos tab holds one message row with the greeting.
        assertEquals(listOf(NO_INPUT, 1, SearchAdapter.MESSAGE), listOf(videos.stage, videos.itemCount, videos.getItemViewType(0)))
        showsMessage(R.string.search_greetings_message_text)
        type("night")
        // Typing switches to SEARCHING at once, with a single loading row.
        assertEquals(listOf(SEARCHING, 1, SearchAdapter.LOADING), listOf(videos.stage, videos.itemCount, videos.getItemViewType(0)))
        loaded()
        assertEquals(listOf(111L), ids(videos))
        assertEquals(listOf(11L, 12L, 13L), ids(collections))
        // Once loaded, "night" leaves exactly one video row and no extra row.
        assertEquals(1, videos.itemCount)

        // The shown results stay while a new search loads, with the loading row after them.
        type("pilot")
        // Count 2 means the earlier result at position 0 plus the loading row at position 1.
        assertEquals(listOf(SEARCHING, 2, SearchAdapter.LOADING), listOf(videos.stage, videos.itemCount, videos.getItemViewType(1)))
        loaded()
        idleUntil { firstRow(videos)?.findViewById<TextView>(R.id.item_title)?.text == "Pilot" }
        firstRow(videos)!!.performClick()
        // Clicking the result plays it in the home player.
        idleUntil { home.currentPlayer?.isPlaying == true }
        assertEquals("Pilot", home.findViewById<TextView>(R.id.home_player_title).text.toString())

        type("zzz")
        loaded()
        showsMessage(R.string.search_no_results_text)
        type("")
        // Clearing the query returns to NO_INPUT with its single message row.
        assertEquals(listOf(NO_INPUT, 1), listOf(videos.stage, videos.itemCount))
    }

    @Test
    fun aNetworkErrorIsReportedAndEndsTheSearch() {
        open()
        // Port 1 on the loopback address refuses connections, so every request fails; reset makes
        // the client use this URL.
        RestClient.TEST_URL = "http://127.0.0.1:1/"
        try {
            RestClient.reset()
            type("night")
            // The failure shows the network error toast.
            idleUntil(20) { ShadowToast.getTextOfLatestToast() == app.getString(R.string.general_network_error_text) }
            // The failed search still ends in LOADED and shows the no-results message.
            loaded()
            showsMessage(R.string.search_no_results_text)
        } finally {
            // The base URL and client are restored here so that later tests reach the test server
            // again.
            RestClient.TEST_URL = null
            RestClient.reset()
        }
    }

    @Test
    fun onlyAFailedFirstPageEndsSearchingAndOnlyNetworkErrorsAreReported() {
        // The adapter is built directly, with the no-results string as its message.
        val adapter = SearchAdapter(R.string.search_no_results_text)
        val reported = mutableListOf<SearchAdapter.SearchItemSelectedResult>()
        adapter.onSearchItemSelectedListener = { reported += it }
        adapter.stage = SEARCHING
        // A failing second page keeps the adapter SEARCHING, and because the cause is an
        // IOException it reports NetworkError.
        adapter.onError(ListReceiverError(IOException()), 2)
        assertEquals(listOf(SEARCHING, SearchAdapter.SearchItemSelectedResult.NetworkError), listOf(adapter.stage) + reported)
        adapter.onError(ListReceiverError(IllegalStateException()), 1)
        // A failing first page ends in LOADED with the message row, and because the cause is not
        // an IOException nothing more is reported.
        assertEquals(listOf(LOADED, 1, SearchAdapter.MESSAGE), listOf(adapter.stage, reported.size, adapter.getItemViewType(0)))
    }
}

/*
 * A two-page ViewPager adapter: page 0 shows videos and page 1 shows collections. Each page is a
 * RecyclerView bound to one of two SearchAdapters that live as long as this adapter.
 * instantiateItem builds the RecyclerView, hands the selection listener to its adapter, and keeps
 * the view so notifyDataSetChanged can rebuild tablet grids later. Tablets get a grid of 3 columns
 * in landscape or 2 in portrait; phones get a linear list.
 */
package tv.vhx.search

import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.util.Device
import tv.vhx.util.SafeLinearLayoutManager

class SearchPagerAdapter : PagerAdapter() {

    /**
     * This listener is copied into an adapter only when that page is instantiated, so it must be
     * set before the pager creates its pages.
     */
    var onSearchItemSelectedListener: ((SearchAdapter.SearchItemSelectedResult) -> Unit)? = null

    private val isTablet = Device.type == Device.Type.TABLET

    val videoAdapter: SearchAdapter
        get() = adapters[0]

    val collectionAdapter: SearchAdapter
        get() = adapters[1]

    /**
     * One slot per page, null until the page is instantiated; the list size is the page count.
     */
    private val pagesRecyclerView: MutableList<RecyclerView?> = mutableListOf(null, null)

    private val adapters = listOf(
            SearchAdapter(R.string.search_no_results_text),
            SearchAdapter(R.string.search_no_results_text)
    )

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // The page object is the RecyclerView itself.
        return view == `object`
    }

    override fun getCount(): Int {
        return pagesRecyclerView.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        return RecyclerView(container.context).also { recyclerView ->
            recyclerView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            recyclerView.clipToPadding = false
            recyclerView.adapter = adapters[position].apply {
                onSearchItemSelectedListener = this@SearchPagerAdapter.onSearchItemSelectedListener
            }
            pagesRecyclerView[position] = recyclerView

            if (isTablet) {
                recyclerView.updateLayoutManager()
            } else {
                recyclerView.layoutManager = SafeLinearLayoutManager(recyclerView.context)
            }
            container.addView(recyclerView)
        }
    }

    /**
     * Rebuilds the tablet grids so the column count follows the current orientation, for example
     * after rotation; phones have nothing to update.
     */
    override fun notifyDataSetChanged() {
        if (isTablet) {
            updateLayoutManagers()
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // Every position other than 0 gets the collections title.
        return if (position == 0) VHXApplication.getString(R.string.general_item_detail_video_plural_text) else VHXApplication.getString(R.string.general_item_detail_collection_plural_text)
    }

    private fun updateLayoutManagers() {
        pagesRecyclerView.forEach { recyclerView ->
            recyclerView.updateLayoutManager()
        }
    }

    private fun RecyclerView?.updateLayoutManager() {
        // Null slots, for pages not yet created, are skipped.
        this?.let { recyclerView ->
            val isLandscape = VHXApplication.context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            GridLayoutManager(recyclerView.context, if (isLandscape) 3 else 2).let { layoutManager ->
                // Cards share a row; any other cell (message, loading) spans the whole row.
                layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        // Only tablet cards (ITEM_LARGE) take a single column. In landscape with 3
                        // spans, cards fill 3 per row, and the loading or message cell takes all
                        // 3.
                        return if (recyclerView.adapter?.getItemViewType(position) == SearchAdapter.ITEM_LARGE) 1 else layoutManager.spanCount
                    }
                }
                recyclerView.layoutManager = layoutManager
            }
        }
    }
}

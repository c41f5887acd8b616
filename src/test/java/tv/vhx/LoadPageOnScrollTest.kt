/*
 * Checks LoadPageOnScroll against a real RecyclerView with twenty 100-pixel rows per page in a
 * 480x600 viewport. Before each scrollBy, scroll measures the list and lays it out, then returns
 * how many times fetchNextPage has run.
 */
package tv.vhx

import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import tv.vhx.util.SafeLinearLayoutManager

class LoadPageOnScrollTest : AppTest() {

    private class Rows : BaseAdapter<Int, RecyclerView.ViewHolder>() {
        var more = true
        override fun isStillLoading() = more
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(TextView(parent.context).apply { height = 100 }) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
    }

    @Test
    fun fetchesOncePerPageNearTheEndAndAgainAfterTheListWasReplaced() {
        val rows = Rows()
        var fetches = 0
        val list = RecyclerView(app).apply { layoutManager = SafeLinearLayoutManager(app); adapter = rows }
        list.addOnScrollListener(object : LoadPageOnScroll(rows) {
            override fun fetchNextPage() { fetches++ }
        })
        fun scroll(dy: Int): Int {
            // Layout is done by hand because no window drives it in the test.
            list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY))
            list.layout(0, 0, 480, 600)
            list.scrollBy(0, dy)
            return fetches
        }
        fun page(replace: Boolean = false) {
            if (replace) rows.elements.clear()
            rows.elements.addAll(0 until 20)
            rows.notifyDataSetChanged()
        }

        page()
        // A 1-pixel scroll leaves the list near the top of its 2000 px of rows, so nothing is
        // fetched.
        assertEquals(0, scroll(1))
        assertEquals(1, scroll(10_000))
        // No new page has arrived, so scrolling further near the end fetches nothing more.
        assertEquals(1, scroll(10))
        page()
        // Appending a page lets the next scroll to the end fetch again.
        assertEquals(2, scroll(10_000))
        page(replace = true)
        // After the rows are replaced, reaching the end fetches once more.
        assertEquals(3, scroll(10_000))
        rows.more = false
        page()
        // With more false the adapter no longer reports loading, so reaching the end fetches
        // nothing.
        assertEquals(3, scroll(10_000))
    }
}

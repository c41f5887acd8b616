package tv.vhx.browse

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.BaseAdapter
import tv.vhx.R
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.Product
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.extension.inflate

/** The browse page: one row per collection, each a horizontal list over its [BrowseRowAdapter]. */
class BrowseAdapter(private val product: Product, private val onActionListener: OnActionListener) :
    BaseAdapter<BrowseRowAdapter, BrowseAdapter.RowHolder>() {

    interface OnActionListener {
        /** Locked content was tapped. */
        fun onForbiddenAction()

        /** A row failed to load. */
        fun onError()

        fun onItemSelected(item: Item)
    }

    /** The next browse page to fetch, or null once every page is loaded. */
    var nextPage: Int? = 1
        private set

    override fun isStillLoading() = nextPage != null

    /** Adds a page's rows. Every page starts with My List and Resume again; a row already shown is skipped. */
    fun addPage(page: Int, collections: ItemListPage<Collection>) {
        val start = elements.size
        collections.items.forEach { collection ->
            val row = BrowseRowAdapter(product, collection, onActionListener)
            if (elements.none { it.collection.id == collection.id }) elements.add(row)
        }
        notifyItemRangeInserted(start, elements.size - start)
        nextPage = if (collections.items.isNotEmpty() && page * VimeoOTTApiClient.settings.browsePageSize < collections.total) page + 1 else null
    }

    fun startUpdateTasks() = elements.forEach { it.startUpdateTasks() }

    fun stopUpdateTasks() = elements.forEach { it.stopUpdateTasks() }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent.inflate(R.layout.browse_row))

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val row = elements[position]
        holder.title.text = row.collection.name
        row.bindAdapterToRow(position)
        if (holder.items.adapter !== row) holder.items.adapter = row
    }

    override fun onViewRecycled(holder: RowHolder) {
        // Detaching the row stops its update tasks.
        holder.items.adapter = null
    }

    class RowHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.browse_row_title)
        val items: RecyclerView = view.findViewById<RecyclerView>(R.id.browse_row_items).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        }
    }
}

/*
 * Feeds one horizontal browse row with the items of a single collection. Attaching to a
 * RecyclerView starts a one-time load from the API client; each loaded page is stored in items,
 * and on the UI thread it is copied into the displayed dataSet only while the list is idle. View
 * types choose between regular cells, featured cells, extra-file cells and a "see more" cell.
 * Featured rows also start update and timer tasks once items are loaded, and stop them on detach.
 */
package tv.vhx.browse

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.Product
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.ExtraFile
import tv.vhx.api.models.collection.getThumbnailTypeOrDefault
import tv.vhx.api.models.item.Item
import tv.vhx.collection.ExtraFileViewHolder
import tv.vhx.extension.inflate
import tv.vhx.util.Device
import tv.vhx.watching.ResumeManager

/**
 * Used by the [BrowseAdapter], which contains a list of these (one for every `Collection`).
 * The adapter contains the list of items of every `Collection` and is responsible for creating the items view holders.
 * @see BrowseAdapter
 */
class BrowseRowAdapter(
    val product: Product,
    val collection: Collection,
    private var onActionListener: BrowseAdapter.OnActionListener? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * Cells visible at once across the smaller screen side, used by itemWidth; the fraction
         * leaves the next cell partly showing.
         */
        private const val SIMULTANEOUSLY_VISIBLE_COUNT_TABLET = 2.5f
        private const val SIMULTANEOUSLY_VISIBLE_COUNT_PHONE = 1.5f
    }

    var attachedRecyclerView: RecyclerView? = null
    var browseFeaturedRowTimerTask: BrowseFeaturedRowTimerTask? = null
    private var browseRowUpdateTask: BrowseRowUpdateTask? = null
    private var onScrollListener: RecyclerView.OnScrollListener? = null
    private var isLoading = false
    private var loadedItems = false
    /**
     * Passed to item holders so cells in the resume row can bind differently.
     */
    private val isContinueWatching = collection.id == ResumeManager.RESUME_COLLECTION_FAKE_ID
    /**
     * Begins with three null entries, so the row has three cells to bind, each with a null item,
     * before the first page arrives.
     */
    private var dataSet: MutableList<Item?> = mutableListOf(null, null, null)
    /**
     * Set by bindAdapterToRow and passed to every holder on bind.
     */
    private var rowPosition = RecyclerView.NO_POSITION
    var useFeatureLayout = collection.isFeatured

    private val itemWidth: Int
        get() {
             val visibleCount = when (Device.type) {
                Device.Type.TABLET -> SIMULTANEOUSLY_VISIBLE_COUNT_TABLET
                else -> SIMULTANEOUSLY_VISIBLE_COUNT_PHONE
            }
            // For example, a phone whose smaller side is 1080 px gets 1080 / 1.5 = 720 px per
            // cell; a tablet at 1600 px gets 1600 / 2.5 = 640 px.
            return (Device.getSmallerScreenDimension() / visibleCount).toInt()
        }

    /**
     * Does nothing when detached, while scrolling, or when the list is unchanged; a skipped update
     * is retried by the scroll listener once scrolling settles, but that listener exists only for
     * featured rows.
     */
    private fun updateDataSet(newList: List<Item>) {
        attachedRecyclerView?.let { recycler ->
            if (recycler.scrollState == RecyclerView.SCROLL_STATE_IDLE && dataSet != newList) {
                dataSet.clear()
                dataSet.addAll(newList)
                this.notifyDataSetChanged()
            }
        }
    }

    /**
     * These items are the actual list of items that belongs to the `Collection` for this adapter.
     */
    var items: List<Item> = emptyList()
        set(value) {
            field = value
            // The copy is posted to the view's queue so the displayed list changes on the UI
            // thread; if nothing is attached, the value stays in the field and is applied on the
            // next attach.
            attachedRecyclerView?.post {
                updateDataSet(value)
            }
        }

    /** Responsible for creating the [RecyclerView.ViewHolder]. */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // Type 0 is a regular cell, 1 a featured cell sized per device, 3 an extra file.
        val view = parent.inflate(when (viewType) {
            0 -> R.layout.browse_item
            1 -> when (Device.type) {
                Device.Type.TABLET -> R.layout.featured_tablet_collection_cell
                else -> R.layout.featured_collection_cell
            }
            // Type 2 falls through to the see-more layout and is held by a BrowseItemHolder bound
            // with the row's collection.
            3 -> R.layout.browse_extra_file_item

            else -> R.layout.see_more_cell
        })

        // Only extra files get their own holder, which reports locked content through
        // onForbiddenAction.
        return when (viewType) {
            3 -> ExtraFileViewHolder(view, Screen.BROWSE, onUnlockRequired = {
                onActionListener?.onForbiddenAction()
            })
            else -> BrowseItemHolder(view, useFeatureLayout, onActionListener)
        }
    }

    /** Binds the entry of the current data set at the given position to the view holder. */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Types 0 and 1 bind the entry at this position, which may be a null placeholder.
        if (getItemViewType(position) in setOf(0, 1) && position < dataSet.size) {
            (holder as? BrowseItemHolder)?.bind(
                dataSet[position],
                rowPosition,
                collection,
                itemWidth,
                isContinueWatching
            )
        } else if (getItemViewType(position) == 3) {
            // If the entry is not an ExtraFile, the holder is left unbound.
            val extraFile = dataSet[position] as? ExtraFile
            extraFile?.let {
                (holder as? ExtraFileViewHolder)?.bind(
                    it,
                    itemWidth,
                    collection.getThumbnailTypeOrDefault(),
                )
            }
        } else {
            (holder as? BrowseItemHolder)?.bind(
                collection,
                rowPosition,
                collection,
                itemWidth,
                false
            )
        }
    }

    /**
     * Clears holders by the same type split used for binding; type 2 holders are not cleared.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        val itemViewType = holder.itemViewType
        if (itemViewType == 0 || itemViewType == 1) {
            (holder as? BrowseItemHolder)?.clear()
        } else if (itemViewType == 3) {
            (holder as? ExtraFileViewHolder)?.clear()
        }
    }

    override fun getItemCount(): Int {
        // A regular row with 35 items shows 21 cells, the last being the "see more" cell at
        // position 20; featured rows show every entry.
        return if (useFeatureLayout || dataSet.size <= 20) {
            dataSet.size
        } else 21
    }

    /**
     * When `useFeatureLayout` is true, the layout should be different and the view type is 1.
     * When `useFeatureLayout` is false and there are more than 20 items, we return 2 for position 20.
     * An [ExtraFile] entry gets 3.
     * Otherwise, we return the default 0.
     * View type is used in the [onCreateViewHolder] to indicate which type of view we want to create.
     */
    override fun getItemViewType(position: Int): Int {
        // The featured flag wins over every other rule, so a featured row never shows "see more"
        // or extra-file cells.
        if (useFeatureLayout) return 1
        if (dataSet.size > 20 && position == 20) return 2
        return if (dataSet.getOrNull(position) is ExtraFile) {
            3
        } else 0
    }

    /**
     * Items load once per adapter; later attaches reuse the stored items and restart the tasks.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        attachedRecyclerView = recyclerView

        if (!loadedItems) {
            loadItems()
        } else {
            attachedRecyclerView?.post {
                updateDataSet(items)
            }
            startUpdateTasks()
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Tasks and the scroll listener are removed before the reference is dropped, because
        // removing the listener needs attachedRecyclerView.
        stopUpdateTasks()
        attachedRecyclerView = null
    }

    /**
     * Two adapters are equal only when both collections have the same non-null self link; an
     * adapter without one equals no adapter.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is BrowseRowAdapter) {
            val self = collection.links.self
            val selfHref = self?.href

            (self != null && selfHref != null) && (selfHref == other.collection.links.self?.href)
        } else {
            false
        }
    }

    private fun loadItems() {
        // isLoading is set on subscribe and cleared when the request ends, so a call made while a
        // request runs starts nothing.
        synchronized(isLoading) {
            if (!isLoading) {
                VimeoOTTApiClient.product(product)
                    .collection(collection)
                    .items()
                    // skip pages without any items
                    .filter { page -> page.items.isNotEmpty() }
                    .doOnSubscribe {
                        isLoading = true
                    }
                    .doOnTerminate {
                        isLoading = false
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ itemListPage ->
                        items = itemListPage.items
                        // Each non-empty page replaces items; marking them loaded lets later
                        // attaches skip the request.
                        loadedItems = true
                        startUpdateTasks()
                    }, {
                        // Any failure in the request is reported to the listener.
                        onActionListener?.onError()
                    })
            }
        }
    }

    private fun setupOnScrollViewListener() {
        if (onScrollListener == null) {
            onScrollListener = object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)

                    // A manual drag invalidates the featured row timer task.
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        browseFeaturedRowTimerTask?.invalidate()
                    }

                    // Applies items that were held back because they arrived mid-scroll.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && dataSet != items) {
                        updateDataSet(items)
                    }
                }
            }
        }
        // Adds the listener each time this runs, including when it was created earlier.
        onScrollListener?.let { attachedRecyclerView?.addOnScrollListener(it) }
    }

    fun getItemAt(position: Int): Item? {
        // Returns null for positions beyond the data set or for placeholders.
        return dataSet.getOrNull(position)
    }

    /**
     * Launch the [BrowseRowUpdateTask] and the [BrowseFeaturedRowTimerTask].
     */
    fun startUpdateTasks() {
        // Runs only for featured rows with loaded items; an existing update task is reused and
        // restarted.
        if (useFeatureLayout && loadedItems) {
            (browseRowUpdateTask ?: BrowseRowUpdateTask(this)).apply {
                browseRowUpdateTask = this
                start()
            }

            // The old timer is destroyed before a new one is made for the current RecyclerView;
            // none is made while detached.
            browseFeaturedRowTimerTask?.destroy()
            browseFeaturedRowTimerTask = attachedRecyclerView?.let { BrowseFeaturedRowTimerTask.create(it) }
            setupOnScrollViewListener()
        }
    }

    /**
     * Stop the [BrowseRowUpdateTask] and the [BrowseFeaturedRowTimerTask].
     */
    fun stopUpdateTasks() {
        // The update task object is kept so a later start can reuse it.
        browseRowUpdateTask?.stop()
        browseFeaturedRowTimerTask?.destroy()
        onScrollListener?.let { listener ->
            attachedRecyclerView?.removeOnScrollListener(listener)
        }
    }

    fun bindAdapterToRow(rowPosition: Int) {
        // Used by later binds only; already-bound cells keep the previous value.
        this.rowPosition = rowPosition
    }
}

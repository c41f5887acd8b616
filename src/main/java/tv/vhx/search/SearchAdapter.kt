/*
 * Shows a paged list of search results followed by one extra cell whose role depends on the
 * current stage. getItemCount always reports at least one row, and adds a row while searching.
 * getItemViewType maps each position inside the paged data to a card layout, and the position past
 * it to a loading or message layout. onBindViewHolder decides what to bind from that type and the
 * stage. Setting stage rebinds everything, and onError moves a first-page failure to LOADED so the
 * empty message can show.
 */
package tv.vhx.search

import android.view.View
import android.view.ViewGroup
import androidx.paging.PagedListAdapter
import tv.vhx.R
import tv.vhx.api.legacy.ListReceiverError
import tv.vhx.api.models.item.Item
import tv.vhx.extension.inflate
import tv.vhx.lists.Listable
import tv.vhx.lists.UserListAdapter
import tv.vhx.util.Device
import kotlin.math.max

class SearchAdapter(val emptyMessageRes: Int) : PagedListAdapter<Listable, SearchHolder>(UserListAdapter.DiffItemCallback()) {

    /**
     * Layout resource ids double as view types, so onCreateViewHolder inflates the view type
     * directly.
     */
    companion object {
        const val ITEM = R.layout.search_cell_layout
        const val ITEM_LARGE = R.layout.search_cell_layout_tablet
        const val LOADING = R.layout.cell_loading
        const val MESSAGE = R.layout.search_cell_message
    }

    // region Members

    var stage: Stage? = null
    set(value) {
        field = value
        // A stage change alters both the row count and the trailing cell, so every row is rebound.
        notifyDataSetChanged()
    }

    var onSearchItemSelectedListener: ((SearchItemSelectedResult) -> Unit)? = null

    // endregion

    // region Views

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchHolder {
        return SearchHolder(parent.inflate(viewType))
    }

    override fun onBindViewHolder(holder: SearchHolder, position: Int) {
        val itemViewType = getItemViewType(position)
        when {
            itemViewType in setOf(ITEM, ITEM_LARGE) -> {
                (getItem(position) as Listable.Item).let { listable ->
                    holder.bindItem(listable.item)
                    holder.setOnSearchItemSelectedListener(onSearchItemSelectedListener)
                }
            }
            // Before any query the trailing cell shows a greeting, unless it is the loading cell.
            itemViewType != LOADING && stage == Stage.NO_INPUT -> {
                holder.bindMessage(R.string.search_greetings_message_text)
            }
            // For example, stage LOADED with zero items gives a count of 1, and that single
            // MESSAGE cell shows emptyMessageRes.
            stage == Stage.LOADED && super.getItemCount() == 0 -> {
                holder.bindMessage(emptyMessageRes)
            }
            // A message cell with nothing to say, such as LOADED with results, keeps its place but
            // is hidden.
            itemViewType != LOADING -> {
                holder.itemView.visibility = View.INVISIBLE
            }
            else -> {
                // The loading cell fills the list when it is the only row; below results it keeps
                // its natural height.
                holder.itemView.layoutParams?.height = if (super.getItemCount() == 0) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }
    }

    // endregion

    // region Data

    override fun getItemViewType(position: Int): Int {
        return when {
            // Example: 10 items while SEARCHING gives a count of 11, positions 0 to 9 are cards
            // and position 10 is LOADING; with no items, position 0 falls through to LOADING or
            // MESSAGE.
            position != super.getItemCount() -> if (Device.type == Device.Type.TABLET) ITEM_LARGE else ITEM
            stage == Stage.SEARCHING -> LOADING
            else -> MESSAGE
        }
    }

    override fun getItemCount(): Int {
        // Example: 0 items at NO_INPUT gives max(0, 1) = 1; 5 items while SEARCHING gives 6.
        return max((super.getItemCount() + if (stage == Stage.SEARCHING) 1 else 0), 1)
    }

    // endregion

    // region Actions

    fun clear() {
        // The trailing cell depends on super.getItemCount(), so a full rebind follows dropping the
        // list.
        super.submitList(null)
        notifyDataSetChanged()
    }

    fun onError(error: ListReceiverError, page: Int) {
        if (error.isNetworkError) {
            onSearchItemSelectedListener?.invoke(SearchItemSelectedResult.NetworkError)
        }

        // Only a failure on the first page ends the search stage; errors on later pages leave the
        // stage as it is.
        if (page == 1) {
            stage = Stage.LOADED
        }
    }

    // endregion

    // region Utilities

    enum class Stage {
        NO_INPUT,
        SEARCHING,
        LOADED,
    }

    /**
     * Passed to onSearchItemSelectedListener: either a tapped card with its view and item, or a
     * network error signal.
     */
    sealed class SearchItemSelectedResult {
        class Selected(val view: View, val item: Item) : SearchItemSelectedResult()
        object NetworkError : SearchItemSelectedResult()
    }

    // endregion
}

/*
 * Shows a user list in a RecyclerView, and setting listables rebinds every row. The number of rows
 * and their view type depend on whether the list is null, empty or filled. A null list gives no
 * rows. An empty list gives one empty-state row, bound with the icon, the title and the current
 * general permission. A filled list gives one SearchHolder per item, and that holder passes only
 * Selected results on to onItemSelected. The layout resource id also serves as the view type, so
 * onCreateViewHolder picks the holder class from it.
 */
package tv.vhx.lists

import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.api.models.item.Item
import tv.vhx.extension.inflate
import tv.vhx.permission.PermissionManager
import tv.vhx.search.SearchAdapter
import tv.vhx.search.SearchHolder

/** The rows of a user list; an empty list shows one [EmptyListViewHolder], a list not loaded yet shows nothing. */
class UserListAdapter(
    @DrawableRes private val emptyIconRes: Int,
    @StringRes private val emptyTitleRes: Int,
    private val actionListener: EmptyListViewHolder.ActionListener,
    private val onItemSelected: (Item) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var listables: List<Listable>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * A null list gives 0 rows, and an empty list is raised to 1 for the empty-state row: size 0
     * becomes 1, while size 3 stays 3.
     */
    override fun getItemCount() = listables?.size?.coerceAtLeast(1) ?: 0

    override fun getItemViewType(position: Int) =
        if (listables.isNullOrEmpty()) R.layout.cell_empty_list else R.layout.search_cell_layout

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = parent.inflate(viewType)
        return if (viewType == R.layout.cell_empty_list) EmptyListViewHolder(view, actionListener) else SearchHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is EmptyListViewHolder -> holder.bind(emptyIconRes, emptyTitleRes, PermissionManager.hasPermission())
            is SearchHolder -> {
                // The non-null assertion holds because a SearchHolder is only created while
                // listables is non-empty.
                holder.bindItem((listables!![position] as Listable.Item).item)
                // The listener is set again on every bind, replacing any listener a recycled
                // holder still carried. NetworkError and other result kinds are dropped.
                holder.setOnSearchItemSelectedListener { result ->
                    (result as? SearchAdapter.SearchItemSelectedResult.Selected)?.let { onItemSelected(it.item) }
                }
            }
        }
    }

    class DiffItemCallback : DiffUtil.ItemCallback<Listable>() {
        /**
         * Two rows count as the same only if both items have the same runtime class and the same
         * id. A video and a collection that share an id stay distinct.
         */
        override fun areItemsTheSame(oldItem: Listable, newItem: Listable) =
            oldItem is Listable.Item && newItem is Listable.Item &&
                oldItem.item.javaClass == newItem.item.javaClass && oldItem.item.id == newItem.item.id

        override fun areContentsTheSame(oldItem: Listable, newItem: Listable) = oldItem == newItem
    }
}

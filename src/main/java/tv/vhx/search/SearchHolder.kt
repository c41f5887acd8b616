/*
 * A row holder used by both search results and user lists. bindItem fills in the thumbnail and the
 * title, and a click then reports a Selected result carrying the image view and the item. The
 * listener that receives it is set separately. bindMessage turns the row into a text message
 * instead.
 */
package tv.vhx.search

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import tv.vhx.R
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.listThumbnailOrBlank
import tv.vhx.api.models.item.nameOrEmpty

/** One search or list row: an item (thumbnail and title) or a message. */
class SearchHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * The listener is read at click time, so it can be set before or after bindItem. While it is
     * null, clicks do nothing.
     */
    private var listener: ((SearchAdapter.SearchItemSelectedResult) -> Unit)? = null

    fun bindItem(item: Item) {
        val image = itemView.findViewById<ImageView>(R.id.item_image)
        itemView.findViewById<TextView>(R.id.item_title).text = item.nameOrEmpty
        Glide.with(image).load(item.listThumbnailOrBlank).into(image)
        itemView.setOnClickListener { listener?.invoke(SearchAdapter.SearchItemSelectedResult.Selected(image, item)) }
    }

    fun setOnSearchItemSelectedListener(listener: ((SearchAdapter.SearchItemSelectedResult) -> Unit)?) {
        this.listener = listener
    }

    fun bindMessage(@StringRes messageRes: Int) {
        // The root view must be a TextView here, or the cast throws.
        itemView.visibility = View.VISIBLE
        (itemView as TextView).setText(messageRes)
    }
}

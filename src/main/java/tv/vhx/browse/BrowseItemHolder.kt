/*
 * Binds one cell of a browse row. It sizes the cell to the width the row gives it, with a 16:9
 * image, and sets the title, progress bar and thumbnail. A tap goes to the listener. A null item
 * clears the image and leaves the cell untappable. clear drops any image load held by the cell.
 */
package tv.vhx.browse

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import tv.vhx.R
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.fullTakeoverThumbnail
import tv.vhx.api.models.item.listThumbnailOrBlank
import tv.vhx.api.models.item.nameOrEmpty
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.playstate.getPercentageViewed

/** A cell of a browse row. A null item is a placeholder; the see-more cell holds its row's collection. */
class BrowseItemHolder(
    view: View,
    private val useFeatureLayout: Boolean,
    private val onActionListener: BrowseAdapter.OnActionListener?
) : RecyclerView.ViewHolder(view) {

    private val image: ImageView? = view.findViewById(R.id.item_image)
    private val title: TextView? = view.findViewById(R.id.item_title)
    private val progress: ProgressBar? = view.findViewById(R.id.item_progress)

    fun bind(item: Item?, rowPosition: Int, collection: Collection, itemWidth: Int, isContinueWatching: Boolean) {
        itemView.layoutParams.width = itemWidth
        // Example: a 320 px cell gets a 180 px image (320 * 9 / 16).
        image?.layoutParams?.height = itemWidth * 9 / 16
        title?.text = item?.nameOrEmpty
        // Progress is shown only for videos in the Continue Watching row, as percent watched.
        // Every other case gives 0, which hides the bar.
        val viewed = (item as? Video)?.takeIf { isContinueWatching }?.playState?.getPercentageViewed() ?: 0
        progress?.visibility = if (viewed > 0) View.VISIBLE else View.GONE
        progress?.progress = viewed
        // Featured rows prefer the full-takeover thumbnail and fall back to the list thumbnail. A
        // null URL clears the view so a reused cell shows no old image.
        image?.let { view ->
            val url = item?.let { (if (useFeatureLayout) it.fullTakeoverThumbnail else null) ?: it.listThumbnailOrBlank }
            if (url == null) Glide.with(view).clear(view) else Glide.with(view).load(url).into(view)
        }
        // Passing null removes a listener left from a previous bind.
        itemView.setOnClickListener(item?.let { View.OnClickListener { onActionListener?.onItemSelected(item) } })
        itemView.isClickable = item != null
    }

    fun clear() {
        image?.let { Glide.with(it).clear(it) }
    }
}

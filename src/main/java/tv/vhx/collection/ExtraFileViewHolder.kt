/*
 * Binds a cell for an extra file in the thumbnail shape the collection uses. The card width is
 * scaled by the shape's modifier, the image height follows the shape's ratio, and the thumbnail
 * for that shape is loaded. Tapping a locked file calls onUnlockRequired. Otherwise the tap
 * records an analytics event and hands the file's URL to any app that can view it.
 */
package tv.vhx.collection

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.ExtraFile
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.item.isLocked
import tv.vhx.api.models.item.listThumbnailOrBlank
import tv.vhx.api.models.item.nameOrEmpty
import tv.vhx.api.models.item.squareThumbnailOrBlank
import tv.vhx.api.models.item.verticalThumbnailOrBlank

/** A cell for a collection's extra file: tapping it opens the file's URL, or asks to unlock it. */
class ExtraFileViewHolder(view: View, private val screen: Screen, private val onUnlockRequired: () -> Unit) :
    RecyclerView.ViewHolder(view) {

    private val image: ImageView = view.findViewById(R.id.item_image)

    fun bind(extraFile: ExtraFile, itemWidth: Int, thumbnailType: ThumbnailType) {
        val width = (itemWidth * thumbnailType.cardWidthModifier).toInt()
        itemView.layoutParams.width = width
        // Example: a 200 px card is 112 px tall for DEFAULT (200 * 9 / 16), 200 px for SQUARE and
        // 300 px for VERTICAL.
        image.layoutParams.height = when (thumbnailType) {
            ThumbnailType.DEFAULT -> width * 9 / 16
            ThumbnailType.SQUARE -> width
            ThumbnailType.VERTICAL -> width * 3 / 2
        }
        val url = when (thumbnailType) {
            ThumbnailType.DEFAULT -> extraFile.listThumbnailOrBlank
            ThumbnailType.SQUARE -> extraFile.squareThumbnailOrBlank
            ThumbnailType.VERTICAL -> extraFile.verticalThumbnailOrBlank
        }
        Glide.with(image).load(url).into(image)
        itemView.findViewById<TextView>(R.id.item_title).text = extraFile.nameOrEmpty
        itemView.setOnClickListener { open(extraFile) }
    }

    private fun open(extraFile: ExtraFile) {
        // Locked files return here, before the analytics event, so only files actually opened are
        // counted.
        if (extraFile.isLocked) return onUnlockRequired()
        AnalyticsClient.sendEvent(PlatformEventType.EXTRA_VIEWED, screen)
        try {
            // A null URL becomes an empty string. If no app handles the intent, the tap does
            // nothing.
            itemView.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(extraFile.url.orEmpty())))
        } catch (e: ActivityNotFoundException) {
        }
    }

    fun clear() {
        Glide.with(image).clear(image)
    }
}

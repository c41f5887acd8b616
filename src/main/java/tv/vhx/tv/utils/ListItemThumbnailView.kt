/*
 * Stacks a center-cropped image filling the frame under a fixed-size lock icon in the top end
 * corner. bind loads the image through Glide and sets the lock from the item's state; clear
 * cancels the load and empties both views.
 */
package tv.vhx.tv.utils

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.view.isVisible
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import tv.vhx.R
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.listThumbnailOrBlank
import tv.vhx.api.models.item.squareThumbnailOrBlank
import tv.vhx.api.models.item.verticalThumbnailOrBlank
import tv.vhx.extension.isLockedInside
import tv.vhx.util.ui.theme.ThemeManager

/**
 * An item's image in the shape of its thumbnail type, with a lock while the user may not watch it.
 */
class ListItemThumbnailView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val lock = ImageView(context).apply {
        setImageResource(R.drawable.tv_lock_icon)
        isVisible = false
    }

    init {
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val lockSize = resources.getDimensionPixelSize(R.dimen.tv_lock_icon_size)
        addView(lock, LayoutParams(lockSize, lockSize, Gravity.TOP or Gravity.END))
    }

    fun bind(item: Item, thumbnailType: ThumbnailType, crossFade: Boolean, purchaseId: Long? = null) {
        // Square and vertical types try their own thumbnail first; a blank result falls back to
        // the list thumbnail, and so does the default type every time.
        val url = when (thumbnailType) {
            ThumbnailType.SQUARE -> item.squareThumbnailOrBlank
            ThumbnailType.VERTICAL -> item.verticalThumbnailOrBlank
            ThumbnailType.DEFAULT -> ""
        }.ifBlank { item.listThumbnailOrBlank }
        // A URL that is still blank is passed as null, so Glide loads nothing and the theme's
        // placeholder is shown.
        val request = Glide.with(context).load(url.ifBlank { null }).placeholder(ThemeManager.getPlaceholderDrawable(context))
        (if (crossFade) request.transition(DrawableTransitionOptions.withCrossFade()) else request).into(image)
        // The lock is reset on every bind, so a reused view never keeps the previous item's lock.
        lock.isVisible = item.isLockedInside(purchaseId)
    }

    fun clear() {
        Glide.with(context).clear(image)
        image.setImageDrawable(null)
        lock.isVisible = false
    }
}

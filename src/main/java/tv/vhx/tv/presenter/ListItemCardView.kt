/*
 * Builds a focusable vertical card from an inflated layout, with the image, a progress bar, the
 * title and the parent label. thumbnailType must be set before setCardWidth, because the image
 * height is computed from it at that call. The focus listener switches between the two background
 * colors.
 */
package tv.vhx.tv.presenter

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import tv.vhx.R
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.nameOrEmpty
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.playstate.getPercentageViewed
import tv.vhx.tv.utils.ListItemThumbnailView

/**
 * A TV card: the item's image, its title and, for videos, the parent collection and the share already watched.
 */
class ListItemCardView(context: Context) : LinearLayout(context) {

    /**
     * Read by setCardWidth and passed to the thumbnail on bind; changing it does not resize the
     * image until setCardWidth runs again.
     */
    var thumbnailType = ThumbnailType.DEFAULT

    private val thumbnail: ListItemThumbnailView
    private val progress: ProgressBar
    private val title: TextView
    private val parentName: TextView
    /**
     * Both stay 0, which is transparent, until setCardBackgroundColors is called.
     */
    private var defaultColor = 0
    private var focusColor = 0

    init {
        orientation = VERTICAL
        isFocusable = true
        isFocusableInTouchMode = true
        LayoutInflater.from(context).inflate(R.layout.view_tv_list_item_card, this)
        thumbnail = findViewById(R.id.cardThumbnail)
        progress = findViewById(R.id.cardProgress)
        title = findViewById(R.id.cardTitle)
        parentName = findViewById(R.id.cardParentName)
        setOnFocusChangeListener { _, hasFocus -> setBackgroundColor(if (hasFocus) focusColor else defaultColor) }
    }

    fun setCardBackgroundColors(defaultColor: Int, focusColor: Int) {
        this.defaultColor = defaultColor
        this.focusColor = focusColor
        // Also applied here, because the focus listener acts only on the next focus change.
        setBackgroundColor(if (hasFocus()) focusColor else defaultColor)
    }

    /** Sets the image width; its height follows the thumbnail type's shape. */
    fun setCardWidth(width: Int) {
        thumbnail.layoutParams = thumbnail.layoutParams.apply {
            this.width = width
            height = when (thumbnailType) {
                // A width of 320 gives heights of 180, 320 and 480 for the three types; integer
                // division drops any fraction.
                ThumbnailType.DEFAULT -> width * 9 / 16
                ThumbnailType.SQUARE -> width
                ThumbnailType.VERTICAL -> width * 3 / 2
            }
        }
    }

    fun bindViewAll() {
        bindEmpty()
        title.setText(R.string.tv_view_all)
    }

    fun bind(item: Item, showParent: Boolean, showProgress: Boolean, forceCrossFade: Boolean, purchaseId: Long?) {
        thumbnail.bind(item, thumbnailType, forceCrossFade, purchaseId)
        title.text = item.nameOrEmpty
        // Only a video's canonical collection supplies the name, and only when showParent is set;
        // otherwise the label is hidden.
        val parent = (item as? Video)?.canonicalCollection?.name.takeIf { showParent }
        parentName.text = parent
        parentName.isVisible = !parent.isNullOrBlank()
        // Non-videos and videos with no play state count as 0%, so their bar stays hidden.
        val percentage = (item as? Video)?.playState?.getPercentageViewed() ?: 0
        progress.progress = percentage
        progress.isVisible = showProgress && percentage > 0
    }

    fun bindEmpty() {
        thumbnail.clear()
        title.text = ""
        parentName.isVisible = false
        progress.isVisible = false
    }

    /**
     * Drops only the image and leaves the texts as they are.
     */
    fun clear() {
        thumbnail.clear()
    }
}

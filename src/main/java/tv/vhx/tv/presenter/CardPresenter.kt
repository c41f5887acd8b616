/*
 * Binds items in Leanback rows to ListItemCardView cards. Each card's width comes from the
 * tv_card_width dimension. That width is scaled by the thumbnail type's modifier unless the
 * presenter comes from browse. The item's type picks a "view all" card, a regular item card or an
 * empty card. ViewAll is a placeholder Item with id 0 and no content, recognised only by its type.
 */
package tv.vhx.tv.presenter

import android.view.ViewGroup

import androidx.core.content.res.ResourcesCompat
import androidx.leanback.widget.Presenter

import java.util.Date

import kotlin.math.roundToInt

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.AdditionalImages
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.item.Item
import tv.vhx.util.Branded

/**
 * A [Presenter] that binds [Item]s to [ListItemCardView]s.
 */
open class CardPresenter(
        private val showParent: Boolean = false,
        private val showProgress: Boolean = true,
        private val forceCrossFade: Boolean = true,
        private val fromBrowse: Boolean = false,
        private val thumbnailType: ThumbnailType = ThumbnailType.DEFAULT,
        private val purchaseId: Long? = null) : Presenter() {

    /**
     * Lazy, so the color is read from resources once, on first view creation.
     */
    private val defaultBackgroundColor by lazy { ResourcesCompat.getColor(VHXApplication.context.resources, R.color.tv_card_background_color, null) }

    class ViewAll: Item {
        override val createdAt = Date()
        override val updatedAt = Date()
        override var id = 0L
        override var name = null
        override var description = null
        override var thumbnail = null
        override var additionalImages: AdditionalImages? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        return ListItemCardView(parent.context).apply {
            setCardBackgroundColors(defaultBackgroundColor, Branded.focusColor)
        }.let(::ViewHolder)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?) {
        (viewHolder.view as? ListItemCardView)?.let { tvCardView ->

            val cardWidth = tvCardView.resources.getDimensionPixelSize(R.dimen.tv_card_width)

            tvCardView.thumbnailType = thumbnailType
            // Example: a 300px dimension with a modifier of 1.5 gives 450px. When fromBrowse is
            // set, the dimension is used unscaled.
            tvCardView.setCardWidth(if (fromBrowse) cardWidth else (cardWidth * thumbnailType.cardWidthModifier).roundToInt())

            // ViewAll is itself an Item, so its branch has to come before the Item branch or it
            // would be bound as a regular card.
            when (item) {
                is ViewAll -> tvCardView.bindViewAll()
                is Item -> tvCardView.bind(item, showParent, showProgress, forceCrossFade, purchaseId)
                else -> tvCardView.bindEmpty()
            }
        }
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {
        (viewHolder.view as ListItemCardView).clear()
    }
}

package tv.vhx.tv.details.presenter

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.leanback.widget.RowPresenter
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.descriptionPlainText
import tv.vhx.api.models.item.nameOrEmpty
import tv.vhx.tv.details.ItemDetailsOverviewRow
import tv.vhx.tv.details.TvItemDescriptionDialog
import tv.vhx.tv.details.TvItemDetailsFragment

/**
 * The details screen's presenters: the overview row (the item's thumbnail as logo, its description and actions,
 * whose clicks go to [fragment]) and the rows of cards below it.
 */
class ItemDetailsPresenterSelector(val purchaseId: Long?, val fragment: TvItemDetailsFragment) : PresenterSelector() {

    private val overviewRowPresenter =
        object : FullWidthDetailsOverviewRowPresenter(DescriptionPresenter(), ItemThumbnailPresenter(purchaseId)) {
            override fun onBindRowViewHolder(holder: RowPresenter.ViewHolder, item: Any) {
                // The logo is the thumbnail view, not the row's image: a blank image marks the logo as bound, so the
                // frame makes room for it, and the layout is run once the logo is bound.
                (item as ItemDetailsOverviewRow).run { if (imageDrawable == null) imageDrawable = ColorDrawable(Color.TRANSPARENT) }
                super.onBindRowViewHolder(holder, item)
                notifyOnBindLogo(holder as FullWidthDetailsOverviewRowPresenter.ViewHolder)
            }
        }.apply { setOnActionClickedListener(fragment) }

    private val listRowPresenter = ListRowPresenter()

    override fun getPresenter(item: Any?): Presenter =
        if (item is ItemDetailsOverviewRow) overviewRowPresenter else listRowPresenter

    override fun getPresenters(): Array<Presenter> = arrayOf(overviewRowPresenter, listRowPresenter)

    /** Title and plain-text description; clicking the description shows it in full. */
    private class DescriptionPresenter : AbstractDetailsDescriptionPresenter() {
        override fun onBindDescription(vh: AbstractDetailsDescriptionPresenter.ViewHolder, item: Any?) {
            val detailItem = item as? Item ?: return
            vh.title.text = detailItem.nameOrEmpty
            vh.body.text = detailItem.descriptionPlainText
            vh.view.isFocusable = true
            vh.view.setOnClickListener { TvItemDescriptionDialog(it.context, detailItem.descriptionPlainText).show() }
        }
    }
}

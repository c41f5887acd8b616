/*
 * Shows a details item's thumbnail as the logo of a Leanback details overview row:
 * onCreateViewHolder inflates the thumbnail layout, onBindViewHolder binds the row's item with
 * this presenter's purchaseId, and onUnbindViewHolder clears the view.
 */
package tv.vhx.tv.details.presenter

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.DetailsOverviewLogoPresenter
import androidx.leanback.widget.Presenter
import tv.vhx.R
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.tv.details.ItemDetailsOverviewRow
import tv.vhx.tv.utils.ListItemThumbnailView

class ItemThumbnailPresenter(
    private val purchaseId: Long?
) : DetailsOverviewLogoPresenter() {

    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_vhx_list_item_thumbnail_presenter, parent, false)
        // Elevation exists only from API 21, so older devices get a flat logo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.elevation = 30F
        }
        return DetailsOverviewLogoPresenter.ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any) {
        // Precondition: the bound item must be an ItemDetailsOverviewRow, or this cast throws.
        val itemDetailsRow = item as ItemDetailsOverviewRow
        val thumbnail = viewHolder.view.findViewById<ListItemThumbnailView>(R.id.listItemThumbnailView)
        thumbnail.bind(itemDetailsRow.detailItem, ThumbnailType.DEFAULT, true, purchaseId = purchaseId)
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) {
        super.onUnbindViewHolder(viewHolder)
        // The as? cast skips clear when the holder is null or its root view is not a
        // ListItemThumbnailView.
        viewHolder?.view ?.let { it as? ListItemThumbnailView }?.clear()
    }
}

package tv.vhx.tv.details.adapter

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.lifecycle.MutableLiveData
import tv.vhx.VHXApplication
import tv.vhx.api.models.item.Item
import tv.vhx.tv.details.ItemDetailsOverviewRow
import tv.vhx.tv.details.presenter.ItemDetailsPresenterSelector

/**
 * The rows of a details screen: the item's overview row first, then the rows its subclass adds.
 */
abstract class TvItemDetailsAdapter(
    item: Item,
    presenterSelector: ItemDetailsPresenterSelector,
    insidePurchase: Boolean
) : ArrayObjectAdapter(presenterSelector) {

    val detailsOverviewRow: ItemDetailsOverviewRow? = ItemDetailsOverviewRow(item, insidePurchase)

    val actionsLoadedLiveData: MutableLiveData<Boolean>?
        get() = detailsOverviewRow?.actionsLoadedLiveData

    val items: List<Row>
        get() = unmodifiableList()

    init {
        add(detailsOverviewRow)
        // The view model builds this adapter and then posts it to the fragment, whose data observer starts the
        // entrance transition on the first change it sees. Posting twice lands this change after that install.
        VHXApplication.uiHandler.post { VHXApplication.uiHandler.post { notifyItemRangeChanged(0, size()) } }
    }

    abstract fun fetchNextPage()

    open fun onItemSelected(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?
    ) = Unit

    abstract fun dispose()
}

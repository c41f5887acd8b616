package tv.vhx.tv.utils

import androidx.leanback.widget.Presenter
import io.reactivex.Single
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.purchase.Purchase

/**
 * The paged cards of one details row, with the collection or purchase ([item]) the row shows.
 */
class ItemArrayAdapter(
    val item: Item?,
    pageSize: Int,
    placeholderCount: Int,
    presenter: Presenter,
    private val pageFetcher: (page: Int) -> Single<ItemListPage<Item>>
) : PagedTypedArrayAdapter(pageSize, (item as? Purchase)?.id, true, placeholderCount, presenter) {

    override fun fetchPage(page: Int, perPage: Int) = pageFetcher(page)
}

package tv.vhx.tv.data

import android.os.Parcel
import android.os.Parcelable
import io.reactivex.Single
import tv.vhx.api.client.VimeoOTTApiClient.PurchaseApiClient
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.item.Item
import tv.vhx.util.download.manager.getProductApiClient

/**
 * The product's browse collections, the TV home grid. The API sets the page size. The My List and Continue Watching
 * collections the browse feed prepends (negative ids) are left out: they have no details screen of their own. The
 * viewer's purchases follow the last page, fetched so that they are stored for their details.
 */
class BrowseCollectionsDataSource : PagedDataSource {

    override fun fetchPage(page: Int, perPage: Int): Single<ItemListPage<Item>> =
        getProductApiClient().items(page).flatMap { collections ->
            val purchases = if (collections.next == null) PurchaseApiClient.getPurchases().map { it.items } else Single.just(emptyList())
            purchases.map { bought ->
                ItemListPage<Item>(collections.count, collections.total + bought.size, collections.next, collections.items.filter { it.id > 0 } + bought)
            }
        }

    override fun writeToParcel(dest: Parcel, flags: Int) = Unit

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<BrowseCollectionsDataSource> {
        override fun createFromParcel(source: Parcel) = BrowseCollectionsDataSource()

        override fun newArray(size: Int) = arrayOfNulls<BrowseCollectionsDataSource>(size)
    }
}

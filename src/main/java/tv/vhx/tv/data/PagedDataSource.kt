package tv.vhx.tv.data

import android.os.Parcelable
import io.reactivex.Single
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.item.Item

/**
 * How to fetch page N of a list of items; Parcelable so a grid can be re-created from its arguments.
 */
interface PagedDataSource : Parcelable {
    fun fetchPage(page: Int, perPage: Int): Single<ItemListPage<Item>>
}

/*
 * A paged TV data source for videos filtered by cast, crew, genre or tag. Every fetch passes all
 * four filters and the page number to the product API. The filters are also written to a parcel,
 * so a grid can rebuild the source from its arguments.
 */
package tv.vhx.tv.data

import android.os.Parcel
import android.os.Parcelable
import io.reactivex.Single
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.item.Item
import tv.vhx.util.download.manager.getProductApiClient

/**
 * Videos matching one cast member, crew member, genre keyword or tag. The API sets the page size.
 */
class MetadataSearchVideoDataSource(
    private val cast: String?,
    private val crew: String?,
    private val genre: String?,
    private val tag: String?
) : PagedDataSource {

    /**
     * perPage is ignored; the API decides how many videos each page holds.
     */
    override fun fetchPage(page: Int, perPage: Int): Single<ItemListPage<Item>> =
        getProductApiClient().searchForVideos(cast, crew, genre, tag, page)

    /**
     * This write order must match the read order in createFromParcel: cast, crew, genre, then tag.
     * Null filters survive the round trip as null.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(cast)
        dest.writeString(crew)
        dest.writeString(genre)
        dest.writeString(tag)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<MetadataSearchVideoDataSource> {
        override fun createFromParcel(source: Parcel) =
            MetadataSearchVideoDataSource(source.readString(), source.readString(), source.readString(), source.readString())

        override fun newArray(size: Int) = arrayOfNulls<MetadataSearchVideoDataSource>(size)
    }
}

package tv.vhx.api.models.collection

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import java.util.Date
import tv.vhx.api.models.AdditionalImages
import tv.vhx.api.models.Thumbnail
import tv.vhx.api.models.item.Item

/**
 * A series, season, movie, playlist or category; also the app's own dynamic rows (Continue
 * watching, My List). The columns are the ones CollectionDao_Impl binds and reads.
 */
@Entity(tableName = "collections")
data class Collection(
    @PrimaryKey
    override var id: Long = 0,
    override var name: String? = null,
    override var description: String? = null,
    @SerializedName("created_at")
    override var createdAt: Date? = null,
    @SerializedName("updated_at")
    override var updatedAt: Date? = null,
    var slug: String? = null,
    @SerializedName("has_free_videos")
    var hasFreeVideos: Boolean = false,
    var type: CollectionType? = null,
    @SerializedName("items_count")
    var itemsCount: Int = 0,
    @SerializedName("files_count")
    var filesCount: Int = 0,
    @SerializedName("videos_count")
    var videosCount: Int = 0,
    @SerializedName("seasons_count")
    var seasonsCount: Int = 0,
    @SerializedName("is_featured")
    var isFeatured: Boolean = false,
    @SerializedName("thumbnail_type")
    var thumbnailType: ThumbnailType? = null,
    @Embedded(prefix = "thumbnail")
    override var thumbnail: Thumbnail? = null,
    @Embedded(prefix = "banner")
    var banner: Thumbnail? = null,
    @Embedded
    @SerializedName("_links")
    var links: CollectionLinks = CollectionLinks(),
    @Embedded(prefix = "additional_")
    @SerializedName("additional_images")
    override var additionalImages: AdditionalImages? = null
) : Item {

    /** Id of the trailer video, 0 when there is none. */
    @Ignore
    @SerializedName("trailer_id")
    var trailerId: Long = 0

    /** Children set in memory (e.g. from a moved collection); not stored with the row. */
    @Transient
    var items: List<Item>? = null

    @Transient
    var numberOfItems: Long = 0
}

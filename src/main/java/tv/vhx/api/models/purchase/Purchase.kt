/*
 * Room entity for the purchases table that is also an Item, so it can be shown alongside videos
 * and collections. The thumbnail and the additional images are flattened into prefixed columns.
 * isExpired is computed on each read from expiresAt.
 */
package tv.vhx.api.models.purchase

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import java.util.Date
import tv.vhx.api.models.AdditionalImages
import tv.vhx.api.models.Thumbnail
import tv.vhx.api.models.item.Item

/**
 * A bought or rented product (purchaseType "purchase" or "rental") and the items it unlocks.
 */
@Entity(tableName = "purchases")
class Purchase : Item {
    @PrimaryKey
    override var id: Long = 0
    override var name: String? = null
    override var description: String? = null
    /**
     * The prefix is joined directly onto the Thumbnail field names, with no separator.
     */
    @Embedded(prefix = "thumbnail")
    override var thumbnail: Thumbnail? = null
    @Embedded(prefix = "additional_")
    @SerializedName("additional_images")
    override var additionalImages: AdditionalImages? = null
    @SerializedName("created_at")
    override var createdAt: Date? = null
    @SerializedName("updated_at")
    override var updatedAt: Date? = null
    @SerializedName("purchase_type")
    var purchaseType: String? = null
    @SerializedName("expires_at")
    var expiresAt: Date? = null
    @SerializedName("items_count")
    var itemsCount: Int = 0
    /**
     * Nullable here, whereas Collection uses 0 for no trailer.
     */
    @SerializedName("trailer_id")
    var trailerId: Long? = null

    /**
     * Has no backing field, so it is not a column. It is false when expiresAt is null and true
     * only once expiresAt is strictly before the current time.
     */
    val isExpired: Boolean
        get() = expiresAt?.before(Date()) == true
}

package tv.vhx.api.models

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

/**
 * A product of the site (a subscription or a purchasable item set).
 */
@Entity(tableName = "products")
data class Product(
    @PrimaryKey
    var id: Long = 0,
    var name: String? = null,
    @Embedded(prefix = "links_")
    @SerializedName("_links")
    var links: ProductLinks? = null
)

data class ProductLinks(var site: Link? = null)

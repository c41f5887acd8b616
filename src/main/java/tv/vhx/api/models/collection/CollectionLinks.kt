/*
 * Links of a collection, each a Link that holds an href.
 */
package tv.vhx.api.models.collection

import androidx.room.Ignore
import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.Link

data class CollectionLinks(
    var self: Link? = null,
    var items: Link? = null,
    @SerializedName("collection_page")
    var collectionPage: Link? = null
) {
    @Ignore
    constructor(self: String, items: String, collectionPage: String) : this(Link(self), Link(items), Link(collectionPage))
}

package tv.vhx.api.models.collection

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import tv.vhx.api.models.item.Item

/**
 * Extra data kept per collection: the collections it was moved to, whose first entry then stands
 * in for it. The moved entries are held in memory only; a stored row carries none.
 */
@Entity(tableName = "collections_embedded")
class CollectionEmbedded(
    @PrimaryKey
    var collectionId: Long = 0
) {
    @Ignore
    var movedCollections: List<MovedCollection> = emptyList()

    class MovedCollection(val name: String?, val children: List<Item>)
}

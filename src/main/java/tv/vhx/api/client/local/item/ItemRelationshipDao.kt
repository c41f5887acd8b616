/*
 * Stores links from a parent to its children, ordered by sortOrder, and turns a parent's links
 * into Video, Collection and Purchase rows. The parentType and childType integers are the values
 * from ParentType and ChildTypes. The deletes remove links only, and the child rows stay in their
 * own tables.
 */
package tv.vhx.api.client.local.item

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Single
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.ChildTypes
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.ItemRelationship
import tv.vhx.api.models.item.ParentType
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.video.Video

@Dao
abstract class ItemRelationshipDao {

    /**
     * Removes only the links of this one parent.
     */
    @Query("DELETE FROM item_relationships WHERE parentId = :parentId AND parentType = :parentType")
    abstract fun deleteAll(parentId: Long, @ParentType parentType: Int)

    @Query("DELETE FROM item_relationships")
    abstract fun deleteAll()

    /**
     * A link that conflicts with a stored row replaces that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun save(vararg relationships: ItemRelationship)

    /**
     * Always emits a count, and 0 means the link is not stored.
     */
    @Query("SELECT COUNT(*) FROM item_relationships WHERE parentId = :parentId AND parentType = :parentType AND childId = :childId AND childType = :childType")
    abstract fun contains(parentId: Long, @ParentType parentType: Int, childId: Long, childType: Int): Single<Int>

    @Query("DELETE FROM item_relationships WHERE parentId = :parentId AND parentType = :parentType AND childId = :childId AND childType = :childType")
    abstract fun delete(parentId: Long, @ParentType parentType: Int, childId: Long, childType: Int)

    @Query("SELECT * FROM item_relationships WHERE parentId = :parentId AND parentType = :parentType ORDER BY sortOrder")
    protected abstract fun relationships(parentId: Long, parentType: Int): List<ItemRelationship>

    /**
     * An empty id list returns an empty list.
     */
    @Query("SELECT * FROM videos WHERE id IN (:ids)")
    protected abstract fun videos(ids: List<Long>): List<Video>

    @Query("SELECT * FROM collections WHERE id IN (:ids)")
    protected abstract fun collections(ids: List<Long>): List<Collection>

    @Query("SELECT * FROM purchases WHERE id IN (:ids)")
    protected abstract fun purchases(ids: List<Long>): List<Purchase>

    /**
     * The stored children of a parent in sort order, each read from its own table. A child whose
     * row is missing is left out.
     */
    open fun getChildren(parentId: Long, @ParentType parentType: Int): List<Item> {
        val relationships = relationships(parentId, parentType)
        // Keeps the ids in relationship order for each child type.
        fun idsOf(childType: Int) = relationships.filter { it.childType == childType }.map { it.childId }
        // Runs one query per table, three in all, however many links there are.
        val videos = videos(idsOf(ChildTypes.VIDEO)).associateBy { it.id }
        val collections = collections(idsOf(ChildTypes.COLLECTION)).associateBy { it.id }
        val purchases = purchases(idsOf(ChildTypes.PURCHASE)).associateBy { it.id }
        // For example, links [video 5, collection 2, video 9] with no row for video 9 give [Video
        // 5, Collection 2]. Any childType other than collection or purchase is looked up among the
        // videos.
        return relationships.mapNotNull {
            when (it.childType) {
                ChildTypes.COLLECTION -> collections[it.childId]
                ChildTypes.PURCHASE -> purchases[it.childId]
                else -> videos[it.childId]
            }
        }
    }
}

package tv.vhx.api.models.item

import androidx.room.Entity

/**
 * One child of a parent, at its place in the parent's order. childType is one of [ChildTypes].
 */
@Entity(tableName = "item_relationships", primaryKeys = ["parentId", "parentType", "childId", "childType"])
data class ItemRelationship(
    val parentId: Long,
    val childId: Long,
    val parentType: Int,
    val childType: Int,
    val sortOrder: Int
)

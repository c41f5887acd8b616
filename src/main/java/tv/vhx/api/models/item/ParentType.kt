package tv.vhx.api.models.item

import androidx.annotation.IntDef

/**
 * Kind of parent of an [ItemRelationship]: 1 = collection.
 */
@IntDef(1)
@Retention(AnnotationRetention.SOURCE)
annotation class ParentType

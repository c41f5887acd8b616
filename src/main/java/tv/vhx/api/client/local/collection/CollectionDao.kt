package tv.vhx.api.client.local.collection

import io.reactivex.Single
import tv.vhx.api.models.collection.Collection

/**
 * Implemented by CollectionDao_Impl (not annotated @Dao, so Room does not generate a second one).
 */
interface CollectionDao {
    fun save(item: Collection)
    fun save(vararg item: Collection)
    fun delete(id: Long)
    fun deleteAll()
    fun get(id: Long): Single<Collection>
}

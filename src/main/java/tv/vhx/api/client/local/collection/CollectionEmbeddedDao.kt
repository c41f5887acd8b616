/*
 * Clears and reads the embedded data kept for each collection, looked up by collectionId.
 */
package tv.vhx.api.client.local.collection

import androidx.room.Dao
import androidx.room.Query
import io.reactivex.Maybe
import tv.vhx.api.models.collection.CollectionEmbedded

@Dao
interface CollectionEmbeddedDao {
    @Query("DELETE FROM collections_embedded")
    fun deleteAll()

    /**
     * The Maybe completes empty when no row matches, instead of failing.
     */
    @Query("SELECT * FROM collections_embedded WHERE collectionId = :collectionId")
    fun getByCollection(collectionId: Long): Maybe<CollectionEmbedded>
}

/*
 * Caches products by id and replaces a stored product when it is saved again.
 */
package tv.vhx.api.client.local.product

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Single
import tv.vhx.api.models.Product

@Dao
interface ProductDao {
    @Query("DELETE FROM products")
    fun deleteAll()

    /**
     * The Single fails, rather than emitting, when no product has this id.
     */
    @Query("SELECT * FROM products WHERE id = :id")
    fun get(id: Long): Single<Product>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(product: Product)
}

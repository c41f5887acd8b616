/*
 * Links purchases to their items, and the links can be read from either side.
 */
package tv.vhx.api.client.local.purchase

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Single
import tv.vhx.api.models.purchase.PurchaseItem

@Dao
interface PurchaseItemDao {
    @Query("DELETE FROM purchase_items")
    fun deleteAll()

    /**
     * Emits an empty list when no rows match.
     */
    @Query("SELECT * FROM purchase_items WHERE purchaseId = :purchaseId")
    fun getForPurchase(purchaseId: Long): Single<List<PurchaseItem>>

    @Query("SELECT * FROM purchase_items WHERE itemId = :itemId")
    fun getForItem(itemId: Long): Single<List<PurchaseItem>>

    /**
     * save and saveItems both insert with REPLACE, so a conflicting row is overwritten either way.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(vararg items: PurchaseItem)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun saveItems(vararg items: PurchaseItem)
}

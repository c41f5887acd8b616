/*
 * Caches purchases by id, and each list query returns them newest first.
 */
package tv.vhx.api.client.local.purchase

import androidx.paging.DataSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Flowable
import io.reactivex.Single
import tv.vhx.api.models.purchase.Purchase

/**
 * Purchases, newest first.
 */
@Dao
abstract class PurchaseDao {
    /**
     * The Single fails when no purchase has this id.
     */
    @Query("SELECT * FROM purchases WHERE id = :purchaseId")
    abstract fun get(purchaseId: Long): Single<Purchase>

    @Query("SELECT COUNT(*) FROM purchases")
    abstract fun count(): Single<Int>

    /**
     * Reads the list once.
     */
    @Query("SELECT * FROM purchases ORDER BY createdAt DESC")
    abstract fun getAll(): Single<List<Purchase>>

    /**
     * Emits the list again each time the purchases table changes.
     */
    @Query("SELECT * FROM purchases ORDER BY createdAt DESC")
    abstract fun getAllAsFlowable(): Flowable<List<Purchase>>

    /**
     * Gives the same order to paged lists.
     */
    @Query("SELECT * FROM purchases ORDER BY createdAt DESC")
    abstract fun getPurchasesDataSource(): DataSource.Factory<Int, Purchase>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun save(purchase: Purchase)

    @Query("DELETE FROM purchases WHERE id = :purchaseId")
    abstract fun delete(purchaseId: Long)

    /**
     * A purchase with no expiry never counts as expired. The comparison is strict, so with now at
     * 1000, expiresAt 999 is included and 1000 is not.
     */
    @Query("SELECT * FROM purchases WHERE expiresAt IS NOT NULL AND expiresAt < :now")
    protected abstract fun getExpiredBefore(now: Long): Single<List<Purchase>>

    /** Purchases whose expiry has passed, as of the moment this is called. */
    open fun getExpiredPurchases(): Single<List<Purchase>> = getExpiredBefore(System.currentTimeMillis())
}

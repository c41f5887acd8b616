package tv.vhx.api.models.purchase

import androidx.room.Entity

/**
 * Links an item (video or collection) to the purchase that unlocks it.
 */
@Entity(tableName = "purchase_items", primaryKeys = ["purchaseId", "itemId"])
data class PurchaseItem(val purchaseId: Long, val itemId: Long)

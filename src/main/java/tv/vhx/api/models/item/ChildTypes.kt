/*
 * Assigns each item one of three integer child-type codes according to its runtime class.
 */
package tv.vhx.api.models.item

import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.purchase.Purchase

class ChildTypes {
    companion object {
        const val VIDEO = 0
        const val COLLECTION = 1
        const val PURCHASE = 2

        /**
         * Any item that is neither a Collection nor a Purchase falls back to VIDEO.
         */
        fun fromItem(item: Item) =
            when (item) {
                is Collection -> COLLECTION
                is Purchase -> PURCHASE
                else -> VIDEO
            }
    }
}

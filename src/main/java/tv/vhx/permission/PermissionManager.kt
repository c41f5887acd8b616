package tv.vhx.permission

import tv.vhx.VHXApplication
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.isFree
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.util.Branded

object PermissionManager {

    /**
     * General access: a free site, or a signed-in user with a subscription to the branded product.
     */
    fun hasPermission(): Boolean {
        if (Branded.isFree) return true
        val preferences = VHXApplication.preferences
        return preferences.isLoggedIn && preferences.customer?.hasSubscriptionFor(Branded.productId.toLong()) == true
    }

    /**
     * Whether [item] may be watched: general access, a free video or collection, or a purchase
     * the user has access to.
     */
    fun hasPermission(item: Item): Boolean =
        hasPermission() || item.isFree ||
            (item is Purchase && VHXApplication.preferences.getPurchaseAccess(item.id))
}

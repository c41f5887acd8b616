package tv.vhx.tvod

import tv.vhx.VHXApplication
import tv.vhx.api.models.purchase.Purchase

object PurchaseManager {

    /**
     * Records in the preferences whether the user may watch the items of [purchase].
     */
    fun sethasAccessFor(purchase: Purchase, hasAccess: Boolean) {
        VHXApplication.preferences.setPurchaseAccess(purchase.id, hasAccess)
    }
}

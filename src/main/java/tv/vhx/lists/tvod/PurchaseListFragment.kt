/*
 * The purchases tab lists the items returned by the purchase API and loads them when its view is
 * created.
 */
package tv.vhx.lists.tvod

import tv.vhx.R
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.lists.UserListFragment

class PurchaseListFragment : UserListFragment(R.drawable.ic_empty_purchases, R.string.library_empty_state_purchases_text) {

    override fun loadContent() {
        load(VimeoOTTApiClient.PurchaseApiClient.getPurchases().map { it.items })
    }
}

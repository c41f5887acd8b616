/*
 * Supplies the list tabs to the pager, building one fragment per tab and recording it on its Tab
 * entry so callers can reach it by index. The purchases tab is last and is left out of the count
 * while the user has no purchases. The count is rechecked on every foreground notice and reported
 * through onPageCountChanged.
 */
package tv.vhx.lists

import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.lists.mylist.MyListFragment
import tv.vhx.lists.offline.OfflineListFragment
import tv.vhx.lists.tvod.PurchaseListFragment

class ListsPagerAdapter(manager: FragmentManager, val onPageCountChanged: (Int) -> Unit) : FragmentPagerAdapter(manager) {

    companion object {
        /**
         * The order here sets each Tab's index: MY_LIST 0, OFFLINE 1, PURCHASES 2.
         */
        private val tabs: List<ListsPagerAdapter.Tab> = listOf(ListsPagerAdapter.Tab.MY_LIST, ListsPagerAdapter.Tab.OFFLINE, ListsPagerAdapter.Tab.PURCHASES)
    }

    enum class Tab(@StringRes val title: Int) {
        MY_LIST(R.string.general_section_my_list_text),
        OFFLINE(R.string.library_tabs_offline_title_text),
        PURCHASES(R.string.library_tabs_purchases_title_text);

        val index: Int by lazy {
            ListsPagerAdapter.tabs.indexOf(this)
        }
        /**
         * Enum entries are single shared objects, so this holds the last fragment built for the
         * tab by any adapter instance. It stays null until getItem runs.
         */
        var fragment: BaseFragment? = null
    }

    // Number of trailing tabs hidden; the purchases tab is hidden without purchases.
    private var tabsToHideCount = if (VHXApplication.preferences.hasPurchases()) 0 else 1

    override fun getItem(position: Int): Fragment {
        val fragment: BaseFragment = when (position) {
            Tab.MY_LIST.index -> MyListFragment()
            Tab.OFFLINE.index -> OfflineListFragment()
            else -> PurchaseListFragment()
        }

        tabs[position].fragment = fragment

        return fragment
    }

    /**
     * Three tabs minus 0 or 1 hidden, so 3 or 2 pages.
     */
    override fun getCount() = tabs.size - tabsToHideCount

    override fun getPageTitle(position: Int): String = VHXApplication.getString(tabs[position].title)

    fun notifyEnteredOnForeground(position: Int) {
        // Update the number of tabs when the purchase state has changed.
        VHXApplication.uiHandler.post {
            val tempTabsToHideCount = if (VHXApplication.preferences.hasPurchases()) 0 else 1
            if (tempTabsToHideCount != tabsToHideCount) {
                tabsToHideCount = tempTabsToHideCount
                notifyDataSetChanged()
                onPageCountChanged(count)
            }
        }

        tabs[position].fragment?.onEnteredForeground()
    }

    fun notifyEnteredOnBackground(position: Int) {
        tabs[position].fragment?.onEnteredBackground()
    }

    /**
     * Does nothing until a purchases fragment has been built.
     */
    fun reloadPurchasesTab() {
        val fragment = Tab.PURCHASES.fragment
        when (fragment) {
            is PurchaseListFragment -> fragment.loadContent()
        }
    }
}

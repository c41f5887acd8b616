/*
 * Hosts the my-list, offline and purchases tabs in a ViewPager backed by ListsPagerAdapter, with a
 * TabLayout. When the view is created, it works out the starting tab in the background from the
 * offline video count, network access, purchases and permission. It jumps to that tab and only
 * then wires the tab layout. Foreground, background and tab-selection changes go to the adapter,
 * which notifies the current tab's fragment and may add or drop the purchases tab;
 * onPageCountChanged then moves the pager to a tab that exists. Screen analytics events are sent
 * for each tab shown.
 */
package tv.vhx.lists

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.extension.lazyBind
import tv.vhx.extension.setPadding
import tv.vhx.permission.PermissionManager
import tv.vhx.util.AuthenticationObserver
import tv.vhx.util.Device
import tv.vhx.util.download.ConnectivityHelper

class ListsFragment : BaseFragment(), AuthenticationObserver {

    companion object {
        /**
         * With three tabs, a limit of 3 keeps every page attached while swiping.
         */
        private const val OFFSCREEN_PAGE_LIMIT = 3
    }

    private var offlinePageDisposable: Disposable? = null
    private val viewPager: ViewPager? by lazyBind<ViewPager>(R.id.lists_view_pager)
    /**
     * Run by the adapter after its page count changes, with tab indexes 0, 1 and 2. If the pager
     * is on purchases (2) and the count drops to 2, it moves to offline (1). If the count grows
     * past 2 and PermissionManager.hasPermission() is false, it jumps to purchases.
     */
    private val onPageCountChanged: (Int) -> Unit = { pageCount ->
        viewPager?.let { viewPager ->
            if (viewPager.getCurrentItem() >= pageCount) {
                viewPager.setCurrentItem(ListsPagerAdapter.Tab.OFFLINE.index)
            } else {
                if (pageCount > ListsPagerAdapter.Tab.PURCHASES.index && !PermissionManager.hasPermission()) {
                    viewPager.setCurrentItem(ListsPagerAdapter.Tab.PURCHASES.index)
                }
            }
        }
    }
    /**
     * -1 when the pager view is not bound.
     */
    val selectedTabIndex: Int
        get() = viewPager?.currentItem ?: -1

    /**
     * The adapter is stored on the pager itself. The getter gives null when the pager is missing
     * or holds another adapter type, and the setter does nothing without a pager.
     */
    private var listsPagerAdapter: ListsPagerAdapter?
        get() = viewPager?.adapter as? ListsPagerAdapter
        private set(value) {
            viewPager?.adapter = value
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            // Removing this saved fragment-manager entry before super.onCreate reads the bundle
            // leaves the fragment manager no saved fragment state to restore from it.
            savedInstanceState.remove("android:support:fragments")
        }

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflate(inflater, R.layout.fragment_lists, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewPager?.offscreenPageLimit = OFFSCREEN_PAGE_LIMIT

        listsPagerAdapter = ListsPagerAdapter(childFragmentManager, onPageCountChanged)

        // Offline wins over purchases: with offline videos and no network, the offline tab opens
        // even if purchases exist. On error the tab layout is still set up, and the pager stays
        // where it is.
        offlinePageDisposable = VimeoOTTApiClient.offlineContentApi.countOfflineVideos()
                .map {
                    if (it > 0 && !ConnectivityHelper.hasNetworkAccess) {
                        ListsPagerAdapter.Tab.OFFLINE
                    } else if (VHXApplication.preferences.hasPurchases() && !PermissionManager.hasPermission()) {
                        ListsPagerAdapter.Tab.PURCHASES
                    } else {
                        ListsPagerAdapter.Tab.MY_LIST
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Jumps without animation. The tab listener is not added until setupTabLayout
                    // below, so the screen event for this starting tab is sent here by hand.
                    viewPager?.setCurrentItem(it.index, false)
                    screenForTab(it.index)?.let {
                        AnalyticsClient.sendScreenEvent(it)
                    }
                    setupTabLayout()
                }, {
                    setupTabLayout()
                })
    }

    override fun onResume() {
        super.onResume()
        // Refreshes purchases on every resume, whichever tab is shown.
        listsPagerAdapter?.reloadPurchasesTab()
        VHXApplication.uiHandler.postDelayed({ }, 300)
        updateBottomPadding()
    }

    override fun onEnteredForeground() {
        super.onEnteredForeground()
        // The adapter notifies the current tab's fragment and rechecks whether the purchases tab
        // should be shown.
        viewPager?.let { pager ->
            listsPagerAdapter?.notifyEnteredOnForeground(pager.getCurrentItem())
            screenForTab(pager.getCurrentItem())?.let {
                AnalyticsClient.sendScreenEvent(it)
            }
        }
        // When purchases is current, its fragment was just notified through the adapter above;
        // otherwise its content is reloaded directly.
        if (viewPager?.currentItem != ListsPagerAdapter.Tab.PURCHASES.index) {
            listsPagerAdapter?.reloadPurchasesTab()
        }
        VHXApplication.uiHandler.postDelayed({ }, 300)
        updateBottomPadding()
    }

    override fun onEnteredBackground() {
        super.onEnteredBackground()
        viewPager?.let { pager ->
            listsPagerAdapter?.notifyEnteredOnBackground(pager.getCurrentItem())
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops a late start-tab result from touching the pager and tab layout after the view is
        // gone.
        offlinePageDisposable?.dispose()
    }

    override fun onBackPressed(): Boolean {
        return false
    }

    override fun onAuthenticateStateChanged(isAuthenticated: Boolean) {
        listsPagerAdapter?.notifyDataSetChanged()
    }

    /**
     * Any index outside the three tabs, such as -1, gives null, and callers then send no screen
     * event.
     */
    private fun screenForTab(tabIndex: Int): Screen? {
        return when (tabIndex) {
            ListsPagerAdapter.Tab.MY_LIST.index -> Screen.MY_LIST
            ListsPagerAdapter.Tab.OFFLINE.index -> Screen.OFFLINE_VIDEOS
            ListsPagerAdapter.Tab.PURCHASES.index -> Screen.PURCHASES
            else -> null
        }
    }

    /**
     * Does nothing when the tab layout is absent. Selecting a tab sends the foreground notice to
     * its fragment and the background notice to the tab left, then logs the new screen.
     */
    private fun setupTabLayout() {
        val tabLayout = findViewById<TabLayout>(R.id.action_bar_tab_layout)
        tabLayout?.let {
            tabLayout.setupWithViewPager(viewPager)
            tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    listsPagerAdapter?.notifyEnteredOnForeground(tab.position)
                    screenForTab(tab.position)?.let {
                        AnalyticsClient.sendScreenEvent(it)
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                    listsPagerAdapter?.notifyEnteredOnBackground(tab.position)
                }

                override fun onTabReselected(tab: TabLayout.Tab) {}
            })
        }
    }

    private fun updateBottomPadding() {
        // Falls back to the device action bar height when there is no home activity.
        val tabBarHeight = homeActivity?.tabBarHeight ?: Device.actionBarHeight
        viewPager?.let {
            it.setPadding(bottom = tabBarHeight)
        }
    }
}

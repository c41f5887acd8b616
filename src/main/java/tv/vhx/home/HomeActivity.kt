package tv.vhx.home

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.tabs.TabLayout
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.VimeoOttPlayerActivity
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.VimeoOTTApiClient.PurchaseApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.nameOrEmpty
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.video.Video
import tv.vhx.browse.BrowseFragment
import tv.vhx.collection.CollectionItemsFragment
import tv.vhx.extension.isLockedInside
import tv.vhx.lists.ListsFragment
import tv.vhx.search.SearchFragment
import tv.vhx.util.AuthenticationObserver

/** The phone home: Browse, Search and Library tabs over a bottom tab bar, and a player area above them. */
open class HomeActivity : VimeoOttPlayerActivity() {

    enum class Tab(@StringRes val title: Int, @DrawableRes val icon: Int) {
        BROWSE(R.string.home_tab_browse, R.drawable.ic_tab_browse),
        SEARCH(R.string.home_tab_search, R.drawable.ic_tab_search),
        LIBRARY(R.string.home_tab_library, R.drawable.ic_tab_library);

        fun createFragment(): BaseFragment = when (this) {
            BROWSE -> BrowseFragment()
            SEARCH -> SearchFragment()
            LIBRARY -> ListsFragment()
        }
    }

    companion object {
        private const val KEY_TAB = "home_tab"
    }

    private lateinit var tabBar: TabLayout
    private lateinit var playerArea: View
    private var currentTab = Tab.BROWSE
    private var wasLoggedIn = false

    /** The tab bar lies over the bottom of the tab fragments, which pad their content by this much. */
    val tabBarHeight: Int
        get() = if (tabBar.visibility == View.VISIBLE) tabBar.layoutParams.height else 0

    private val currentFragment: Fragment?
        get() = supportFragmentManager.findFragmentByTag(currentTab.name)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        tabBar = findViewById(R.id.home_tab_bar)
        playerArea = findViewById(R.id.home_player)
        sizePlayerArea()
        wasLoggedIn = VHXApplication.preferences.isLoggedIn()
        VHXApplication.startHome(this) { VHXApplication.restart(this) }
        // Stored purchases give the Library its Purchases tab.
        PurchaseApiClient.getPurchases().subscribe({}, { AnalyticsClient.logException(it) })

        savedInstanceState?.getString(KEY_TAB)?.let { currentTab = Tab.valueOf(it) }
        Tab.values().forEach { tabBar.addTab(tabBar.newTab().setText(it.title).setIcon(it.icon), it == currentTab) }
        tabBar.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = selectTab(Tab.values()[tab.position])
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // A restored activity gets its tab fragments back from the fragment manager.
        if (savedInstanceState == null) selectTab(currentTab)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        sizePlayerArea()
    }

    /** A 16:9 area across the screen, at most half its height. */
    private fun sizePlayerArea() {
        val metrics = resources.displayMetrics
        playerArea.layoutParams.height = minOf(metrics.widthPixels * 9 / 16, metrics.heightPixels / 2)
        playerArea.requestLayout()
    }

    override fun onResume() {
        super.onResume()
        val loggedIn = VHXApplication.preferences.isLoggedIn()
        if (loggedIn != wasLoggedIn) {
            wasLoggedIn = loggedIn
            supportFragmentManager.fragments.filterIsInstance<AuthenticationObserver>()
                .forEach { it.onAuthenticateStateChanged(loggedIn) }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_TAB, currentTab.name)
    }

    /** Shows [tab]'s fragment and hides the previous one, so each gets onHiddenChanged. */
    fun selectTab(tab: Tab) {
        // Lists opened over the previous tab close first.
        supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        val transaction = supportFragmentManager.beginTransaction()
        if (tab != currentTab) currentFragment?.let { transaction.hide(it) }
        currentTab = tab
        currentFragment?.let { transaction.show(it) } ?: transaction.add(R.id.home_fragments, tab.createFragment(), tab.name)
        transaction.commitNow()
        tabBar.getTabAt(tab.ordinal)?.takeIf { !it.isSelected }?.select()
    }

    /** True when [fragment] is the current tab's fragment or one of its children. */
    fun isFragmentVisible(fragment: Fragment): Boolean =
        currentFragment.let { it != null && (fragment === it || fragment.parentFragment === it) }

    /** The fragment [fragment] is shown on, if any: tab fragments stand alone. */
    fun findFragmentBehind(fragment: Fragment): Fragment? = fragment.parentFragment

    override fun onBackPressed() {
        when {
            (currentFragment as? BaseFragment)?.onBackPressed() == true -> Unit
            playerArea.visibility == View.VISIBLE -> {
                currentPlayer?.pause()
                playerArea.visibility = View.GONE
            }
            else -> super.onBackPressed()
        }
    }

    /**
     * Plays an unlocked video, and opens an unlocked collection or purchase in a list of its items over the shown
     * screen, on the back stack; locked content calls [onForbiddenAction]. Inside a purchase ([purchaseId]) the
     * purchase's access counts, and a collection opened from it stays inside it.
     */
    fun onItemSelected(item: Item, purchaseId: Long? = null) {
        when {
            item.isLockedInside(purchaseId) -> onForbiddenAction()
            item is Video -> {
                playerArea.visibility = View.VISIBLE
                findViewById<TextView>(R.id.home_player_title).text = item.nameOrEmpty
                val playerView = findViewById<ViewGroup>(R.id.home_player_view)
                requestVHXPlayerService { it.play(item.id, playerView) }
            }
            item is Collection || item is Purchase -> supportFragmentManager.beginTransaction().apply {
                supportFragmentManager.fragments.filter { it.isVisible }.forEach { hide(it) }
            }.add(R.id.home_fragments, CollectionItemsFragment.create(item, purchaseId)).addToBackStack(null).commit()
        }
    }

    /** Locked content was chosen: this app has no sign-in or purchase screen, so it says so. */
    fun onForbiddenAction() {
        Toast.makeText(this, R.string.general_locked_content_text, Toast.LENGTH_SHORT).show()
    }
}

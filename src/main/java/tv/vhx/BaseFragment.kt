package tv.vhx

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.home.HomeActivity

/**
 * A base fragment that handles/implements:
 * <ul>
 *     <li>Overrding windowsoftinputmode
 *     <li>Handling of toolbar {@link #onToolbarOptionsItemSelected}
 * </ul>
 *
 */
abstract class BaseFragment : Fragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any host that is not a HomeActivity makes this throw during creation, so the class
        // cannot be used outside HomeActivity.
        checkActivityClass()
    }

    override fun onResume() {
        super.onResume()
        if (activity != null && activity!!.window != null) {
            // Every resume writes the mode onto the activity's shared window, so the fragment
            // resumed last decides the soft input behaviour.
            activity!!.window.setSoftInputMode(overrideWindowSoftInputMode())
        }
        var eventToSend = screen
        // Resume can run while the fragment's view is missing or not VISIBLE; the screen event is
        // sent only when the view is actually showing. The default screen is null, so a subclass
        // sends nothing until it overrides it.
        if (view == null || view!!.visibility != View.VISIBLE) {
            eventToSend = null
        }
        if (eventToSend != null) {
            AnalyticsClient.sendScreenEvent(eventToSend)
        }
    }

    /**
     * Inflates the fragment with R.layout.fragment_base and:
     * <ul>
     *     <li>Inflates the fragment R.layout.fragment_base
     *     <li>Inflates the layout resource <param>layoutId</param>
     *     <li>Adds inflated <param>layoutId</param> to the inflated R.layout.fragment_base view
     * </ul>
     *
     * @param inflater The layout inflater
     * @param layoutId The layout resource to inflate
     * @param container The container
     *
     * @return The fragment view
     */
    open fun inflate(inflater: LayoutInflater?, @LayoutRes layoutId: Int, container: ViewGroup?): View? {
        // Both layouts are inflated with attachToRoot false. A null inflater returns null. The
        // content is added only when the base root is a ViewGroup; otherwise the base view is
        // returned without it.
        val fragment = inflater?.inflate(R.layout.fragment_base, container, false)
        val content = inflater?.inflate(layoutId, container, false)
        if (content != null && fragment is ViewGroup) {
            fragment.addView(content)
        }
        return fragment
    }

    /**
     * Finds a view by it's id.
     *
     * @param viewId The id of the view
     * @param <T> The instance of the view that's expected to be found
     * @return The found view. Null if view is not found.
    </T> */
    fun <T : View?> findViewById(@IdRes viewId: Int): T? {
        // The view is null before onCreateView and after onDestroyView, so lookups then return
        // null instead of throwing.
        if (view == null) {
            return null
        }
        return view!!.findViewById<T?>(viewId)
    }

    /**
     * Gets the HomeActivity that contains this fragment.
     * @return the HomeActivity, or null if the parent activity is not a HomeActivity.
     */
    val homeActivity: HomeActivity?
        get() {
            val result = activity
            return if (result is HomeActivity) result else null
        }

    private val isVisibleOnHome: Boolean
        private get() {
            val home: HomeActivity? = homeActivity
            return home?.isFragmentVisible(this) ?: false
        }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Menu items are handled only while HomeActivity reports this fragment as visible.
        // Returning false otherwise lets the click go on to other handlers.
        return isVisibleOnHome && onToolbarOptionsItemSelected(item)
    }

    open fun onToolbarOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    /**
     * Gets the fragment visible behind this one
     *
     * @return A fragment that present right behind the current fragment
     */
    val visibleFragmentBehind: Fragment?
        get() = if (homeActivity != null) {
            // Null whenever the host is not a HomeActivity.
            homeActivity!!.findFragmentBehind(this)
        } else null

    /**
     * Called when a Fragment should be displayed or hidden. Currently the method is passed a
     * boolean value stating whether to hide or show the Fragment. This method is hinted at in the ways
     * it's able to called, particularly through a FragmentTransaction, however all calls should be
     * considered to be internal to the Fragment framework.
     *
     * @param hidden Boolean value for whether to hide or show the Fragment.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Showing the fragment again sends the screen event through onEnteredForeground. Unlike
        // onResume, that path does not check the view's visibility.
        if (hidden) {
            onEnteredBackground()
        } else if (!hidden) {
            onEnteredForeground()
        }
    }

    /**
     * Checks to make sure that the fragment is a children of a HomeActivity since most of the fragments will rely on
     * that fact.
     * @throws UnsupportedOperationException if the parent activity is not a HomeActivity
     */
    private fun checkActivityClass() {
        if (activity !is HomeActivity) {
            throw UnsupportedOperationException("The parent activity of a BaseFragment should be a HomeActivity")
        }
    }

    open fun overrideWindowSoftInputMode(): Int {
        // Subclasses override this to choose another mode. The value is applied in onResume.
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
    }

    open fun onEnteredForeground() {
        val eventToSend = screen
        if (eventToSend != null) {
            AnalyticsClient.sendScreenEvent(eventToSend)
        }
    }

    protected open val screen: Screen?
        get() = null

    open fun onEnteredBackground() {}
    abstract fun onBackPressed(): Boolean
    open
    fun onTabBarHeightChanged() {
    }
}

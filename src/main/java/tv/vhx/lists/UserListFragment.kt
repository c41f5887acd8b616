/*
 * Base class for the library tabs. Each subclass implements loadContent by calling load with a
 * Single of items. The result is wrapped into Listable rows and set on the shared adapter on the
 * main thread. loadContent runs once the recycler view has its layout manager and adapter, and
 * onDestroyView clears the subscriptions so that results stop arriving once the view is gone. The
 * fragment is the empty row's action listener: explore switches to the browse tab, and sign-up
 * goes to the activity's forbidden-action handling.
 */
package tv.vhx.lists

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.api.models.item.Item
import tv.vhx.home.HomeActivity
import tv.vhx.util.SafeLinearLayoutManager

/** A library tab: one list of items, or the empty state when it has none. */
abstract class UserListFragment(@DrawableRes emptyIconRes: Int, @StringRes emptyTitleRes: Int) :
    BaseFragment(), EmptyListViewHolder.ActionListener {

    /**
     * The lambda reads purchaseId when a row is tapped, so a subclass override of purchaseId takes
     * effect.
     */
    protected val adapter = UserListAdapter(emptyIconRes, emptyTitleRes, this) { homeActivity?.onItemSelected(it, purchaseId) }
    protected val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflate(inflater, R.layout.fragment_recycler, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        findViewById<RecyclerView>(R.id.recycler_view)?.let {
            it.layoutManager = SafeLinearLayoutManager(it.context)
            it.adapter = adapter
        }
        loadContent()
    }

    abstract fun loadContent()

    /** The purchase whose items are listed, if any: its access unlocks them. */
    protected open val purchaseId: Long? get() = null

    protected fun show(items: List<Item>) {
        adapter.listables = items.map { Listable.Item(it) }
    }

    /** A list that fails to load shows the empty state. */
    protected fun load(items: Single<out List<Item>>) {
        // The fetch runs on the io scheduler and the result is delivered on the main thread, where
        // the adapter is updated. An error shows an empty list, which is the empty state.
        disposables.add(items.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ show(it) }, { show(emptyList()) }))
    }

    override fun onDestroyView() {
        // clear rather than dispose, so the container still accepts new loads if the view is
        // created again.
        disposables.clear()
        super.onDestroyView()
    }

    override fun onBackPressed() = false

    override fun onExploreBtnClicked() {
        homeActivity?.selectTab(HomeActivity.Tab.BROWSE)
    }

    override fun onSignUpBtnClicked() {
        homeActivity?.onForbiddenAction()
    }
}

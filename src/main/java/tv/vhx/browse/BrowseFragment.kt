/*
 * Shows the browse rows in a vertical list. It loads the first page when the adapter is empty, and
 * each further page when the scroll listener asks for one. The page number comes from the adapter,
 * which works out the next one as each page arrives, and only one page request runs at a time. The
 * rows' periodic refreshes start in onStart when the fragment is not hidden and on entering the
 * foreground. They stop in onStop and on entering the background.
 */
package tv.vhx.browse

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import tv.vhx.BaseFragment
import tv.vhx.LoadPageOnScroll
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.item.Item
import tv.vhx.extension.setPadding
import tv.vhx.util.SafeLinearLayoutManager
import tv.vhx.util.download.manager.getProductApiClient

/** The Browse tab: the product's collections, a row each, paged as the list scrolls. */
class BrowseFragment : BaseFragment(), BrowseAdapter.OnActionListener {

    /**
     * Lazy, so the product client is read only once the fragment is in use. As a field, the
     * adapter outlives view re-creation, so loaded rows are kept.
     */
    private val adapter by lazy { BrowseAdapter(getProductApiClient().product, this) }
    private var pageLoad: Disposable? = null

    override val screen: Screen?
        get() = Screen.BROWSE

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflate(inflater, R.layout.fragment_recycler, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        findViewById<RecyclerView>(R.id.recycler_view)?.let {
            it.layoutManager = SafeLinearLayoutManager(it.context)
            it.adapter = adapter
            it.setPadding(bottom = homeActivity?.tabBarHeight ?: 0)
            it.addOnScrollListener(object : LoadPageOnScroll(adapter) {
                override fun fetchNextPage() = loadNextPage()
            })
        }
        // A re-created view reuses the kept rows instead of loading page 1 again.
        if (adapter.elements.isEmpty()) loadNextPage()
    }

    private fun loadNextPage() {
        val page = adapter.nextPage ?: return
        // While a request is still running a second one is refused, so fast scrolling cannot fetch
        // the same page twice.
        if (pageLoad?.isDisposed == false) return
        // The page number is captured so addPage gets the number that was asked for and can
        // compute the one after it.
        pageLoad = getProductApiClient().items(page)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ adapter.addPage(page, it) }, { onError() })
    }

    override fun onStart() {
        super.onStart()
        // A hidden tab does not refresh its rows on start.
        if (!isHidden) adapter.startUpdateTasks()
    }

    override fun onStop() {
        adapter.stopUpdateTasks()
        super.onStop()
    }

    override fun onEnteredForeground() {
        super.onEnteredForeground()
        adapter.startUpdateTasks()
    }

    override fun onEnteredBackground() {
        adapter.stopUpdateTasks()
    }

    override fun onDestroy() {
        // Disposing drops a page that would arrive after the fragment is gone.
        pageLoad?.dispose()
        super.onDestroy()
    }

    override fun onForbiddenAction() {
        homeActivity?.onForbiddenAction()
    }

    override fun onError() {
        context?.let { Toast.makeText(it, R.string.browse_load_error_text, Toast.LENGTH_SHORT).show() }
    }

    override fun onItemSelected(item: Item) {
        homeActivity?.onItemSelected(item)
    }

    override fun onBackPressed() = false
}

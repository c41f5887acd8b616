package tv.vhx.collection

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import tv.vhx.R
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.extension.setPadding
import tv.vhx.lists.UserListFragment
import tv.vhx.util.download.manager.getProductApiClient

/** The items of a selected collection or purchase, a page at a time as the list scrolls. */
class CollectionItemsFragment : UserListFragment(R.drawable.ic_empty_my_list, R.string.search_no_results_text) {

    companion object {
        private const val KEY_ID = "item_id"
        private const val KEY_PURCHASE = "is_purchase"
        private const val KEY_PURCHASE_ID = "purchase_id"

        /** [purchaseId] is the purchase the item was opened inside, a purchase's own id when none. */
        fun create(item: Item, purchaseId: Long? = null) = CollectionItemsFragment().apply {
            arguments = bundleOf(KEY_ID to item.id, KEY_PURCHASE to (item is Purchase),
                KEY_PURCHASE_ID to (purchaseId ?: (item as? Purchase)?.id ?: 0L))
        }
    }

    override val purchaseId get() = requireArguments().getLong(KEY_PURCHASE_ID).takeIf { it > 0 }

    private val items = mutableListOf<Item>()
    private var nextPage: Int? = 1
    private var loading = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        findViewById<RecyclerView>(R.id.recycler_view)?.let {
            it.setPadding(bottom = homeActivity?.tabBarHeight ?: 0)
            it.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    if (!recyclerView.canScrollVertically(1)) loadContent()
                }
            })
        }
    }

    /**
     * A collection's first page comes stored, then from the server (an empty page when that fails): each page 1
     * with items replaces the list; later pages add to it. The empty state waits for the server's answer.
     */
    override fun loadContent() {
        val page = nextPage?.takeIf { !loading } ?: return
        val id = requireArguments().getLong(KEY_ID)
        val pages = if (requireArguments().getBoolean(KEY_PURCHASE)) VimeoOTTApiClient.PurchaseApiClient.items(id, page).toFlowable()
            else getProductApiClient().collection(id).items(page)
        loading = true
        disposables.add(pages.observeOn(AndroidSchedulers.mainThread()).doFinally { loading = false }.subscribe({
            if (page == 1 && it.items.isNotEmpty()) items.clear()
            items.addAll(it.items)
            nextPage = if (it.next != null) page + 1 else null
            if (items.isNotEmpty()) show(items)
        }, { show(items) }, { show(items) }))
    }
}

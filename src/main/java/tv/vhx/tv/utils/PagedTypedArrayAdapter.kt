/*
 * Keeps every loaded card in items, adding one page at a time. The loading and lastPageLoaded
 * flags stop overlapping or needless requests, and each result advances nextPage and updates
 * networkState. Null entries are placeholders, which the first page replaces all at once.
 */
package tv.vhx.tv.utils

import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.Presenter
import androidx.lifecycle.MutableLiveData
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.VHXApplication
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.item.Item
import tv.vhx.extension.addToContainer
import tv.vhx.util.NetworkState

/**
 * A card list loaded page by page through [fetchPage]. The first page is fetched on the main loop's next turn. With
 * [showPlaceholders], [placeholderCount] empty cards stand in until the first page arrives.
 */
abstract class PagedTypedArrayAdapter(
    private val pageSize: Int,
    val purchaseId: Long?,
    showPlaceholders: Boolean,
    placeholderCount: Int,
    presenter: Presenter
) : ObjectAdapter(presenter) {

    val items = ArrayList<Any?>()
    val networkState = MutableLiveData<NetworkState>()
    /** The server's total of items over all pages. */
    var totalItems = 0
        private set

    private var nextPage = 1
    private var loading = false
    private var lastPageLoaded = false
    /**
     * False when placeholderCount is 0, so no null cards are added and the first page is appended
     * as usual.
     */
    private var hasPlaceholders = showPlaceholders && placeholderCount > 0
    private val disposables = CompositeDisposable()

    init {
        if (hasPlaceholders) repeat(placeholderCount) { items.add(null) }
        // Deferred by one turn so a subclass's fields, such as a page fetcher, are set before
        // fetchPage runs; it is skipped if a page has already arrived.
        VHXApplication.uiHandler.post { if (nextPage == 1) fetchNextPage() }
    }

    abstract fun fetchPage(page: Int, perPage: Int): Single<ItemListPage<Item>>

    /** Does nothing while a page loads or once the last page is in. */
    fun fetchNextPage() {
        if (loading || lastPageLoaded) return
        loading = true
        networkState.postValue(NetworkState.LOADING)
        fetchPage(nextPage, pageSize)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onSuccess = { page -> onPageLoaded(page) },
                onError = {
                    loading = false
                    networkState.value = NetworkState.error(it.message, it)
                }
            )
            .addToContainer(disposables)
    }

    private fun onPageLoaded(page: ItemListPage<Item>) {
        if (hasPlaceholders) {
            hasPlaceholders = false
            items.clear()
            // The first page replaces the placeholders in one full change, since the two counts
            // may differ.
            items.addAll(page.items)
            notifyChanged()
        } else {
            items.addAll(page.items)
            // With 20 items already held, a page of 10 inserts positions 20 to 29.
            notifyItemRangeInserted(items.size - page.items.size, page.items.size)
        }
        totalItems = page.total
        // Paging then ends on an empty page or when items reach the total: pages of 20, 20 and 5
        // against a total of 45 stop after page 3.
        nextPage++
        lastPageLoaded = page.items.isEmpty() || items.size >= page.total
        loading = false
        networkState.value = NetworkState.LOADED
    }

    /**
     * Cancels any fetch in flight; a disposed container also disposes anything added later, so the
     * adapter cannot load again.
     */
    fun dispose() = disposables.dispose()

    override fun size() = items.size

    override fun get(position: Int) = items[position]
}

/*
 * Loads search results page by page for one fixed query, as either videos or collections.
 * loadInitial fetches page 1 and loadAfter fetches the key it is given. Each blocks on the API
 * Single and adds to totalLoaded, so paging stops once the server total is reached or a page comes
 * back empty. Every request posts loading, loaded or error to the shared networkState. Factory
 * holds the current query and the last source it made; changing the query invalidates that source,
 * so paging asks the factory for a new one.
 */
package tv.vhx.search

import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource
import androidx.paging.PageKeyedDataSource
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.item.Item
import tv.vhx.branded.BrandedManager
import tv.vhx.extension.debugLog
import tv.vhx.lists.Listable
import tv.vhx.util.NetworkState

class SearchDataSource private constructor(
    private val isVideo: Boolean = true,
    private val query: String = "",
    private val networkState: MutableLiveData<NetworkState>
) : PageKeyedDataSource<Int, Listable>() {


    // region Members

    private var disposable: Disposable? = null
    /**
     * Running count of items fetched by this source across all pages, compared with the server
     * total to choose the next key.
     */
    private var totalLoaded = 0

    private val apiClient = VimeoOTTApiClient.product(BrandedManager.getBrandedProduct())

    // endregion

    // region Setup

    override fun invalidate() {
        // Releases any held subscription before the source is marked invalid.
        dispose()
        super.invalidate()
    }

    // endregion

    // region Actions

    override fun loadInitial(params: LoadInitialParams<Int>, callback: LoadInitialCallback<Int, Listable>) {
        try {
            // blockingGet waits on the calling thread. With a blank query loadItems returns null,
            // and a failed request is only logged; in either case the callback is not called.
            loadItems(1)?.blockingGet()?.let { page ->
                totalLoaded = page.items.size

                // Example: page 1 returning 20 of a total of 45 gives next key 2; returning all 45
                // gives null and ends paging.
                val nextKey: Int? = if (page.items.isEmpty() || totalLoaded >= page.total) {
                    null
                } else {
                    2
                }

                // The previous key is null because results only page forward.
                callback.onResult(page.items.map { Listable.Item(it) }, null, nextKey)
            }
        } catch (e: Exception) {
            debugLog("Error on loadInitial", e)
        }
    }

    override fun loadBefore(params: LoadParams<Int>, callback: LoadCallback<Int, Listable>) {
    }

    override fun loadAfter(params: LoadParams<Int>, callback: LoadCallback<Int, Listable>) {
        val page = params.key

        try {
            loadItems(page)?.blockingGet()?.let { nextPage ->
                totalLoaded += nextPage.items.size

                // Example: after pages of 20 and 20, totalLoaded is 40, below 45, so the key is
                // page + 1; a third page of 5 reaches 45 and gives null.
                val nextKey: Int? = if (nextPage.items.isEmpty() || totalLoaded >= nextPage.total) {
                    null
                } else {
                    page + 1
                }

                callback.onResult(nextPage.items.map { Listable.Item(it) }, nextKey)
            }
        } catch (e: Exception) {
            debugLog("Error on loadAfter(page:$page)", e)
        }
    }

    // endregion

    // region Network

    private fun loadItems(page: Int): Single<ItemListPage<Item>>? {
        // A blank query makes no request at all.
        return if (query.isBlank()) {
            null
        } else {
            (if (isVideo) apiClient.searchForVideos(query = query, page = page) else apiClient.searchCollections(query = query, page = page))
                .doOnSubscribe {
                    // postValue is used because loads may run off the main thread.
                    networkState.postValue(NetworkState.LOADING)
                }.doOnSuccess {
                    networkState.postValue(NetworkState.LOADED)
                }.doOnError {
                    networkState.postValue(NetworkState.error(it.message, it))
                }
        }
    }

    private fun dispose() {
        disposable?.dispose()
    }

    // endregion

    // region Data Source Factory

    class Factory(private val isVideo: Boolean, private val networkState: MutableLiveData<NetworkState>) : DataSource.Factory<Int, Listable>() {

        /**
         * Volatile so that a source stored by create is visible to invalidateSources and dispose
         * when they are called from another thread.
         */
        @Volatile
        private var lastSource: SearchDataSource? = null
        private var query = ""

        fun updateQuery(query: String) {
            // The query is stored before invalidating, so the replacement source made by create
            // picks up the new query.
            this.query = query
            invalidateSources()
        }

        fun dispose() {
            lastSource?.dispose()
        }

        fun invalidateSources() {
            lastSource?.invalidate()
        }

        override fun create(): DataSource<Int, Listable> {
            // Each source keeps the query it was created with. updateQuery invalidates the last
            // source so paging creates a new one with the current query.
            return SearchDataSource(isVideo, query, networkState).also { lastSource = it }
        }
    }

    // endregion
}

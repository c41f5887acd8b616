/*
 * Loads one collection, video or purchase by id, publishes it together with a details adapter
 * built for its runtime type, and reports progress through networkState. The init block loads
 * without fetching the adapter's first page, while later refresh calls fetch it by default. Each
 * successful load replaces the adapter and disposes the previous one, and every subscription goes
 * into one CompositeDisposable that onCleared disposes. toggleMyList works on the last loaded item
 * and, on completion, shows the my-list action again on the current adapter's overview row. The
 * constructor is private, so instances come from Factory.
 */
package tv.vhx.tv.details

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass
import retrofit2.HttpException
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.video.Video
import tv.vhx.branded.BrandedManager
import tv.vhx.extension.addToContainer
import tv.vhx.tv.details.adapter.TvCollectionDetailAdapter
import tv.vhx.tv.details.adapter.TvItemDetailsAdapter
import tv.vhx.tv.details.adapter.TvVideoDetailAdapter
import tv.vhx.tv.details.presenter.ItemDetailsPresenterSelector
import tv.vhx.util.NetworkState
import tv.vhx.util.download.manager.getProductApiClient

class TvItemDetailsViewModel private constructor(
    private val itemClass: KClass<*>,
    private val itemId: Long,
    private val parentCollectionId: Long?,
    private val purchaseId: Long?,
    private val presenterSelector: ItemDetailsPresenterSelector
) : ViewModel() {

    companion object {
        /**
         * Applied as a timeout to the item request, so a source that has not answered within 8
         * seconds fails through onError.
         */
        private const val ERROR_DELAY_MILLISECONDS = 8000L
    }

    val item = MutableLiveData<Item>()
    val adapter = MutableLiveData<TvItemDetailsAdapter>()
    val networkState = MutableLiveData<NetworkState>()

    private val disposables = CompositeDisposable()

    init {
        // The item and adapter are published here without requesting a page, so createItemAdapter
        // posts no LOADING from this call.
        refresh(immediatelyFetchPage = false)
    }

    override fun onCleared() {
        super.onCleared()
        disposables.dispose()
        // Only the adapter held now is disposed here, because refresh disposes each one it
        // replaces.
        adapter.value?.dispose()
    }

    /**
     * Purchases reuse the collection adapter with isPurchasedCollection set, and a video counts as
     * private whenever purchaseId is non-null. Any other Item subtype throws. LOADING is posted
     * here and LOADED right after in refresh, so observers may see only LOADED, since postValue
     * dispatches just the latest pending value.
     */
    private fun createItemAdapter(item: Item, fetchPage: Boolean = true): TvItemDetailsAdapter {
        val itemAdapter = when(item) {
            is Collection -> TvCollectionDetailAdapter(item, presenterSelector, isPurchasedCollection = false)
            is Purchase -> TvCollectionDetailAdapter(item, presenterSelector, isPurchasedCollection = true)
            is Video -> TvVideoDetailAdapter(item, presenterSelector, isPrivateVideo = purchaseId != null)
            else -> throw Exception("No adapter found for ${item.javaClass.name} class")
        }

        // Initiate first page load
        if (fetchPage) {
            itemAdapter.fetchNextPage()
            networkState.postValue(NetworkState.LOADING)
        }

        return itemAdapter
    }

    fun refresh(immediatelyFetchPage: Boolean = true) {
        // itemClass is matched by KClass equality, so a subclass token falls to the throwing
        // branch. The private video is read with LOCAL priority, and singleOrError fails the
        // request if that stream ends empty or emits more than once.
        val itemObservable = when (itemClass) {
            Collection::class -> {
                getProductApiClient().collection(itemId)
                    .get(forceUpdate = true)
            }
            Video::class -> {
                when(purchaseId) {
                    // Is public video
                    null -> VimeoOTTApiClient.product(BrandedManager.getBrandedProduct()).video(itemId).get(true)
                    // Is private video
                    else -> VimeoOTTApiClient.product(BrandedManager.getBrandedProduct()).video(itemId).get(VimeoOTTApiClient.VideoApiClient.FetchPriorityStrategy.LOCAL)
                        .singleOrError()
                }
            }
            Purchase::class -> {
                VimeoOTTApiClient.PurchaseApiClient.getPurchase(itemId)
            }
            else -> throw Exception("${itemClass.java.name} class not supported by this ViewModel")
        }

        // There is no subscribeOn or observeOn, so the callbacks run on whatever thread the source
        // emits on; postValue keeps the LiveData updates valid from any thread.
        itemObservable
            .timeout(ERROR_DELAY_MILLISECONDS, TimeUnit.MILLISECONDS)
            .doOnSubscribe {
                networkState.postValue(NetworkState.LOADING)
            }
            .subscribeBy(
                onSuccess = {
                    item.postValue(it)
                    // The adapter being replaced is disposed, as onCleared only reaches the last.
                    adapter.value?.dispose()
                    adapter.postValue(createItemAdapter(it, immediatelyFetchPage))

                    networkState.postValue(NetworkState.LOADED)
                },
                onError = {
                    // An item refused with HTTP 403 is not available in the user's country.
                    val error = if ((it as? HttpException)?.code() == 403) GeoBlockedContentException() else it
                    networkState.postValue(NetworkState.error(it.message, error))
                },
            )
            .addToContainer(disposables)
    }

    /**
     * Returns null and does nothing until an item has loaded. Whether to add or remove is decided
     * from the list state at call time, and purchases are reported as COLLECTION_DETAIL.
     */
    fun toggleMyList() = item.value?.let { item ->
            val screen = when (itemClass) {
                Video::class -> Screen.VIDEO_DETAIL
                else -> Screen.COLLECTION_DETAIL
            }

            (when (getProductApiClient().myListManager.isOnMyList(item)) {
                true -> getProductApiClient().myListManager.removeFromWatchlist(item, parentCollectionId, screen)
                false -> getProductApiClient().myListManager.addToWatchlist(item, parentCollectionId, screen)
            })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        this@TvItemDetailsViewModel.item.value?.let {
                            // The state is read again after the failure: if the item is still on
                            // the list, the failed call is shown as a removal, otherwise as an
                            // add.
                            when (getProductApiClient().myListManager.isOnMyList(it.id)) {
                                true -> VHXApplication.showToast(R.string.general_actions_my_list_remove_error)
                                false -> VHXApplication.showToast(R.string.general_actions_my_list_add_error)
                            }
                        }
                    },
                    onComplete = {
                        adapter.value?.detailsOverviewRow?.setActionVisibility(
                            ItemDetailsOverviewRow.ActionType.MY_LIST(item),
                            true
                        )
                    }
                )
                .addToContainer(disposables)
        }

    /**
     * create ignores modelClass and always builds TvItemDetailsViewModel, so the unchecked cast
     * holds only when that class is the one requested.
     */
    class Factory(
        private val itemClass: KClass<*>,
        private val itemId: Long,
        private val parentCollectionId: Long?,
        private val purchaseId: Long?,
        private val presenterSelector: ItemDetailsPresenterSelector
    ): ViewModelProvider.Factory {

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return TvItemDetailsViewModel(itemClass, itemId, parentCollectionId, purchaseId, presenterSelector) as T
        }
    }

    /**
     * Posted as the NetworkState error for HTTP 403, while the message still comes from the
     * original exception.
     */
    class GeoBlockedContentException(): Exception()
}

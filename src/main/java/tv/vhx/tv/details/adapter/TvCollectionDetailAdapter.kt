package tv.vhx.tv.details.adapter

import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.nameOrEmpty
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.purchase.PurchaseAccessResponse
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.playstate.getPercentageViewed
import tv.vhx.extension.addToContainer
import tv.vhx.extension.isLockedInside
import tv.vhx.tv.details.ItemDetailsOverviewRow.ActionType
import tv.vhx.tv.details.presenter.ItemDetailsPresenterSelector
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.utils.ItemArrayAdapter
import tv.vhx.tvod.PurchaseManager
import tv.vhx.util.download.manager.getProductApiClient

/**
 * The details of a collection or a purchase: the overview row, then one row of its items loaded page by page, and
 * one row more per child collection (the seasons of a series) with its videos. A purchase's actions wait for the
 * check of the user's access to it.
 */
class TvCollectionDetailAdapter(
    item: Item,
    private val detailsPresenterSelector: ItemDetailsPresenterSelector,
    isPurchasedCollection: Boolean
) : TvItemDetailsAdapter(item, detailsPresenterSelector, insidePurchase = isPurchasedCollection) {

    private val itemsRow = rowOf(item)

    private val disposables = CompositeDisposable()

    var purchaseAccessResponse: PurchaseAccessResponse? = null
        private set

    private val rowAdapters: List<ItemArrayAdapter>
        get() = items.mapNotNull { (it as? ListRow)?.adapter as? ItemArrayAdapter }

    private val videos: List<Video>
        get() = rowAdapters.flatMap { it.items }.filterIsInstance<Video>()

    val firstVideoOrNull: Video?
        get() = videos.firstOrNull()

    /** The video watched most recently and not to its end, else the first one. */
    val startWatchingTargetVideoId: Long?
        get() = videos.filter { it.playState.getPercentageViewed() in 1..99 }.maxByOrNull { it.playState.timestamp }?.id
            ?: firstVideoOrNull?.id

    init {
        add(ListRow(item.id, HeaderItem(item.id, item.nameOrEmpty), itemsRow))
        itemsRow.registerObserver(object : DataObserver() {
            override fun onChanged() = itemsRow.items.filterIsInstance<Collection>().filter { child -> items.none { it.id == child.id } }
                .forEach { child -> add(ListRow(child.id, HeaderItem(child.id, child.nameOrEmpty), rowOf(child))) }
        })
        if (item is Purchase) {
            verifyAccess(item).subscribeBy(
                onError = {
                    detailsOverviewRow?.showAction(ActionType.UNABLE_TO_LOAD)
                    detailsOverviewRow?.notifyActionsChanged()
                },
                onComplete = { setupOptions() }
            ).addToContainer(disposables)
        } else {
            setupOptions()
        }
    }

    private fun rowOf(item: Item) = ItemArrayAdapter(
        item,
        VimeoOTTApiClient.settings.collectionsPageSize,
        PLACEHOLDER_COUNT,
        CardPresenter(purchaseId = detailsPresenterSelector.purchaseId)
    ) { page -> fetchItems(item, page) }

    private fun fetchItems(item: Item, page: Int): Single<ItemListPage<Item>> =
        if (item is Purchase) {
            VimeoOTTApiClient.PurchaseApiClient.items(item.id, page)
        } else {
            getProductApiClient().collection(item.id).items(page, forceUpdate = true).firstOrError()
        }

    /**
     * Asks the API whether the user may watch [purchase]'s items, keeps the answer and records it. A granted access
     * asks the items row for its next page, so a page that failed is fetched again.
     */
    fun verifyAccess(purchase: Purchase): Completable =
        VimeoOTTApiClient.PurchaseApiClient.access(purchase.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess { response ->
                purchaseAccessResponse = response
                PurchaseManager.sethasAccessFor(purchase, response.hasAccess == true)
                if (response.hasAccess == true) itemsRow.fetchNextPage()
            }
            .ignoreElement()

    /**
     * Shows the actions the item allows: for a purchase, play or buy/rent from the last access answer; otherwise
     * play, or subscribe while the collection is locked.
     */
    fun setupOptions() {
        val row = detailsOverviewRow ?: return
        val item = row.detailItem
        if (item is Purchase) {
            val activity = detailsPresenterSelector.fragment.tvHomeActivity
            val response = purchaseAccessResponse
            if (activity != null && response != null) row.setupPurchaseButton(activity, response)
        } else if (item.isLockedInside(detailsPresenterSelector.purchaseId)) {
            row.showAction(ActionType.BUY_OR_RENT(VHXApplication.getString(R.string.subscription_subscribe_button)))
        } else {
            row.showAction(ActionType.START_WATCHING)
        }
        row.notifyActionsChanged()
    }

    fun getPurchaseButtonText(): String? = detailsOverviewRow?.purchaseButtonText

    override fun fetchNextPage() = itemsRow.fetchNextPage()

    override fun onItemSelected(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?
    ) {
        val rowAdapter = (row as? ListRow)?.adapter as? ItemArrayAdapter ?: return
        if (rowAdapter.items.indexOf(item) >= rowAdapter.size() - LOAD_MORE_THRESHOLD) {
            rowAdapter.fetchNextPage()
        }
    }

    override fun dispose() {
        disposables.dispose()
        rowAdapters.forEach { it.dispose() }
    }

    companion object {
        private const val PLACEHOLDER_COUNT = 4
        private const val LOAD_MORE_THRESHOLD = 5
    }
}

/*
 * Routes the app's requests for catalog, collection, video, purchase and offline-download data to
 * a remote API client and a local storage layer. For each method it chooses whether storage is
 * read first, the network is read first, or both are emitted. Callers get a ProductApiClient from
 * product(), and from it CollectionApiClient and VideoApiClient instances that share its remote
 * client and its per-product storage. Many remote results are saved to storage before they reach
 * the caller, and several reads fall back to the other source on error. Settings supplies the page
 * sizes.
 */
package tv.vhx.api.client

import androidx.lifecycle.LiveData
import androidx.paging.DataSource
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import java.util.Date
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.client.local.VimeoOTTLocalStorage
import tv.vhx.api.client.remote.VimeoOTTRemoteApiClient
import tv.vhx.api.models.Customer
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.Product
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.purchase.PurchaseAccessResponse
import tv.vhx.api.models.purchase.PurchaseItem
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.VideoFile
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.api.models.video.subtitle.OfflineSubtitle
import tv.vhx.api.models.video.subtitle.Subtitle
import tv.vhx.extension.infoLog
import tv.vhx.lists.mylist.MyListManager
import tv.vhx.tvod.PurchaseManager
import tv.vhx.util.Branded
import tv.vhx.watching.ResumeManager

object VimeoOTTApiClient {

    private val localStorage = VimeoOTTLocalStorage
    val offlineContentApi = OfflineContentApi

    val publicApi = VimeoOTTRemoteApiClient.PublicApi
    private val productApiCache = ApiClientCache<ProductApiClient>()

    /**
     * Assigning settings pushes collectionsPageSize into local storage right away. browsePageSize
     * is read only when ProductApiClient.items builds its request, so a new value takes effect on
     * the next call. To change a value, assign a new Settings instance, because its properties are
     * val.
     */
    var settings = Settings()
        set(value) {
            field = value
            localStorage.pageSize = value.collectionsPageSize
        }

    /**
     * Clients are looked up in productApiCache by product id. The lambda supplies a new
     * ProductApiClient built from the given product for that lookup.
     */
    fun product(product: Product): ProductApiClient {
        return productApiCache.get(product.id) {
            return@get ProductApiClient(product)
        }
    }

    /**
     * The work runs on the io scheduler and this method returns at once, so the caller gets no
     * signal when clearing finishes or fails. The flag is passed to the storage clear unchanged.
     */
    fun clearLocalStorage(deleteOfflineContent: Boolean) {
        Schedulers.io().scheduleDirect {
            localStorage.clear(deleteOfflineContent)
        }
    }

    /**
     * Uses the same fire-and-forget pattern as clearLocalStorage, calling
     * OfflineContentApi.deleteAll on an io thread.
     */
    fun clearOfflineContent() {
        Schedulers.io().scheduleDirect {
            offlineContentApi.deleteAll()
        }
    }

    /**
     * Binds one product to its remote client and its per-product storage. Collection and video
     * clients created from it reuse both through this instance.
     */
    class ProductApiClient internal constructor(product: Product) {

        val product: Product
        val productRemoteAPIClient: VimeoOTTRemoteApiClient.ProductRemoteAPIClient
        val productStorage: VimeoOTTLocalStorage.ProductStorage
        /**
         * Both managers receive this client and are created on first access, which
         * setupDynamicCollections triggers on the first browse page request.
         */
        val resumeManager: ResumeManager by lazy { ResumeManager(this)  }
        val myListManager: MyListManager by lazy { MyListManager(this) }

        init {
            this.product = product
            this.productRemoteAPIClient = remoteClient.withProduct(product)
            this.productStorage = localStorage.withProduct(product)
        }

        /**
         * Fetches a browse page using the page size read from settings at call time, inserts the
         * two dynamic collections, stores the result and emits what storage returns. There is no
         * local fallback, so a network, manager or storage error fails the Single.
         */
        fun items(page: Int): Single<ItemListPage<Collection>> {
            val remoteCall =
                productRemoteAPIClient
                    .items(page, settings.browsePageSize)
                    .flatMap { setupDynamicCollections(it) }
                    .flatMap { productStorage.storeBrowseItems(it) }
                    .subscribeOn(Schedulers.io())

            return remoteCall
        }

        fun subtitle(subtitleId: Long): Single<Subtitle> {
            return localStorage.subtitleStorage.get(subtitleId)
        }

        /**
         * Zips the resume collection with the My List collection, so both must succeed for the
         * page to be emitted. It then prepends them to the page's own item list, changing the
         * passed page in place.
         */
        private fun setupDynamicCollections(collectionListPage: ItemListPage<Collection>): Single<ItemListPage<Collection>> {
            return resumeManager.collection
                .zipWith(myListManager.getCollection(), BiFunction { resume: Collection, myList: Collection -> Pair(resume, myList) })
                .map { resumeAndMyList ->
                    collectionListPage.items.apply {
                        add(0, resumeAndMyList.first)
                        // Each insert goes to index 0, so after both lines My List comes first and
                        // the resume collection second. For example, page items [A, B] become
                        // [myList, resume, A, B].
                        add(0, resumeAndMyList.second)
                    }
                    return@map collectionListPage
                }
        }

        /**
         * Builds a new CollectionApiClient on every call, so its cached remote client is not
         * shared between calls.
         */
        fun collection(collection: Collection): CollectionApiClient {
            return CollectionApiClient(collection.id, this)
        }

        fun collection(collectionId: Long): CollectionApiClient {
            return CollectionApiClient(collectionId, this)
        }

        fun video(video: Video): VideoApiClient {
            return VideoApiClient(video, this)
        }

        fun video(videoId: Long): VideoApiClient {
            return VideoApiClient(videoId, this)
        }

        fun searchForVideos(query: String, page: Int = 1): Single<ItemListPage<Item>> {
            return productRemoteAPIClient.searchForVideos(query, page)
        }

        fun searchForVideos(cast: String?, crew: String?, genre: String?, tag: String?, page: Int = 1): Single<ItemListPage<Item>> {
            return productRemoteAPIClient.searchForVideos(cast, crew, genre, tag, page)
        }

        fun searchCollections(query: String, page: Int = 1): Single<ItemListPage<Item>> {
            return productRemoteAPIClient.searchForCollections(query, page)
        }
    }

    /**
     * Takes the site and user ids as given and fetches the customer straight from the REST
     * services, with no storage and no scheduler set here.
     */
    class CustomerApiClient internal constructor(val siteId: String, val userId: String) {
        fun get(): Single<Customer> {
            return RestClient.apiServices().fetchCustomer(siteId, userId)
        }
    }

    /**
     * Reads one collection and its item pages. It uses the product's storage for that collection
     * id and a remote client that is created once the collection itself is known.
     */
    class CollectionApiClient internal constructor(collectionId: Long, productApiClient: ProductApiClient) {

        /**
         * Filled by getAsyncRemoteClient after the first successful lookup, so later items and
         * resume calls skip the collection fetch.
         */
        private var cachedCollectionRemoteApiClient: VimeoOTTRemoteApiClient.CollectionRemoteApiClient? = null
        private val collectionStorage: VimeoOTTLocalStorage.CollectionStorage
        val productApiClient: ProductApiClient

        init {
            this.productApiClient = productApiClient
            this.collectionStorage = productApiClient.productStorage.collection(collectionId)
        }

        /**
         * With forceUpdate false, the stored collection is emitted when present, and the remote
         * fetch runs only if the stored read fails. With forceUpdate true, only the remote fetch
         * runs. Either way, a remote result is saved first and the saved value is emitted.
         */
        fun get(forceUpdate: Boolean = false): Single<Collection> {
            var remoteGet = productApiClient
                .productRemoteAPIClient
                .collection(collectionStorage.collectionId)
                .flatMap { this.save(it) }

            if (!forceUpdate) {
                remoteGet = collectionStorage.get().onErrorResumeNext(remoteGet)
            }

            val getTask = remoteGet.subscribeOn(Schedulers.io())
            return getTask
        }

        fun save(collection: Collection): Single<Collection> {
            return collectionStorage.save(collection)
        }

        fun contains(item: Item): Single<Boolean> {
            return collectionStorage.collectionContains(item)
        }

        /**
         * Builds the remote collection client from a full Collection obtained through get(), which
         * may come from storage. The client is cached as a side effect of the map. If get() fails,
         * the call fails and nothing is cached, so a later call tries again.
         */
        private fun getAsyncRemoteClient(): Single<VimeoOTTRemoteApiClient.CollectionRemoteApiClient> {
            return cachedCollectionRemoteApiClient?.let {
                Single.just(it)
            } ?: get()
                .map { collection ->
                    val remoteClient = productApiClient.productRemoteAPIClient.collectionApi(collection)
                    cachedCollectionRemoteApiClient = remoteClient
                    return@map remoteClient
                }
        }

        /**
         * Remote pages are saved under their page number. Any error along the remote path becomes
         * an empty ItemListPage rather than an error.
         */
        fun items(page: Int = 1, forceUpdate: Boolean = false): Flowable<ItemListPage<Item>> {
            val remoteCall = getAsyncRemoteClient()
                .flatMap { it.items(page) }
                .flatMap { collectionStorage.saveItems(it, page) }
                .onErrorReturn { ItemListPage() }

            // For an unforced page 1, the stored items are emitted too, wrapped in a page whose
            // two counts both equal the stored list size. Merge passes stored and remote pages on
            // in whichever order they arrive, so a caller can receive both for page 1. Other
            // pages, or a forced page 1, emit only the remote page.
            val getTask =
                (if (page == 1 && !forceUpdate) {
                    collectionStorage.items()
                        .map { items -> ItemListPage(items.size, items.size, null, items) }
                        .mergeWith(remoteCall)
                } else {
                    remoteCall.toFlowable()
                })
                .subscribeOn(Schedulers.io())

            return getTask
        }

        /**
         * Uses the same cached remote client path, so a first call may fetch the collection before
         * it requests the resume list.
         */
        fun resume(): Single<ItemListPage<Video>> {
            return getAsyncRemoteClient()
                .flatMap { it.resume() }
                .subscribeOn(Schedulers.io())
        }
    }


    /**
     * Wraps one video, identified by id or by a Video object, with the product's video storage and
     * a remote client that is built on first need.
     */
    class VideoApiClient {

        private var cachedVideoRemoteApiClient: VimeoOTTRemoteApiClient.VideoRemoteApiClient? = null
        private val productApiClient: ProductApiClient
        val videoStorage: VimeoOTTLocalStorage.VideoStorage

        internal constructor(videoId: Long, productApiClient: ProductApiClient) {
            this.productApiClient = productApiClient
            this.videoStorage = productApiClient.productStorage.video(videoId)
        }

        internal constructor(video: Video, productApiClient: ProductApiClient) {
            this.productApiClient = productApiClient
            this.videoStorage = productApiClient.productStorage.video(video)
        }

        /**
         * Caches the same way as the collection client. The first call resolves the video through
         * get() with forceUpdate false, then builds the remote video client from it.
         */
        private fun getAsyncRemoteClient(): Single<VimeoOTTRemoteApiClient.VideoRemoteApiClient> {
            return cachedVideoRemoteApiClient?.let {
                Single.just(it)
            } ?: get()
                .map { video ->
                    val remoteClient = productApiClient.productRemoteAPIClient.videoApi(video)
                    cachedVideoRemoteApiClient = remoteClient
                    return@map remoteClient
                }
        }

        /**
         * Always goes to the network by video id, saves the result and emits what saveAsync
         * returns. subtitles and playState use it as their fallback.
         */
        private fun fetchRemoteAndSave(): Single<Video> {
            return productApiClient
                    .productRemoteAPIClient
                    .video(videoStorage.videoId)
                    .flatMap { videoStorage.saveAsync(it) }
        }

        /**
         * LOCAL reads only storage and REMOTE reads only the network. COMBINED can emit two
         * values.
         */
        fun get(fetchStrategy: FetchPriorityStrategy): Flowable<Video> {
            return when (fetchStrategy) {
                FetchPriorityStrategy.LOCAL -> {
                    // Builds a fresh storage handle for the same id instead of using videoStorage.
                    // A missing stored video surfaces as an error from this Flowable.
                    productApiClient.productStorage.video(videoStorage.videoId).get().toFlowable()
                }

                FetchPriorityStrategy.REMOTE -> {
                    fetchRemoteAndSave()
                            .flatMap(videoStorage::saveAsync)
                            .toFlowable()
                }

                // First emits the stored video, or the remote result if the stored read fails.
                // concatWith then appends the result of a further remote fetch, so subscribers see
                // up to two values, the second taken from the network.
                FetchPriorityStrategy.COMBINED -> {
                    productApiClient.productStorage.video(videoStorage.videoId).get()
                            .onErrorResumeNext { fetchRemoteAndSave() }
                            .concatWith(SingleSource { fetchRemoteAndSave().subscribe(it) })

                }
            }
        }

        /**
         * With forceUpdate true, takes the first REMOTE emission. Otherwise storage is read, and
         * REMOTE is used only when that read errors. firstOrError turns an empty stream into an
         * error.
         */
        @Deprecated(message = "Use get(fetchStrategy: FetchPriorityStrategy) instead")
        fun get(forceUpdate: Boolean = false): Single<Video> {
            val getTask = if (forceUpdate) {
                    get(FetchPriorityStrategy.REMOTE).firstOrError()
                } else {
                    val localCall = get(FetchPriorityStrategy.LOCAL)
                    localCall.onErrorResumeNext(get(FetchPriorityStrategy.REMOTE)).firstOrError()
                }.subscribeOn(Schedulers.io())

            return getTask
        }

        /**
         * Needs a resolved remote client first, so the first call may also load the video. The URL
         * is passed through unchanged.
         */
        fun file(videoFileUrl: String): Single<List<VideoFile>> {
            return getAsyncRemoteClient()
                .flatMap { it.file(videoFileUrl) }
        }

        /**
         * Stored subtitles are preferred. On any storage error, the whole video is fetched and
         * saved, and its subtitles list is emitted.
         */
        fun subtitles(): Single<List<Subtitle>> {
            return videoStorage.subtitles().onErrorResumeNext { _ ->
                fetchRemoteAndSave().map { it.subtitles }
            }.subscribeOn(Schedulers.io())
        }

        /**
         * Follows the same storage-first pattern as subtitles, taking the play state from a
         * freshly fetched and saved video when storage fails.
         */
        fun playState(): Single<PlayState> {
            return videoStorage.playState().onErrorResumeNext { _ ->
                    fetchRemoteAndSave().map { it.playState }
                }.subscribeOn(Schedulers.io())
        }

        /**
         * Null, zero or negative ids are sent as null. For example, upNextVideos(0L, 5L) passes
         * null and 5 to the remote call, along with this video's id.
         */
        fun upNextVideos(collectionId: Long? = null, productId: Long? = null): Single<List<Video>> {
            return productApiClient.productRemoteAPIClient.upNextVideos(videoStorage.videoId,
                if (collectionId != null && collectionId > 0L) collectionId else null,
                if (productId != null && productId > 0L) productId else null)
        }

        /**
         * Writes only to storage; nothing is sent to the network here.
         */
        fun updatePlayState(timecode: Long, duration: Long? = null): Completable {
            return videoStorage.updatePlayState(timecode, duration)
        }

        enum class FetchPriorityStrategy {
            LOCAL,
            REMOTE,
            COMBINED
        }
    }

    /**
     * Passes offline download, license and subtitle calls through to the offline content store. No
     * scheduler is applied, so methods returning Int or Unit run on the caller's thread. The
     * OfflineVideo save, update and delete methods also log the id and status.
     */
    object OfflineContentApi {
        fun getAllVideos(): Single<List<OfflineVideo>> {
            return localStorage.offlineContent.getAll()
        }

        fun getAllAsLiveData(): LiveData<List<OfflineVideo>> {
            return localStorage.offlineContent.allAsLiveData()
        }

        fun getAsFlowable(videoId: Long): Flowable<OfflineVideo> {
            return localStorage.offlineContent.getAsFlowable(videoId)
        }

        fun firstWaitingConnectionDownload(): Single<OfflineVideo> {
            return localStorage.offlineContent.firstWaitingConnectionDownload()
        }

        fun firstQueuedDownload(): Single<OfflineVideo> {
            return localStorage.offlineContent.firstQueuedDownload()
        }

        fun countRunningDownloads(): Int {
            return localStorage.offlineContent.countRunningDownloads()
        }

        fun updateDownload(id: Long, status: Int, currentBytes: Long, totalBytes: Long) {
            return localStorage.offlineContent.updateDownload(id, status, currentBytes, totalBytes)
        }

        fun updateDownloadStatus(id: Long, status: Int) {
            return localStorage.offlineContent.updateDownloadStatus(id, status)
        }

        operator fun get(offlineVideoId: Long): Single<OfflineVideo> {
            return localStorage.offlineContent.get(offlineVideoId)
        }

        fun has(offlineVideoId: Long): Single<Boolean> {
            return localStorage.offlineContent.has(offlineVideoId)
        }

        fun hasCompleted(offlineVideoId: Long): Single<Boolean> {
            return localStorage.offlineContent.hasCompleted(offlineVideoId)
        }

        fun getOfflineSubtitles(offlineVideoId: Long): Single<List<OfflineSubtitle>> {
            return localStorage.offlineContent.getOfflineSubtitle(offlineVideoId)
        }

        fun getQueuedSubtitles(): Single<List<OfflineSubtitle>> {
            return localStorage.offlineContent.getQueuedSubtitles()
        }

        fun deleteAll() {
            localStorage.offlineContent.deleteAll()
        }

        fun save(offlineVideo: OfflineVideo) {
            infoLog(message = "[DATABASE] - SAVING OfflineVideo - id:${offlineVideo.id}; status:${offlineVideo.status}")
            localStorage.offlineContent.save(offlineVideo)
        }

        fun update(offlineVideo: OfflineVideo) {
            infoLog(message = "[DATABASE] - UPDATING OfflineVideo - id:${offlineVideo.id}; status:${offlineVideo.status}")
            localStorage.offlineContent.update(offlineVideo)
        }

        fun save(offlineSubtitle: OfflineSubtitle) {
            localStorage.offlineContent.save(offlineSubtitle)
        }

        fun delete(offlineVideo: OfflineVideo) {
            infoLog(message = "[DATABASE] - DELETING OfflineVideo - id:${offlineVideo.id}; status:${offlineVideo.status}")
            localStorage.offlineContent.delete(offlineVideo)
        }

        fun delete(offlineVideoId: Long) {
            infoLog(message = "[DATABASE] - DELETING OfflineVideo - id:${offlineVideoId};")
            localStorage.offlineContent.delete(offlineVideoId)
        }

        /**
         * Every license field except the expiration date may be null, and all are handed to
         * storage as given.
         */
        fun updateLicense(offlineVideoId: Long, licenseUrl: String?, merchant: String?, assetId: String? , expirationDate: Long, offlineLicenseId: ByteArray?) {
            localStorage.offlineContent.updateLicense(offlineVideoId, licenseUrl, merchant, assetId, expirationDate, offlineLicenseId)
        }

        fun updateDownloadPath(id: Long, path: String) {
            localStorage.offlineContent.updateDownloadPath(id, path)
        }

        fun completedDownloads(): Single<List<OfflineVideo>> {
            return localStorage.offlineContent.completedDownloads()
        }

        fun notCompletedDownloads(): Single<List<OfflineVideo>> {
            return localStorage.offlineContent.notCompletedDownloads()
        }

        /**
         * Returns the value directly rather than through a Single, so the calling thread waits for
         * storage to answer.
         */
        fun blockingGetNextDownloadOrder(): Int {
            return localStorage.offlineContent.blockingGetNextDownloadOrder()
        }

        fun countOfflineVideos(): Single<Int> {
            return localStorage.offlineContent.countOfflineVideos()
        }
    }

    /**
     * Uses the remote purchase client for purchase lists, items and access checks. The purchase
     * storage covers local reads, saves and deletes.
     */
    object PurchaseApiClient {

        private val remoteApi = VimeoOTTRemoteApiClient.PurchaseRemoteApiClient

        fun getPurchase(purchaseId: Long): Single<Purchase> {
            return VimeoOTTLocalStorage.PurchaseStorage.get(purchaseId)
                    .subscribeOn(Schedulers.io())
        }

        /**
         * Loads a purchase page from the network. On any remote error, it uses the stored
         * purchases instead, wrapped as one page sized by the list. It then adjusts expiry dates,
         * marks access, and saves the list before emitting it.
         */
        fun getPurchases(page: Int = 1): Single<ItemListPage<Purchase>> {
            return remoteApi.purchases(page = page)
                .onErrorResumeNext {
                    VimeoOTTLocalStorage.PurchaseStorage.getPurchases()
                        .map { ItemListPage(it.size, it.size, null, it) }
                }
                .flatMap { itemListPage ->
                    val purchases = itemListPage.items
                        .mapNotNull { purchase ->
                            // Rentals without an expiration date get a default one.
                            if (purchase.expiresAt == null && purchase.purchaseType == "rental") {
                                // Applied only to rentals with no expiry, which get the current
                                // time in milliseconds plus this offset.
                                val defaultExpirationOffset = 260000000L
                                purchase.expiresAt = Date(Calendar.getInstance().timeInMillis + defaultExpirationOffset)
                            }

                            // On the QA server only, a non-null forceExpiresAt overrides every
                            // purchase's expiry, including a default just set.
                            if (VHXApplication.isUsingQaServer && forceExpiresAt != null) {
                                purchase.expiresAt = forceExpiresAt
                            }

                            // Ignore already expired purchase
                            if (VHXApplication.isUsingQaServer && forceExpiresAt != null && purchase.isExpired) {
                                // Under that override, purchases whose forced expiry has already
                                // passed are dropped. Outside it, nothing is filtered.
                                return@mapNotNull null
                            } else {
                                return@mapNotNull purchase
                            }
                        }
                    // Access is granted for each kept purchase, whether it came from the network
                    // or from storage.
                    purchases.forEach {
                        PurchaseManager.sethasAccessFor(it, true)
                    }
                    // The filtered list replaces the page's items only after the save completes.
                    // Other page fields stay as received, so they can still describe the
                    // unfiltered list.
                    return@flatMap VimeoOTTLocalStorage.PurchaseStorage.save(purchases)
                        .toSingle {
                            itemListPage.apply { this.items = purchases }
                        }
                }
                .subscribeOn(Schedulers.io())
        }

        /**
         * The purchase id is sent as the product id, with the Branded site id as a string. The
         * fetched items are saved under the purchase id, and the page is emitted unchanged.
         */
        fun items(purchaseId: Long, page: Int): Single<ItemListPage<Item>> {
            return remoteApi.items(siteId = Branded.siteId.toString(), productId = purchaseId, page = page)
                .flatMap {
                    return@flatMap VimeoOTTLocalStorage.PurchaseStorage.saveItems(purchaseId, it.items).toSingle { it }
                }
                .subscribeOn(Schedulers.io())
        }

        /**
         * Network only, with no scheduler set and nothing stored.
         */
        fun access(purchaseId: Long): Single<PurchaseAccessResponse> {
            return remoteApi.access(siteId = Branded.siteId.toString(), productId = purchaseId)
        }

        fun deletePurchase(purchaseId: Long): Completable {
            return VimeoOTTLocalStorage.PurchaseStorage.delete(purchaseId)
        }

        fun getExpiredPurchases(): Single<List<Purchase>> {
            return VimeoOTTLocalStorage.PurchaseStorage.getExpiredPurchases()
        }

        fun getPurchaseInfos(purchaseId: Long): Single<List<PurchaseItem>> {
            return VimeoOTTLocalStorage.PurchaseStorage.getPurchaseInfos(purchaseId)
        }

        fun getPurchaseInfosForVideo(videoId: Long): Single<List<PurchaseItem>> {
            return VimeoOTTLocalStorage.PurchaseStorage.getPurchaseInfosForVideo(videoId)
        }

        fun getPurchasesFlowable(): Flowable<List<Purchase>> {
            return VimeoOTTLocalStorage.PurchaseStorage.getPurchasesFlowable()
        }

        fun getPurchasesDataSource(): DataSource.Factory<Int, Purchase> {
            return VimeoOTTLocalStorage.PurchaseStorage.getPurchasesDataSource()
        }

        /**
         * Override read by getPurchases. It has an effect only while
         * VHXApplication.isUsingQaServer is true.
         */
        var forceExpiresAt: Date? = null

        /**
         * Lets callers run a block with this object as receiver and get the block's result, as in
         * PurchaseApiClient { getPurchases() }.
         */
        operator fun <R> invoke(block: PurchaseApiClient.() -> R): R = this.block()
    }

    /**
     * browsePageSize feeds ProductApiClient.items, and collectionsPageSize is copied into local
     * storage whenever settings is assigned.
     */
    data class Settings(
        val browsePageSize: Int = 15,
        val collectionsPageSize: Int = 50
    )

    /**
     * Read in the ProductApiClient init block to build the per-product remote client.
     */
    private val remoteClient = VimeoOTTRemoteApiClient
}

/*
 * Keeps the app's catalog, purchases, play progress and offline downloads in the local database
 * reached through VHXApplication.database, and exposes them mostly as RxJava Single, Completable
 * and Flowable values. withProduct returns a ProductStorage, which hands out CollectionStorage and
 * VideoStorage objects bound to one id, plus the shared PurchaseStorage. Collection membership is
 * not stored on the items themselves. It lives in ItemRelationship rows keyed by parent id, parent
 * type, child id and child type, with a sort position; this code always uses parent type 1 for
 * collections. CollectionStorage and VideoStorage each cache the object they resolve, so later
 * calls on the same instance skip the database.
 */
package tv.vhx.api.client.local

import android.os.Handler
import android.util.SparseArray
import androidx.lifecycle.LiveData
import androidx.paging.DataSource
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.local.collection.CollectionDao
import tv.vhx.api.client.local.collection.CollectionEmbeddedDao
import tv.vhx.api.client.local.item.ItemRelationshipDao
import tv.vhx.api.client.local.product.ProductDao
import tv.vhx.api.client.local.purchase.PurchaseDao
import tv.vhx.api.client.local.purchase.PurchaseItemDao
import tv.vhx.api.client.local.video.MetadataDao
import tv.vhx.api.client.local.video.OfflineVideoDao
import tv.vhx.api.client.local.video.VideoDao
import tv.vhx.api.client.local.video.files.VideoFileDao
import tv.vhx.api.client.local.video.playstate.PlayStateDao
import tv.vhx.api.client.local.video.subtitle.OfflineSubtitleDao
import tv.vhx.api.client.local.video.subtitle.SubtitleDao
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.Product
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionEmbedded
import tv.vhx.api.models.item.ChildTypes
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.ItemRelationship
import tv.vhx.api.models.item.ParentType
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.purchase.PurchaseItem
import tv.vhx.api.models.video.Metadata
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.api.models.video.subtitle.OfflineSubtitle
import tv.vhx.api.models.video.subtitle.Subtitle
import java.util.Date

object VimeoOTTLocalStorage {

    /**
     * Page length used by CollectionStorage.saveItems to turn a page number and an index within
     * that page into one running sort position. Because it is a var, changing it moves the
     * positions given to pages saved afterwards.
     */
    var pageSize = 50

    //<editor-fold desc="External storage managers">

    val offlineContent = OfflineStorage

    val subtitleStorage = SubtitleStorage

    //</editor-fold desc="External storage managers">

    //<editor-fold desc="Database Objects">

    // Collections DAO
    private val productDao: ProductDao
        get() = VHXApplication.database.products()

    /**
     * Each DAO here is a getter, not a stored field: every access asks VHXApplication.database
     * again rather than keeping a DAO reference.
     */
    internal val purchaseDao: PurchaseDao
        get() = VHXApplication.database.purchases()

    internal val purchaseInfoDao: PurchaseItemDao
        get() = VHXApplication.database.purchaseInfos()

    internal val collectionDao: CollectionDao
        get() = VHXApplication.database.collections()

    internal val collectionEmbeddedDao: CollectionEmbeddedDao
        get() = VHXApplication.database.collectionsEmbedded()

    // Item DAOs
    internal val videoDao: VideoDao
        get() = VHXApplication.database.videos()

    internal val videoFileDao: VideoFileDao
        get() = VHXApplication.database.videoFiles()

    internal val subtitleDao: SubtitleDao
        get() = VHXApplication.database.subtitles()

    internal val playStateDao: PlayStateDao
        get() = VHXApplication.database.playStates()

    internal val metadataDao: MetadataDao
        get() = VHXApplication.database.metadata()

    /**
     * The relationship table behind collection membership, read and written by CollectionStorage
     * and items().
     */
    internal val itemRelationshipDao: ItemRelationshipDao
        get() = VHXApplication.database.items()

    // Offline Content DAOs
    private val offlineVideoDao: OfflineVideoDao
        get() = VHXApplication.database.offlineVideos()

    private val offlineSubtitleDao: OfflineSubtitleDao
        get() = VHXApplication.database.offlineSubtitles()

    //</editor-fold desc="Database Objects">

    //<editor-fold desc="Database Methods">

    fun clear(deleteOfflineContent: Boolean) {

        // Any exception from a deleteAll is logged through AnalyticsClient and swallowed, so the
        // tables after the failing one keep their rows. Purchase rows and metadata rows are not
        // among the tables cleared here.
        try {
            productDao.deleteAll()
            collectionDao.deleteAll()
            collectionEmbeddedDao.deleteAll()
            videoDao.deleteAll()
            videoFileDao.deleteAll()
            subtitleDao.deleteAll()
            playStateDao.deleteAll()
            itemRelationshipDao.deleteAll()

            // Runs inside the same try, so a failure while clearing offline content is also logged
            // rather than thrown.
            if (deleteOfflineContent) {
                clearOfflineContent()
            }

        } catch (exception: java.lang.Exception) {
            AnalyticsClient.logException(exception)
        }
    }

    /**
     * Has no try of its own: when called directly, a failing delete throws to the caller. Purchase
     * item links are cleared together with the offline video and subtitle rows.
     */
    fun clearOfflineContent() {
        purchaseInfoDao.deleteAll()
        offlineVideoDao.deleteAll()
        offlineSubtitleDao.deleteAll()
    }

    //</editor-fold desc="Database Methods">

    //<editor-fold desc="Product Methods">

    fun getProduct(id: Long) = VHXApplication.database.products().get(id).subscribeOn(Schedulers.io())

    /**
     * Builds a new wrapper on each call, so nothing is cached between calls.
     */
    fun withProduct(product: Product) = ProductStorage(product)


    /**
     * Update objects wrapper
     */

    class ProductStorage(val product: Product) {

        // Fire and forget. The write is scheduled on the io scheduler and the caller gets no
        // completion or error signal.
        fun store() {
            Schedulers.io().scheduleDirect { productDao.save(product) }
        }

        // Deferred until subscribed, then runs on the io scheduler. The returned page is the same
        // object that was passed in, with its collections' item hrefs rewritten in place before
        // they are saved.
        fun storeBrowseItems(listPage: ItemListPage<Collection>): Single<ItemListPage<Collection>> {
            val single = Single.fromCallable {
                // Collections without an items link are dropped by filterNotNull. Links whose href
                // already contains include_products= are skipped by filterNot.
                listPage.items.map { it.links.items }.filterNotNull().filterNot { it.href?.contains("include_products=") == true }.forEach {
                    // Adds include_products and store_type to each items link, using & when a
                    // query string is already present. ".../items" becomes
                    // ".../items?include_products=true&store_type=<value>". A null href stays
                    // null. Links that have them already (the kept My List and Resume
                    // collections, on every reload) are left alone.
                    it.href = it.href?.let { if (it.contains("?")) "$it&include_products=true&store_type=${VHXApplication.StoreType.inferStoreType().value}" else "$it?include_products=true&store_type=${VHXApplication.StoreType.inferStoreType().value}" }
                }
                // Saves every collection of the page, including the ones whose link was skipped
                // above.
                collectionDao.save(*listPage.items.toTypedArray())
                listPage
            }
            return single.subscribeOn(Schedulers.io())
        }

        // Each call creates a fresh CollectionStorage, so its cached collection is not shared with
        // other instances for the same id.
        fun collection(collectionId: Long) = CollectionStorage(collectionId)

        fun collection(collection: Collection) = CollectionStorage(collection.id)

        fun video(videoId: Long) = VideoStorage(videoId)

        // Unlike video(videoId), this seeds the new VideoStorage's cache with the given object, so
        // get() returns it without a database read.
        fun video(video: Video) = VideoStorage(video)

        // Returns the single shared PurchaseStorage object, not a per-product instance.
        fun purchase() = PurchaseStorage
    }

    class CollectionStorage(val collectionId: Long) {

        /**
         * Only save() assigns this. Collections read from the database are not stored here, so
         * every get() on an unsaved instance queries again.
         */
        private var cachedCollection: Collection? = null

        /**
         * Returns the cached collection if there is one. Otherwise it zips the collection row with
         * its embedded row. A missing embedded row becomes an empty CollectionEmbedded through the
         * toSingle default, and an error on that side does the same through onErrorReturn. An
         * error reading the collection row itself still fails the result.
         */
        private fun getAsyncCollection(): Single<Collection> {
            return cachedCollection?.let { Single.just(it) } ?: run {
                val asyncCollectionEmbeddedSingle = collectionEmbeddedDao.getByCollection(collectionId).toSingle(CollectionEmbedded())
                val asyncCollection = collectionDao.get(collectionId).zipWith(asyncCollectionEmbeddedSingle.onErrorReturn { CollectionEmbedded() }, BiFunction { collection: Collection, embedded: CollectionEmbedded ->

                    val movedCollections = embedded.movedCollections
                    // Only the first moved collection is used. Example: if it has 3 children, the
                    // returned collection takes its name, gets numberOfItems 3 and an ItemListPage
                    // built from those 3 children, and has links.items set to null. Any further
                    // moved collections are ignored.
                    return@BiFunction if (movedCollections.isNotEmpty()) {
                        val newCollections = movedCollections[0].children

                        collection.apply {
                            name = movedCollections[0].name
                            numberOfItems = newCollections.size.toLong()
                            items = ItemListPage<Item>(false, 0, newCollections.size , 1, newCollections)
                            // links.apply mutates the collection's existing links object rather
                            // than creating a new one.
                            links = links.apply { items = null }
                        }
                    } else {
                        collection
                    }
                })

                asyncCollection
            }
        }

        /**
         * Synchronous and called on whichever thread invokes it. It returns the same collection at
         * once, even when the write has only been scheduled for later.
         */
        internal fun saveInternal(collection: Collection): Collection {

            // If the database has closed, postpone the save by 100ms
            if (VHXApplication.database.isOpen) {
                VHXApplication.database.runInTransaction {
                    collectionDao.save(collection)
                    // Children that are neither Collection nor Video get no row of their own here,
                    // but they are still included in the relationship rows built below.
                    collection.items?.forEach {
                        when (it) {
                            is Collection -> {
                                collectionDao.save(it)
                            }
                            is Video -> {
                                videoDao.save(it)
                            }
                        }
                    }

                    // An empty or null item list skips this block, so the collection's existing
                    // relationship rows are kept unchanged.
                    if (collection.items?.isNotEmpty() == true) {
                        // Each row's sort value is its position, as on a first page, so an item
                        // added later with the count plus one sorts after them.
                        val relationships = (0 until collection.items!!.size).map { position -> ItemRelationship(collection.id, collection.items!![position].id, 1, ChildTypes.fromItem(collection.items!!.get(position)), position) }
                        // Deletes all existing children of this collection before inserting the
                        // new rows, so after a save the stored children are exactly this list.
                        itemRelationshipDao.deleteAll(collection.id, 1)
                        itemRelationshipDao.save(*relationships.toTypedArray())
                    }
                }
            } else {
                // Handler() binds to the calling thread's Looper. While the database stays closed,
                // the retry keeps rescheduling itself every 100 ms with no limit.
                Handler().postDelayed({
                    saveInternal(collection)
                }, 100)
            }
            return collection
        }


        /**
         * Public methods
         */

        fun get(): Single<Collection> {
            // Applies the io scheduler to both the cached and the database path.
            return getAsyncCollection().subscribeOn(Schedulers.io())
        }

        fun save(collection: Collection): Single<Collection> {
            // Set before the write, so later get() and videos() calls on this instance
            // use this object and never read the database.
            cachedCollection = collection
            // Single.just evaluates its argument immediately, so saveInternal runs on the calling
            // thread as soon as save() is called. subscribeOn only affects the thread on which the
            // result is delivered.
            return Single.just(saveInternal(collection)).subscribeOn(Schedulers.io())
        }

        /**
         * Reads children under parent type 1 for this id. A null result from the DAO becomes an
         * empty list. No scheduler is set here, so the query runs on the subscriber's thread.
         */
        fun items(): Single<List<Item>> {
            return Single.fromCallable {
                itemRelationshipDao.getChildren(collectionId, 1)?.toList() ?: ArrayList()
            }
        }

        /**
         * Uses the id of the resolved collection, whether cached or read, and keeps only Video
         * children.
         */
        fun videos(): Single<List<Video>> {
            return getAsyncCollection().map {
                itemRelationshipDao.getChildren(it.id, 1)?.filterIsInstance<Video>()?.toList() ?: ArrayList()
            }
        }

        /**
         * Sort position is index + (page - 1) * pageSize. With pageSize 50, item 4 of page 3 gets
         * position 104, so pages saved separately keep one running order. Unlike saveInternal,
         * existing relationship rows are not deleted first.
         */
        fun saveItems(listPage: ItemListPage<Item>, page: Int = 1): Single<ItemListPage<Item>> {
            return getAsyncCollection().flatMap { collection ->
                val videos     = ArrayList<Video>(listPage.items.size)
                val collections = ArrayList<Collection>(listPage.items.size)
                val purchases   = ArrayList<Purchase>(listPage.items.size)
                val relationships = ArrayList<ItemRelationship?>(listPage.items.size)
                // An item that is none of the three types gets a null entry, which filterNotNull
                // drops at the relationship save, so it is stored nowhere.
                listPage.items.forEachIndexed { index, item ->
                    // Child type codes: 0 = video, 1 = collection, 2 = purchase
                    val childType: Int? = when (item) {
                        is Video -> {
                            videos.add(item)
                            ChildTypes.VIDEO
                        }
                        is Collection -> {
                            collections.add(item)
                            ChildTypes.COLLECTION
                        }
                        is Purchase -> {
                            purchases.add(item)
                            ChildTypes.PURCHASE
                        }
                        else -> {
                            null
                        }
                    }
                    relationships.add(childType?.let {
                        ItemRelationship(collection.id, item.id, 1, childType, index + ((page - 1) * pageSize))
                    })
                }

                val saveCollections = Completable.fromAction {
                    collections.forEach { saveInternal(it) }
                }
                // PurchaseStorage.save sets its own io scheduler. The other steps run on whatever
                // thread the chain reaches them.
                val savePurchases = PurchaseStorage.save(purchases)
                // Each video goes through the companion save, so each is written in its own
                // transaction together with its files, subtitles and metadata.
                val saveVideos = Completable.fromAction { videos.forEach { VideoStorage.save(it) } }
                val saveRelationships = Completable.fromAction { itemRelationshipDao.save(*relationships.filterNotNull().toTypedArray()) }

                // andThen runs the steps strictly in sequence: collections, purchases, videos,
                // then relationships. An error in one step stops the later ones and fails the
                // Single. On success the input page is emitted unchanged.
                saveCollections.andThen(savePurchases).andThen(saveVideos).andThen(saveRelationships).toSingleDefault(listPage)
            }
        }

        /**
         * Removes only this collection's child links. The collection row and the child item rows
         * stay in the database.
         */
        fun clearItems(): Completable {
            val completable = Completable.fromCallable {
                itemRelationshipDao.deleteAll(collectionId, 1)
            }
            return completable.subscribeOn(Schedulers.io())
        }

        fun collectionContains(item: Item): Single<Boolean> {
            // The DAO result is compared with zero, so one or more matching rows means the item is
            // contained.
            return itemRelationshipDao.contains(collectionId, 1, item.id, ChildTypes.fromItem(item)).map {
                it > 0
            }.subscribeOn(Schedulers.io())
        }

        fun deleteItem(item: Item): Completable {
            return Completable.fromAction {
                // Deletes only the relationship row. The item's own video or collection row is
                // left in place.
                itemRelationshipDao.delete(collectionId, 1, item.id, ChildTypes.fromItem(item))
            }.subscribeOn(Schedulers.io())
        }

        fun addItem(item: Item): Completable {
            return Completable.fromAction {
                // items() sets no scheduler, so this blockingGet runs its query on the io thread
                // of this Completable.
                items().blockingGet()?.let {
                    itemRelationshipDao.save(ItemRelationship(collectionId, item.id, 1, ChildTypes.fromItem(item), it.size + 1))
                }
            }.subscribeOn(Schedulers.io())
        }

    }

    class VideoStorage {

        var videoId: Long
        constructor(videoId: Long) {
            this.videoId = videoId
        }
        constructor(video: Video) {
            cachedVideo = video
            videoId = video.id
        }

        /**
         * Kotlin runs this initializer before either constructor body, so the assignment made in
         * the Video constructor is not overwritten by null.
         */
        private var cachedVideo: Video? = null

        private fun getAsyncVideo(): Single<Video> {
            // Whatever is resolved is stored in cachedVideo. After the first success, this
            // instance keeps returning that object even if the database changes later.
            return (cachedVideo?.let { Single.just(it) } ?: queryDatabase(videoId)).doOnSuccess {
                this.cachedVideo = it
            }.subscribeOn(Schedulers.io())
        }

        /**
         * Adds the video's files and subtitles from their own tables. A null from either DAO
         * leaves the corresponding list on the video as loaded.
         */
        private fun queryDatabase(videoId: Long): Single<Video> {
            return videoDao.get(videoId).map {
                videoFileDao.getFromVideo(it.id)?.let { files -> it.videoEmbedded.files = files }
                subtitleDao.getFromVideo(it.id)?.let { subs -> it.tracks.subtitles = subs }
                it
            }
        }

        fun get(): Single<Video> {
            return getAsyncVideo()
        }

        /**
         * The cache is updated immediately, before the write, which happens on io only when the
         * Single is subscribed.
         */
        fun saveAsync(value: Video): Single<Video> {
            cachedVideo = value
            return Single.fromCallable {
                save(value)
                value
            }.subscribeOn(Schedulers.io())
        }


        //<editor-fold desc="Helper Methods">

        companion object {
            /**
             * Saving a video and all it's related objects: PlayState, Videofiles, Subtitles, and CanonicalCollection
             */
            fun save(video: Video) {
                // Blocks the calling thread to read the stored play state before the transaction.
                // A read error turns into a PlayState with zero fields, so any positive incoming
                // timestamp wins the comparison below.
                val localPlayState = playStateDao.getByVideo(video.id).onErrorReturn { PlayState(0L, 0L, 0L) }.blockingGet()
                VHXApplication.database.runInTransaction {
                    videoDao.save(video)
                    var newPlayState = video.playState
                    // Strictly newer wins. Example: a local timestamp of 1000 against an incoming
                    // 900 keeps the local row, and equal timestamps also keep it. updatePlayState
                    // stamps local rows with the device clock, so local progress survives a save
                    // of older server data.
                    if (newPlayState.timestamp > (localPlayState.timestamp)) {
                        newPlayState = newPlayState.copy(videoId = video.id)
                        playStateDao.save(newPlayState)
                    }

                    // Replaces all file rows for this video. apply sets videoId on the Video's own
                    // file objects, so the passed video is changed as well.
                    videoFileDao.deleteByVideo(video.id)
                    videoFileDao.save(*video.videoEmbedded.files.map { it.apply { videoId = video.id } }.toTypedArray())

                    subtitleDao.deleteByVideo(video.id)
                    subtitleDao.save(*video.tracks.subtitles.map { it.apply { videoId = video.id } }.toTypedArray())

                    // Stored as a metadata relation row. The canonical collection's parent, if
                    // present, is also saved as an ordinary collection row.
                    video.canonicalCollection?.let { canonicalCollection ->
                        val relationship = Metadata.CanonicalCollectionRelation(canonicalCollection.id, video.id, canonicalCollection.parent?.id, canonicalCollection.name, canonicalCollection.href)
                        canonicalCollection.parent?.let { collectionDao.save(it) }
                        metadataDao.save(relationship)
                    }

                    // The cast objects are mutated to carry the video id as their parent. A null
                    // list is skipped, and metadata rows already stored for the video are not
                    // deleted first; crew, release dates, ratings, genres and tags below work the
                    // same way.
                    video.cast?.let {
                        metadataDao.save(*it.map { member -> member.apply { setParentId(video.id) } }.toTypedArray())
                    }

                    video.crew?.let {
                        metadataDao.save(*it.map { member -> member.apply { setParentId(video.id) } }.toTypedArray())
                    }

                    video.releaseDates?.let {
                        metadataDao.save(*it.map { releaseDate -> releaseDate.apply { setParentId(video.id) } }.toTypedArray())
                    }

                    video.ratings?.let {
                        metadataDao.save(*it.map { rating -> rating.apply { setParentId(video.id) } }.toTypedArray())
                    }

                    video.genres?.let {
                        metadataDao.save(*it.map { genre -> genre.apply { setParentId(video.id) } }.toTypedArray())
                    }

                    video.tags?.let {
                        metadataDao.save(*it.map { tag -> tag.apply { setParentId(video.id) } }.toTypedArray())
                    }
                }
            }
        }

        //</editor-fold desc="Helper Methods">

        /**
         * Subtitles
         */

        fun subtitles(): Single<List<Subtitle>> {
            // Reads the subtitle table again rather than using the cached video's tracks. A null
            // result becomes an empty list.
            return getAsyncVideo().flatMap {
                Single.just(subtitleDao.getFromVideo(it.id) ?: ArrayList())
            }
        }

        /**
         * Play State
         */

        fun playState(): Single<PlayState> {
            // Any error from this DAO Single is treated by updatePlayState as if no state were
            // saved.
            return getAsyncVideo().flatMap {
                playStateDao.getByVideo(it.id)
            }
        }

        /**
         * Example: with timecode 120 and no duration, an existing row keeps its duration and gets
         * seconds 120 and the current time. If no row can be read, a new one starts from the
         * cached video's duration in seconds, or 0 when nothing is cached.
         */
        fun updatePlayState(timecode: Long, duration: Long? = null): Completable {
            return playState().onErrorReturn {
                PlayState(videoId, 0L, cachedVideo?.duration?.seconds ?: 0L)
            }.flatMapCompletable {
                Completable.fromAction {
                    playStateDao.save(it.apply {
                        this.seconds = timecode
                        duration?.let { this.duration = it }
                        this.timestamp = Date().time
                    })
                }
            }.subscribeOn(Schedulers.io())
        }
    }

    //</editor-fold desc="Product Methods">

    //<editor-fold desc="Purchase Methods">

    object PurchaseStorage {

        /**
         * Like most methods in this object, it returns the DAO Single without a scheduler, so the
         * subscriber chooses the thread.
         */
        fun get(purchaseId: Long): Single<Purchase> {
            return purchaseDao.get(purchaseId)
        }

        fun getPurchasesCount(): Single<Int> = purchaseDao.count().subscribeOn(Schedulers.io())

        fun getPurchases(): Single<List<Purchase>> {
            return purchaseDao.getAll()
        }

        fun getPurchasesFlowable(): Flowable<List<Purchase>> {
            return purchaseDao.getAllAsFlowable()
        }

        fun getPurchasesDataSource(): DataSource.Factory<Int, Purchase> {
            return purchaseDao.getPurchasesDataSource()
        }

        /**
         * The purchase's existing item links are read before the purchase row is written, and the
         * same link rows are written again afterwards.
         */
        fun save(purchase: Purchase): Completable {
            return Completable.fromAction {
                val existingInfos = purchaseInfoDao.getForPurchase(purchase.id).blockingGet()
                purchaseDao.save(purchase)
                if (existingInfos != null) {
                    purchaseInfoDao.save(*existingInfos.toTypedArray())
                }
            }.subscribeOn(Schedulers.io())
        }

        /**
         * Purchases are processed one at a time with no shared transaction, so a failure partway
         * leaves the earlier ones saved.
         */
        fun save(purchases: List<Purchase>): Completable {
            return Completable.fromAction {
                purchases.forEach {
                    val existingInfos = purchaseInfoDao.getForPurchase(it.id).blockingGet()
                    purchaseDao.save(it)
                    if (existingInfos != null) {
                        purchaseInfoDao.save(*existingInfos.toTypedArray())
                    }
                }
            }.subscribeOn(Schedulers.io())
        }

        /**
         * For each linked item id, deletes video files, the video row and any collection row with
         * that id, because the link does not record the item's type. The purchase row is deleted
         * last. The PurchaseItem link rows are not deleted here, and if the link query fails,
         * nothing is deleted.
         */
        fun delete(purchaseId: Long): Completable {
            return purchaseInfoDao.getForPurchase(purchaseId).flatMapCompletable {
                Completable.fromAction {
                    it.forEach {
                        videoFileDao.deleteByVideo(it.itemId)
                        videoDao.delete(it.itemId)
                        collectionDao.delete(it.itemId)
                    }
                    purchaseDao.delete(purchaseId)
                }
            }.subscribeOn(Schedulers.io())
        }

        fun getExpiredPurchases(): Single<List<Purchase>> {
            return purchaseDao.getExpiredPurchases().subscribeOn(Schedulers.io())
        }

        /**
         * Every item gets a link row, but only Collection and Video items get their own rows;
         * items of other types are only linked.
         */
        fun saveItems(purchaseId: Long, content: List<Item>) = Completable.fromAction {
            purchaseInfoDao.saveItems(*content.map { PurchaseItem(purchaseId, it.id) }.toTypedArray())
            collectionDao.save(*content.filterIsInstance<Collection>().toTypedArray())
            videoDao.save(*content.filterIsInstance<Video>().toTypedArray())
        }.subscribeOn(Schedulers.io())

        fun getPurchaseInfos(purchaseId: Long): Single<List<PurchaseItem>> {
            return purchaseInfoDao.getForPurchase(purchaseId)
        }

        /**
         * Looks up by item id, so links to collections are returned as well as links to videos.
         */
        fun getPurchaseInfosForVideo(itemId: Long): Single<List<PurchaseItem>> {
            return purchaseInfoDao.getForItem(itemId)
        }
    }

    //</editor-fold desc="Purchase Methods">

    //<editor-fold desc="Subtitle Storage Methods">

    object SubtitleStorage {
        /**
         * Pass-through to the subtitle DAO, with the subscriber choosing the thread.
         */
        fun get(subtitleId: Long): Single<Subtitle> {
            return subtitleDao.get(subtitleId)
        }
    }

    //</editor-fold desc="Subtitle Storage Methods">

    //<editor-fold desc="Offline Storage Methods">

    object OfflineStorage {

        /**
         * The methods of this object forward to the offline video and offline subtitle DAOs. Those
         * returning Rx or LiveData types set no scheduler, and the plain ones run on the calling
         * thread.
         */
        fun getAll(): Single<List<OfflineVideo>> {
            return offlineVideoDao.all()
        }

        fun allAsLiveData(): LiveData<List<OfflineVideo>> {
            return offlineVideoDao.allAsLiveData()
        }

        fun getAsFlowable(videoId: Long): Flowable<OfflineVideo> {
            return offlineVideoDao.getAsFlowable(videoId)
        }

        fun firstWaitingConnectionDownload(): Single<OfflineVideo> {
            return offlineVideoDao.firstWaitingConnectionDownload()
        }

        fun firstQueuedDownload(): Single<OfflineVideo> {
            return offlineVideoDao.firstQueuedDownload()
        }

        /**
         * Synchronous, so it should not be called on the main thread.
         */
        fun countRunningDownloads(): Int {
            return offlineVideoDao.countRunningDownloads()
        }

        fun updateDownload(id: Long, status: Int, currentBytes: Long, totalBytes: Long) {
            offlineVideoDao.updateDownload(id, status, currentBytes, totalBytes)
        }

        fun updateDownloadStatus(id: Long, status: Int) {
            offlineVideoDao.updateStatus(id, status)
        }

        fun get(offlineVideoId: Long): Single<OfflineVideo> {
            return offlineVideoDao.get(offlineVideoId)
        }

        fun has(offlineVideoId: Long): Single<Boolean> {
            return offlineVideoDao.has(offlineVideoId)
        }

        fun hasCompleted(offlineVideoId: Long): Single<Boolean> {
            return offlineVideoDao.hasCompleted(offlineVideoId)
        }

        fun getOfflineSubtitle(offlineVideoId: Long): Single<List<OfflineSubtitle>> {
            return offlineSubtitleDao.getByOfflineVideoId(offlineVideoId)
        }

        fun getQueuedSubtitles(): Single<List<OfflineSubtitle>> {
            return offlineSubtitleDao.getQueuedSubtitles()
        }

        fun deleteAll() {
            offlineVideoDao.deleteAll()
        }

        fun save(offlineVideo: OfflineVideo) {
            offlineVideoDao.save(offlineVideo)
        }

        fun update(offlineVideo: OfflineVideo) {
            offlineVideoDao.update(offlineVideo)
        }

        fun save(offlineSubtitle: OfflineSubtitle) {
            offlineSubtitleDao.save(offlineSubtitle)
        }

        fun delete(offlineVideo: OfflineVideo) {
            offlineVideoDao.delete(offlineVideo)
        }

        fun delete(offlineVideoId: Long) {
            offlineVideoDao.delete(offlineVideoId)
        }

        fun completedDownloads(): Single<List<OfflineVideo>>  {
            return offlineVideoDao.completedDownloads()
        }

        fun notCompletedDownloads(): Single<List<OfflineVideo>> {
            return offlineVideoDao.notCompletedDownloads()
        }

        /**
         * Every license field is written as given, and nullable values are passed to the DAO
         * unchanged.
         */
        fun updateLicense(offlineVideoId: Long, licenseUrl: String?, merchant: String?, assetId: String?, expirationDate: Long, offlineLicenseId: ByteArray?) {
            offlineVideoDao.updateLicense(offlineVideoId, licenseUrl, merchant, assetId, expirationDate, offlineLicenseId)
        }

        fun updateDownloadPath(offlineVideoId: Long, path: String) {
            offlineVideoDao.updatePath(offlineVideoId, path)
        }

        /**
         * Blocks the calling thread until the DAO returns the next order value.
         */
        fun blockingGetNextDownloadOrder(): Int {
            return offlineVideoDao.blockingGetNextDownloadOrder()
        }

        fun countOfflineVideos(): Single<Int> {
            return offlineVideoDao.count()
        }

    }

    //</editor-fold desc="Offline Storage Methods">

    //<editor-fold desc="Helper Methods">

    internal fun items(parentId: Long, @ParentType parentType: Int): Single<List<Item>> {
        // A general form of CollectionStorage.items that works for any parent type, run on the io
        // scheduler.
        return Single.fromCallable {
            itemRelationshipDao.getChildren(parentId, parentType)
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Helper method to create a Kotlin list from a SparseArray
     */
    internal fun <T> SparseArray<T>.toList(): List<T> {
        // Collects the values in index order, which a SparseArray keeps sorted by key, and drops
        // the keys. Example: keys 7 to a and 2 to b give [b, a].
        return (0 until this.size()).map(this::valueAt)
    }

    //</editor-fold desc="Helper Methods">
}

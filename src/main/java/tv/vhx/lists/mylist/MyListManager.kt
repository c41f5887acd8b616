/*
 * Keeps the user's "My List" watchlist for the current product in step across the remote API,
 * local storage and an in-memory cache. getCollection loads the stored collection, or builds and
 * saves a default one, and repairs stored records that lack links or a slug. fetchMyListItems
 * pages watchlist items into both storage and the cache, and add/remove calls first change the
 * server, then storage, then the cache. isOnMyList only sees what this instance has fetched or
 * changed.
 */
package tv.vhx.lists.mylist

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.local.VimeoOTTLocalStorage
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionLinks
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.collection.CollectionWithItems
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.video.Video

class MyListManager(private val productApiClient: VimeoOTTApiClient.ProductApiClient) {

    companion object {
        const val MY_LIST_COLLECTION_FAKE_ID = -2L
        private const val PRODUCT_URI = "https://api.ottservice.example/products/%d"
        private const val WATCHLIST_URI = "%s/me/watchlist?show_all=true&product=%s&per_page=500"
    }

    /**
     * Keyed by the same fixed id that getCollection gives the default collection it builds.
     */
    private val collectionStorage = VimeoOTTLocalStorage.CollectionStorage(MY_LIST_COLLECTION_FAKE_ID)

    /**
     * Holds items in fetch order, with newly added items put at the front; isOnMyList checks only
     * this list.
     */
    val cache: ArrayList<Item> = arrayListOf()

    // Collection

    fun getCollection(): Single<Collection> {

        val productLink = PRODUCT_URI.format(Locale.US, productApiClient.product.id)
        // For product id 7, productLink ends in "/products/7" and is placed, as is, into the
        // product query parameter of the watchlist URL.
        val watchlistUrl = WATCHLIST_URI.format(Locale.US, VHXApplication.preferences.baseUrl, productLink)

        return collectionStorage.get()
            .onErrorResumeNext {
                val defaultCollection = Collection(
                    MY_LIST_COLLECTION_FAKE_ID,
                    VHXApplication.getString(R.string.general_section_my_list_text),
                    slug = VHXApplication.getString(R.string.my_list_slug),
                    type = CollectionType.DYNAMIC,
                    links = CollectionLinks(watchlistUrl, watchlistUrl, watchlistUrl)
                )

                collectionStorage.save(defaultCollection)
            }
            .flatMap {
                // check if is valid collection
                if (it.links.items?.href.isNullOrBlank() || it.slug == null || it.type == CollectionType.PLAYLIST) {
                    val fixedCollection = it.copy(
                        slug = VHXApplication.getString(R.string.my_list_slug),
                        type = CollectionType.DYNAMIC,
                        links = CollectionLinks(watchlistUrl, watchlistUrl, watchlistUrl)
                    )
                    collectionStorage.save(fixedCollection)
                } else {
                    Single.just(it)
                }
            }
    }

    // Items

    fun fetchMyListItems(page: Int): Single<ItemListPage<Item>> = productApiClient.productRemoteAPIClient.getWatchlist(page = page)
        .flatMap {
            // Page 1 starts a fresh list, so the cache is emptied before its items go in; later
            // pages append.
            if (page == 1) {
                cache.clear()
            }

            cache.addAll(it.items)
            collectionStorage.saveItems(it, page)
        }
        .subscribeOn(Schedulers.io())

    fun refreshMyList() :Single<CollectionWithItems> {
        // Stored items are cleared first so pages past the first don't outlive the refresh, since
        // only page 1 is fetched again.
        return collectionStorage.clearItems()
            .andThen(fetchMyListItems(1))
            .flatMap{ listPage ->
                getCollection().map { CollectionWithItems(it, listPage) }
            }
    }

    fun isOnMyList(itemId: Long) = cache.any { it.id == itemId }

    fun isOnMyList(item: Item) = isOnMyList(item.id)

    // One item

    fun addToWatchlist(item: Item, parentCollectionId: Long?, screen: Screen): Completable {
        val params = HashMap<String, String>()

        if (item is Video) {
            // A Video with no self href sends an empty string.
            params["video"] = item.links.self.href ?: ""
        } else if (item is Collection) {
            params["collection"] = item.links.self?.href ?: ""
        }

        // concatWith runs the storage update only after the remote call completes, so a remote
        // failure leaves storage and cache unchanged and sends no event.
        return productApiClient.productRemoteAPIClient.addToWatchList(params)
                .concatWith(collectionStorage.addItem(item))
                .doOnComplete {
                    cache.add(0, item)
                    when (item) {
                        is Collection -> {
                            AnalyticsClient.sendEvent(PlatformEventType.ADD_MY_LIST, screen, item.id, null)
                        }
                        is Video -> {
                            // The first non-null id wins: the given parent, then the up-next
                            // collection, then the canonical collection, then its parent.
                            val collectionId = parentCollectionId
                                ?: item.upNextCollection?.id
                                ?: item.canonicalCollection?.id
                                ?: item.canonicalCollection?.parent?.id

                            AnalyticsClient.sendEvent(PlatformEventType.ADD_MY_LIST, screen, collectionId, item.id)
                        }
                    }
                }
    }

    fun removeFromWatchlist(item: Item, parentCollectionId: Long?, screen: Screen): Completable {
        // For an item that is neither Video nor Collection, both links are null.
        val itemLink = (item as? Video)?.links?.self?.href
        val collectionLink = (item as? Collection)?.links?.self?.href

        return productApiClient.productRemoteAPIClient.removeFromWatchList(itemLink, collectionLink)
                .concatWith(collectionStorage.deleteItem(item))
                .doOnComplete {
                    // Removes every cached entry with this id, duplicates included.
                    cache.removeAll { it.id == item.id }
                    when (item) {
                        is Collection -> {
                            AnalyticsClient.sendEvent(PlatformEventType.RM_MY_LIST, screen, item.id, null)
                        }
                        is Video -> {
                            val collectionId = parentCollectionId
                                ?: item.upNextCollection?.id
                                ?: item.canonicalCollection?.id
                                ?: item.canonicalCollection?.parent?.id

                            AnalyticsClient.sendEvent(PlatformEventType.RM_MY_LIST, screen, collectionId, item.id)
                        }
                    }
                }
    }

    fun clearCache(){
        cache.clear()
    }
}

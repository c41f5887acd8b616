/*
 * Builds Rx calls to the remote API through RestClient.apiServices() and
 * RestClient.publicApiService(), grouped by scope. withProduct returns a ProductRemoteAPIClient
 * that formats the product's URI once and passes it into the browse, video, collection, search,
 * resume and watchlist calls. That client also hands out collection and video clients, and the
 * collection client reads the product's site link through it. PurchaseRemoteApiClient and
 * PublicApi are singleton objects that take site ids, user ids and credentials from Branded and
 * the app preferences.
 */
package tv.vhx.api.client.remote

import io.reactivex.Single
import java.util.Locale
import tv.vhx.VHXApplication
import tv.vhx.api.ApiServices
import tv.vhx.api.RestClient
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.Product
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.video.Video
import tv.vhx.util.Branded

/**
 * Single source of call to retrieve data from the Remote API.
 * Returns parsed data classes, passing the API calls to the ApiServices.
 */
object VimeoOTTRemoteApiClient {

    /**
     * Formatted with a product id through %d, so id 42 gives a URI ending in products/42. The
     * service methods receive this full URI rather than a bare id.
     */
    private const val PRODUCT_URI = "https://api.ott-platform.example/products/%d"

    fun withProduct(product: Product) = ProductRemoteAPIClient(product)

    // entry point for product-scoped calls (browse, collections, videos, search, watchlist)
    class ProductRemoteAPIClient(val product: Product) {
        // Computed once at construction with Locale.US, so the id is written in ASCII digits
        // whatever the device locale is.
        val productURI = String.format(Locale.US, PRODUCT_URI, product.id)

        // The store type is inferred again on every call and sent with each browse request.
        fun items(page: Int, pageSize: Int) =
            RestClient.apiServices().getBrowse(productURI, page, pageSize, VHXApplication.StoreType.inferStoreType().value)


        fun collectionApi(collection: Collection) = CollectionRemoteApiClient(collection, this)

        fun videoApi(video: Video) = VideoRemoteApiClient(video)

        fun video(videoId: Long) = RestClient.apiServices().fetchVideoInfo(videoId, productURI)

        // Uses productId for the URI when it is not null, and this client's product otherwise. For
        // example, productId null with product id 7 formats a URI ending in products/7.
        fun upNextVideos(currentVideoId: Long, collectionId: Long?, productId: Long?) = RestClient.apiServices().fetchUpNextVideos(currentVideoId, collectionId, String.format(Locale.US, PRODUCT_URI, productId ?: product.id))

        fun collection(collectionId: Long) = RestClient.apiServices().fetchCollectionInfo(collectionId, productURI)

        /*
            <------------------------------------------------------------------------------------>

            Search
                - searchForVideos(query,page)
                - searchForVideos(cast,crew,genre,tag,page)
                - searchForCollections(query,page)
         */
        fun searchForVideos(query: String, page: Int = 1) = RestClient.apiServices().searchForVideos(productURI, query, page)
        // This overload runs a metadata search. Any of cast, crew, genre or tag may be null; each
        // is passed as is to metadataSearch.
        fun searchForVideos(cast: String?, crew: String?, genre: String?, tag: String?, page: Int = 1) = RestClient.apiServices().metadataSearch(productURI, cast, crew, genre, tag, page)
        fun searchForCollections(query:String, page:Int = 1) = RestClient.apiServices().searchForCollections(productURI, query, page)

        /*
        <------------------------------------------------------------------------------------------->

            Resume & Watchlist
                - getResume(pageSize,page) returns ItemListPage<Item>
                - getWatchlist(pageSize,page) returns ItemListPage<Item>

        */
        fun getResume(pageSize: Int = ApiServices.RESUME_PAGE_SIZE, page: Int = 1) = RestClient.apiServices().getWatching(productURI, pageSize, page)
        fun getWatchlist(pageSize: Int = ApiServices.WATCHLIST_PAGE_SIZE, page: Int = 1) =  RestClient.apiServices().getWatchlist(productURI, pageSize, page)

        /*
        <------------------------------------------------------------------------------------------->

            Watchlist changes
                - addToWatchList(params: HashMap) returns Completable
                - removeFromWatchList(videoUri,collectionUri) returns Completable

       */

        fun addToWatchList(params: HashMap<String, String>) = RestClient.apiServices().addToWatchlist(params)
        fun removeFromWatchList(videoUri: String?, collectionUri: String?) = RestClient.apiServices().removeFromWatchlist(videoUri, collectionUri)
    }

    // entry point for video calls
    class VideoRemoteApiClient(val video: Video) {

        /**
         * Adds offline_license=true as a query parameter. It is joined with & when the URL already
         * contains ?, and starts a new query with ? otherwise, so a/b?x=1 becomes
         * a/b?x=1&offline_license=true.
         */
        fun file(videoFileUrl: String) = if (videoFileUrl.contains("?")) RestClient.apiServices().fetchVideoUrl("${videoFileUrl}&offline_license=true") else RestClient.apiServices().fetchVideoUrl("${videoFileUrl}?offline_license=true")
    }

    // entry point for collection calls
    class CollectionRemoteApiClient(val collection: Collection, private val productRemoteAPIClient: ProductRemoteAPIClient) {
        /**
         * Collections with a positive id load their sub-collections; the others are loaded as
         * browse items through the product's site link.
         */
    fun resume() = RestClient.apiServices().getResumeFromCollection(collection.id)
    /**
     * In both branches, an empty string is used when the collection's items link or the product's
     * site link is missing.
     */
    fun items(page: Int = 1, pageSize :Int = 50) : Single<ItemListPage<Item>>{
            return  if (collection.id > 0) {
                RestClient.apiServices().fetchSubCollections(this.collection.links.items?.href ?: "", page, pageSize)
            } else {
               RestClient.apiServices().getBrowseItems(this.collection.links.items?.href ?: "",this@CollectionRemoteApiClient.productRemoteAPIClient.product.links?.site?.href ?: "", page, pageSize)
            }
        }
    }

    object PurchaseRemoteApiClient {
        fun items(siteId: String, productId: Long, page: Int) = RestClient.apiServices().purchaseItems(siteId, productId, page)
        /**
         * When no user id is stored, no request is made; the Single emits an empty ItemListPage
         * instead.
         */
        fun purchases(page: Int) = VHXApplication.preferences.getUserId()?.let {
            RestClient.apiServices().fetchPurchases(siteId= Branded.siteId.toString(), userId = it, page = page)
        } ?: Single.just(ItemListPage<Purchase>())

        /**
         * Sends the store type, inferred at call time, together with the site and product ids.
         */
        fun access(siteId: String, productId: Long) = RestClient.apiServices().purchaseAccess(siteId, productId, VHXApplication.StoreType.inferStoreType().value)
    }

    // entry point for the general public api
    object PublicApi {
        //OAuth
        fun getAuthenticationCode() = RestClient.publicApiService().authenticateByCode(RestClient.getClientCredentials())
        /**
         * The client id and secret default to the Branded OAuth credentials, and callers may pass
         * others.
         */
        fun fetchOAuthToken(code: String, clientId: String = Branded.oauthClientId, clientSecret: String = Branded.oauthClientSecret)= RestClient.publicApiService().fetchOAuthToken(code, clientId, clientSecret)
        /**
         * The site id defaults to the Branded site id as a string.
         */
        fun getSegmentSettings(siteId: String = Branded.siteId.toString()) = RestClient.publicApiService().getSegmentSettings(siteId)
        fun getMarketingOpInDefault() = RestClient.publicApiService().getMarketingOptInDefault()
    }
}

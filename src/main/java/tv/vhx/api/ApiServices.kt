package tv.vhx.api

import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url
import tv.vhx.api.models.Customer
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.purchase.PurchaseAccessResponse
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.VideoFile

interface ApiServices {

    /**
     * Default per_page values for paged endpoints. The watchlist default is ten times the others,
     * so one call returns up to 500 items.
     */
    companion object {
        const val RESUME_PAGE_SIZE = 50
        const val SEARCH_PAGE_SIZE = 50
        const val WATCHLIST_PAGE_SIZE = 500
        const val PURCHASES_PAGE_SIZE = 50
    }

    /**
     * Fetch collection info
     */
    @GET("/collections/{id}")
    fun fetchCollectionInfo(
        @Path("id") collectionId: Long,
        @Query("product", encoded = true) url: String
    ): Single<Collection>

    /**
     * Fetch list of purchases for user.
     */
    @GET("/sites/{site_id}/users/{user_id}/products?purchase_type=purchase,rental")
    fun fetchPurchases(
        @Path("site_id") siteId: String,
        @Path("user_id") userId: String,
        @Query("page") page: Int = 1,
        @Query("per_page") pageSize: Int = PURCHASES_PAGE_SIZE
    ): Single<ItemListPage<Purchase>>

    /**
     * Fetch user's customer data
     */
    @GET("/sites/{site_id}/users/{user_id}/customer")
    fun fetchCustomer(
        @Path("site_id") siteId: String,
        @Path("user_id") userId: String
    ): Single<Customer>

    /**
     * Fetch list of sub-collections from the given url
     */
    @GET
    fun fetchSubCollections(
        @Url url: String,
        @Query("page") page: Int,
        @Query("per_page") pageSize: Int = 50,
        @Query("include_embedded") includeEmbedded: Boolean = true,
        @Query("extras") extras: Boolean = true
    ): Single<ItemListPage<Item>>

    /**
     * Fetch a model's video files
     */
    @GET
    fun fetchVideoUrl(@Url url: String): Single<List<VideoFile>>

    /**
     * Fetch list of up next videos.
     */
    @GET("/videos/{id}/up_next")
    fun fetchUpNextVideos(
        @Path("id") videoId: Long,
        @Query("collection") collectionId: Long?,
        @Query("product", encoded = true) url: String
    ): Single<List<Video>>

    /**
     * Fetch information on a video item
     */
    @GET("/videos/{id}")
    fun fetchVideoInfo(
        @Path("id") videoId: Long,
        @Query("product", encoded = true) url: String
    ): Single<Video>

    /**
     * Search for videos
     */
    @GET("/videos")
    fun searchForVideos(
        @Query("product", encoded = true) url: String,
        @Query("query") query: String,
        @Query("page") page: Int = 1,
        @Query("per_page") pageSize: Int = SEARCH_PAGE_SIZE
    ): Single<ItemListPage<Item>>

    /**
     * Get an extensive list of search results for videos
     */
    @GET("/videos?metadata_search=1")
    fun metadataSearch(
        @Query("product", encoded = true) product: String? = null,
        @Query("casts") cast: String? = null,
        @Query("crew") crew: String? = null,
        @Query("genres") genre: String? = null,
        @Query("tags") tag: String? = null,
        @Query("page") page: Int = 1,
        @Query("per_page") pageSize: Int = SEARCH_PAGE_SIZE
    ): Single<ItemListPage<Item>>

    /**
     * Search for collections
     */
    @GET("/collections")
    fun searchForCollections(
        @Query("product", encoded = true) url: String,
        @Query("query") query: String,
        @Query("page") page: Int = 1,
        @Query("per_page") pageSize: Int = SEARCH_PAGE_SIZE
    ): Single<ItemListPage<Item>>

    /**
     * Get list of collections for the browse page
     */
    @GET("/browse")
    fun getBrowse(
        @Query("product", encoded = true) url: String,
        @Query("page") page: Int,
        @Query("per_page") pageSize: Int,
        @Query("store_type") storeType: String,
        @Query("show_all") showAll: Boolean = true,
        @Query("include_products") includeProducts: Boolean = true
    ): Single<ItemListPage<Collection>>

    /**
     * Loads items from a full URL. The site, page and per_page parameters are appended as query
     * parameters. The default per_page of 50 is written inline, like fetchSubCollections, and is
     * not tied to the constants above.
     */
    @GET
    fun getBrowseItems(
        @Url url: String,
        @Query("site") site: String,
        @Query("page") page: Int,
        @Query("per_page") pageSize: Int = 50
    ): Single<ItemListPage<Item>>

    /**
     * Retrieve a list of all videos in the user's watchlist.
     */
    @GET("/me/watchlist?show_all=true")
    fun getWatchlist(
        @Query("product", encoded = true) product: String,
        @Query("per_page") pageSize: Int = WATCHLIST_PAGE_SIZE,
        @Query("page") page: Int = 1
    ): Single<ItemListPage<Item>>

    /**
     * Retrieve a list of the last videos the user has seen to display as
     * a list of videos which they can resume.
     */
    @GET("/me/watching")
    fun getWatching(
        @Query("product", encoded = true) url: String,
        @Query("per_page") pageSize: Int = RESUME_PAGE_SIZE,
        @Query("page") page: Int = 1
    ): Single<ItemListPage<Item>>

    /**
     * Get info on whether the current customer has access to the input {product_id}
     * within the context of the current {site_id}
     */
    @GET("/sites/{site_id}/products/{product_id}/stores/{store}/access")
    fun purchaseAccess(
        @Path("site_id") siteId: String,
        @Path("product_id") productId: Long,
        @Path("store") store: String
    ): Single<PurchaseAccessResponse>

    /**
     * Only page is sent, so the server decides how many items each page holds. Without a page
     * argument, the first page is requested.
     */
    @GET("/sites/{site_id}/products/{product_id}/items")
    fun purchaseItems(
        @Path("site_id") siteId: String,
        @Path("product_id") productId: Long,
        @Query("page") page: Int = 1
    ): Single<ItemListPage<Item>>

    /**
     * Takes no paging parameters, so only whatever the server returns for a single request is
     * loaded.
     */
    @GET("/collections/{id}/watching")
    fun getResumeFromCollection(@Path("id") id: Long): Single<ItemListPage<Video>>

    /**
     * Add an item to the watchlist
     */
    @PUT("/me/watchlist")
    fun addToWatchlist(@Body body: Map<String, String>): Completable

    /**
     * Remove item from watchlist
     */
    @DELETE("/me/watchlist")
    fun removeFromWatchlist(
        @Query("video") videoUri: String?,
        @Query("collection") collectionUri: String?
    ): Completable

    /**
     * Report a video comment
     */
    @FormUrlEncoded
    @POST("/comments/{id}/report")
    fun reportComment(
        @Path("id") commentId: Long,
        @Field("unnecessary") unnecessary: String? = null
    ): Completable
}

/*
 * Checks the product client's browse page and its video and collection searches against the test
 * server and local storage. Browse is fetched twice, so the second answer shows whether a refresh
 * rewrites the collections' item links again. Those links are then compared with what
 * CollectionStorage keeps for the same ids. The search checks cover both the order of the returned
 * ids and the model type of each result.
 */
package tv.vhx.api.client

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import tv.vhx.AppTest
import tv.vhx.api.client.local.VimeoOTTLocalStorage
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.video.Video
import tv.vhx.lists.mylist.MyListManager
import tv.vhx.util.download.manager.getProductApiClient

class ProductApiClientTest : AppTest() {

    /**
     * A custom getter, so getProductApiClient() is called on every access.
     */
    private val client get() = getProductApiClient()

    @Test
    fun browsePrependsMyListAndResumeAndStoresRewrittenLinksOnce() {
        client.items(1).blockingGet()
        val page = client.items(1).blockingGet() // a refresh must not add the parameters again
        assertEquals(listOf(-2L, -1L, 10L, 11L, 14L, 15L, 16L), page.items.map { it.id })
        // Counting the matches, rather than only finding one, catches a refresh that appends the
        // query a second time. The href itself is the assertion message.
        page.items.forEach { assertEquals(it.links.items?.href, 1, Regex("include_products=true&store_type=google").findAll(it.links.items!!.href!!).count()) }
        assertEquals("${server.baseUrl}/collections/10/items?include_products=true&store_type=google", page.items[2].links.items?.href)
        // Index 0 is the prepended My List entry; its rewritten link must equal what local storage
        // kept under MyListManager's id.
        assertEquals(page.items[0].links.items, VimeoOTTLocalStorage.CollectionStorage(MyListManager.MY_LIST_COLLECTION_FAKE_ID).get().blockingGet().links.items)
        assertEquals(page.items[2].links.items, VimeoOTTLocalStorage.CollectionStorage(10).get().blockingGet().links.items)
    }

    @Test
    fun searchesVideosCollectionsAndMetadata() {
        fun ids(page: ItemListPage<Item>) = page.items.map { it.id }
        val videos = client.searchForVideos("harbour").blockingGet()
        assertEquals(listOf(112L, 203L), ids(videos))
        assertTrue(videos.items.all { it is Video })
        val collections = client.searchCollections("night").blockingGet()
        assertEquals(listOf(11L, 12L, 13L), ids(collections))
        assertTrue(collections.items.all { it is Collection })
        // Passing several terms together narrows the video search to a single result.
        assertEquals(listOf(114L), ids(client.searchForVideos("Lena Ortiz", "Priya Natarajan", "Drama", "harbour").blockingGet()))
    }
}

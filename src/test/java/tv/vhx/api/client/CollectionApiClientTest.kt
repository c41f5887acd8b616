/*
 * Tests the collection API client's choice between stored and remote data. get() returns the
 * stored collection unless forced to go remote, and items() emits the stored page first and then
 * the remote page, saving the remote page for next time. Stored items keep page order whatever
 * order the pages were saved in, and a failing remote call yields an empty page. Storage calls run
 * through onIo because Room refuses the main thread.
 */
package tv.vhx.api.client

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import tv.vhx.AppTest
import tv.vhx.api.client.local.VimeoOTTLocalStorage
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.Link
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionLinks
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.video.Video
import tv.vhx.util.download.manager.getProductApiClient

class CollectionApiClientTest : AppTest() {

    /**
     * A getter, so each use calls getProductApiClient again.
     */
    private val client get() = getProductApiClient()

    @Test
    fun getPrefersStoredUnlessForcedAndItemsGiveStoredThenRemotePage() {
        // Links pointing at the local server, so that a forced get of collection 14 fetches it
        // from there.
        val links = CollectionLinks("${server.baseUrl}/collections/14", "${server.baseUrl}/collections/14/items", "")
        // A stored copy with a name that differs from the server's, to show where each answer came
        // from.
        onIo { client.productStorage.collection(14).save(Collection(14, "Stale", links = links)).blockingGet() }
        assertEquals("Stale", client.collection(14).get().blockingGet().name)
        assertEquals("Short Films", client.collection(14).get(true).blockingGet().name)
        // The forced fetch replaced the stored copy, so an unforced get now returns the server's
        // name.
        assertEquals("Short Films", client.collection(14).get().blockingGet().name)

        // The 24 video ids the server lists for collection 14.
        val shorts = (201L..224L).toList()
        // The first items() emits the empty stored page, then the remote page.
        assertEquals(listOf(emptyList(), shorts), client.collection(14).items().toList().blockingGet().map { p -> p.items.map { it.id } })
        // The second items() emits the page saved by the first as its stored page.
        assertEquals(listOf(shorts, shorts), client.collection(14).items().toList().blockingGet().map { p -> p.items.map { it.id } })
        // a failing remote call gives an empty page, not an error
        assertTrue(client.collection(999).items(2).blockingFirst().items.isEmpty())

        signIn()
        // Resume needs a signed-in user; for collection 11 it returns only item 112.
        assertEquals(listOf(112L), client.collection(11).resume().blockingGet().items.map { it.id })
    }

    @Test
    fun storedItemsFollowPageOrderWhateverTheSaveOrder() {
        val storage = VimeoOTTLocalStorage.CollectionStorage(16)
        // Each page holds one Video per id, with a self link so it can be stored.
        fun page(vararg ids: Long) = ItemListPage<Item>(ids.size, 3, null, ids.map { id -> Video().apply { this.id = id; links.self = Link("v$id") } })
        onIo {
            storage.save(Collection(16, "Movies")).blockingGet()
            // Page 2 is saved before page 1, so the order read back has to come from the page
            // numbers.
            storage.saveItems(page(3), 2).blockingGet()
            storage.saveItems(page(1, 2), 1).blockingGet()
        }
        assertEquals(listOf(1L, 2L, 3L), onIo { storage.items().blockingGet() }.map { it.id })
    }

    @Test
    fun anUnstoredCollectionsItemsComeFromTheServer() {
        // Nothing is stored for collection 12, so the stored page is empty and the items come from
        // the remote page.
        assertEquals(listOf(emptyList(), listOf(111L, 112L, 113L)), client.collection(12).items().toList().blockingGet().map { p -> p.items.map { it.id } })
    }
}

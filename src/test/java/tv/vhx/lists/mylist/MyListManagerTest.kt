/*
 * Tests MyListManager against the test server. The first test loads a signed-in user's list, adds
 * and removes items, refreshes, and checks the server, the local CollectionStorage copy and the
 * analytics events that follow. The second test checks how getCollection builds the default
 * my-list collection, and how it rewrites a stored one whose slug, type and items link differ.
 * Every Rx result is awaited with blocking calls, and storage reads run through onIo. In the first
 * test the calls must keep their order: getCollection runs before fetchMyListItems, and the add
 * and remove calls run before refreshMyList.
 */
package tv.vhx.lists.mylist

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import tv.vhx.AppTest
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient.VideoApiClient.FetchPriorityStrategy.REMOTE
import tv.vhx.api.client.local.VimeoOTTLocalStorage.CollectionStorage
import tv.vhx.api.client.onIo
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionLinks
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.lists.mylist.MyListManager.Companion.MY_LIST_COLLECTION_FAKE_ID
import tv.vhx.util.download.manager.getProductApiClient

class MyListManagerTest : AppTest() {

    /**
     * This is a getter, so each use calls getProductApiClient again instead of keeping one
     * instance from construction.
     */
    private val client get() = getProductApiClient()

    @Test
    fun fetchesAddsAndRemovesWithAnalytics() {
        val user = signIn()
        val manager = MyListManager(client)
        manager.getCollection().blockingGet() // the browse feed stores it first
        // Page 1 of this user's list on the test server holds 121 and then 11, and after the fetch
        // isOnMyList(121) is true.
        assertEquals(listOf(121L, 11L), manager.fetchMyListItems(1).blockingGet().items.map { it.id })
        assertTrue(manager.isOnMyList(121))

        // The video is fetched remotely so that a full Video is passed in; the item to remove is
        // taken from the manager's own cache.
        manager.addToWatchlist(client.video(102).get(REMOTE).blockingFirst(), null, Screen.BROWSE).blockingAwait()
        manager.removeFromWatchlist(manager.cache.first { it.id == 11L }, null, Screen.BROWSE).blockingAwait()
        // The added video goes to the head of the server's watchlist, ahead of 121, and 11 is gone
        // from it.
        assertEquals(listOf(102L, 121L), server.watchlist(user))
        assertTrue(manager.isOnMyList(102))
        assertFalse(manager.isOnMyList(11))

        // Refreshing returns the collection under the fake id with the server's order, and the
        // same order is written to storage.
        val refreshed = manager.refreshMyList().blockingGet()
        assertEquals(MY_LIST_COLLECTION_FAKE_ID, refreshed.collection.id)
        assertEquals(listOf(102L, 121L), refreshed.items.items.map { it.id })
        assertEquals(listOf(102L, 121L), onIo { CollectionStorage(MY_LIST_COLLECTION_FAKE_ID).items().blockingGet() }.map { it.id })

        // Returns the first analytics event the server received under the given name, or null.
        fun event(name: String) = server.analyticsEvents.firstOrNull { it["name"]?.asString == name }
        // Analytics events arrive asynchronously, so the test waits until both are present before
        // reading them.
        idleUntil { event("addwatchlist") != null && event("removewatchlist") != null }
        assertEquals(listOf(16L, 102L), event("addwatchlist")!!.let { listOf(it["collection_id"].asLong, it["video_id"].asLong) })
        // Item 11 is reported by its own id as collection_id, and the remove event carries no
        // video_id.
        assertEquals(11L, event("removewatchlist")!!["collection_id"].asLong)
        assertNull(event("removewatchlist")!!["video_id"])
    }

    @Test
    fun buildsTheDefaultCollectionAndFixesAnInvalidStoredOne() {
        // A fresh manager with nothing stored builds the default: the fake id, the localized name,
        // slug "my-list" and type DYNAMIC.
        val built = MyListManager(client).getCollection().blockingGet()
        assertEquals(listOf(MY_LIST_COLLECTION_FAKE_ID, app.getString(R.string.general_section_my_list_text), "my-list", CollectionType.DYNAMIC),
            listOf(built.id, built.name, built.slug, built.type))
        // The items link points at the server's /me/watchlist with show_all and a product query
        // parameter.
        val watchlist = built.links.items!!.href!!
        assertTrue(watchlist, watchlist.startsWith("${server.baseUrl}/me/watchlist?show_all=true&product="))

        val videos = listOf(101L, 102L, 111L).map { client.video(it).get(REMOTE).blockingFirst() }
        // A stored collection that is invalid on purpose: PLAYLIST type, placeholder links and two
        // items.
        onIo { CollectionStorage(MY_LIST_COLLECTION_FAKE_ID).save(Collection(MY_LIST_COLLECTION_FAKE_ID, "Mine", slug = "mine", type = CollectionType.PLAYLIST, links = CollectionLinks("m", "m", "m")).apply { items = videos.take(2) }).blockingGet() }
        val fixed = MyListManager(client).getCollection().blockingGet()
        // The stored name "Mine" is kept, while slug, type and the items link are reset to the
        // defaults.
        assertEquals(listOf("Mine", "my-list", CollectionType.DYNAMIC, watchlist), listOf(fixed.name, fixed.slug, fixed.type, fixed.links.items?.href))
        val stored = CollectionStorage(MY_LIST_COLLECTION_FAKE_ID).get().blockingGet()
        // The correction is also written back to storage, not only returned.
        assertEquals(listOf(CollectionType.DYNAMIC, watchlist), listOf(stored.type, stored.links.items?.href))
        // An added item goes after the stored ones.
        CollectionStorage(MY_LIST_COLLECTION_FAKE_ID).addItem(videos[2]).blockingAwait()
        assertEquals(listOf(101L, 102L, 111L), onIo { CollectionStorage(MY_LIST_COLLECTION_FAKE_ID).items().blockingGet() }.map { it.id })
    }
}

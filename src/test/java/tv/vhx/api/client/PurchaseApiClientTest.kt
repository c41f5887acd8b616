/*
 * Exercises PurchaseApiClient: listing purchases from the server, the access flags it records in
 * preferences, the rows it writes to the paged local table, item and per-video lookups, and
 * deletion. The second test seeds PurchaseStorage directly while the server refuses the list. The
 * stored purchases are then served instead, and a rental with no expiry gets one filled in.
 * Storage reads are wrapped in onIo.
 */
package tv.vhx.api.client

import androidx.room.paging.LimitOffsetDataSource
import java.time.Instant
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import tv.vhx.AppTest
import tv.vhx.api.client.VimeoOTTApiClient.VideoApiClient.FetchPriorityStrategy.LOCAL
import tv.vhx.api.client.local.VimeoOTTLocalStorage.PurchaseStorage
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.util.download.manager.getProductApiClient

class PurchaseApiClientTest : AppTest() {

    private val purchases = VimeoOTTApiClient.PurchaseApiClient

    @Test
    fun listsStoresItemsAccessAndDeletes() {
        signIn()
        server.setAccess(501, true)
        server.setAccess(502, true)
        val page = purchases.getPurchases().blockingGet()
        assertEquals(listOf(501L, 502L), page.items.map { it.id })
        // expiresAt is a Date; comparing epoch milliseconds checks the parsed instant exactly,
        // whatever the time zone.
        assertEquals(Instant.parse("2030-01-01T00:00:00Z").toEpochMilli(), page.items[1].expiresAt?.time)
        assertTrue(preferences.getPurchaseAccess(501) && preferences.getPurchaseAccess(502))
        // The paged source is cast to Room's LimitOffsetDataSource so that loadRange can read the
        // first ten stored rows directly.
        @Suppress("UNCHECKED_CAST")
        val stored = onIo { (purchases.getPurchasesDataSource().create() as LimitOffsetDataSource<Purchase>).loadRange(0, 10) }
        assertEquals(listOf(502L, 501L), stored.map { it.id }) // newest first

        assertEquals(listOf(13L), purchases.items(502, 1).blockingGet().items.map { it.id })
        // Called only for its side effect: the purchase infos it stores are what
        // getPurchaseInfosForVideo(101) finds below.
        purchases.items(501, 1).blockingGet()
        assertEquals(listOf(13L), onIo { purchases.getPurchaseInfos(502).blockingGet() }.map { it.itemId })
        assertEquals(listOf(501L), onIo { purchases.getPurchaseInfosForVideo(101).blockingGet() }.map { it.purchaseId })
        assertEquals(true, purchases.access(501).blockingGet().hasAccess)

        purchases.deletePurchase(501).blockingAwait()
        // After deletion the stored purchase is gone, and video 101, reached through purchase 501,
        // can no longer be read locally either.
        assertTrue(runCatching { purchases.getPurchase(501).blockingGet() }.isFailure)
        assertTrue(runCatching { getProductApiClient().video(101).get(LOCAL).blockingFirst() }.isFailure)
        // Deleting 501 leaves the other purchase untouched.
        assertEquals("Night Shift: Season 2", purchases.getPurchase(502).blockingGet().name)
    }

    @Test
    fun storedListServesWhenServerRefusesAndRentalsGetDefaultExpiry() {
        preferences.setUserId("1001") // without the user's token the server refuses the list
        val now = System.currentTimeMillis()
        fun purchase(id: Long, type: String, expires: Date? = null) = Purchase().apply { this.id = id; purchaseType = type; expiresAt = expires }
        // Three cases are seeded: a rental with no expiry, a purchase with none, and a rental that
        // expired one second ago.
        PurchaseStorage.save(listOf(purchase(600, "rental"), purchase(601, "purchase"), purchase(602, "rental", Date(now - 1000)))).blockingAwait()

        val listed = purchases.getPurchases().blockingGet().items.associateBy { it.id }
        assertEquals(setOf(600L, 601L, 602L), listed.keys)
        // The filled-in expiry is checked within a 60 000 ms window, which allows for the time the
        // call takes after now was read.
        assertTrue(listed.getValue(600).expiresAt!!.time - now in 260_000_000L..260_060_000L)
        assertNull(listed.getValue(601).expiresAt)
        // Only 602 counts as expired: 600's filled-in expiry lies ahead, and 601 has no expiry at
        // all.
        assertEquals(listOf(602L), purchases.getExpiredPurchases().blockingGet().map { it.id })
        // The filled-in expiry is also written back to storage, not only set on the returned copy.
        assertTrue(onIo { PurchaseStorage.get(600).blockingGet() }.expiresAt != null)
    }
}

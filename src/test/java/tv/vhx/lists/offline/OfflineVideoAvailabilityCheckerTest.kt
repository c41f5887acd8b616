/*
 * Tests OfflineVideoAvailabilityChecker.check, which runs asynchronously. Each test therefore
 * waits with idleUntil until the stored offline videos reach the expected set. The first test sets
 * up three completed downloads: one with an expired license, one inside an expired purchase and
 * one still valid. The second test has episodes that reach an expired rental only through the
 * rental's season collection.
 */
package tv.vhx.lists.offline

import java.io.File
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import tv.vhx.AppTest
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.local.VimeoOTTLocalStorage.PurchaseStorage
import tv.vhx.api.client.onIo
import tv.vhx.api.models.Link
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.Video
import tv.vhx.util.download.manager.getProductApiClient

class OfflineVideoAvailabilityCheckerTest : AppTest() {

    @Test
    fun removesDownloadsOfExpiredLicencesAndExpiredPurchases() {
        val offline = VimeoOTTApiClient.offlineContentApi
        val now = System.currentTimeMillis()
        // Each file gets content so that exists() shows whether check deleted it.
        val files = (111L..113L).associateWith { File(app.filesDir, "offline-$it").apply { writeText("x") } }
        onIo {
            files.forEach { (id, file) -> offline.save(OfflineVideo(id, path = file.path, status = OfflineVideo.STATUS_COMPLETED)) }
            // The license of 111 ran out a second ago, while that of 113 ends 100 seconds from
            // now.
            offline.updateLicense(111, null, null, null, now - 1000, null)
            offline.updateLicense(113, null, null, null, now + 100_000, null)
            // Purchase 600 expired a second ago and holds video 112; 112 has no license entry of
            // its own.
            PurchaseStorage.save(Purchase().apply { id = 600; expiresAt = Date(now - 1000) }).blockingAwait()
            PurchaseStorage.saveItems(600, listOf(Video().apply { id = 112; links.self = Link("v112") })).blockingAwait()
        }
        // The access flag is set so the test can see check clear it.
        preferences.setPurchaseAccess(600, true)

        OfflineVideoAvailabilityChecker.check()
        idleUntil { onIo { offline.getAllVideos().blockingGet() }.map { it.id } == listOf(113L) }
        // The files of 111 and 112 are deleted along with their records; the file of 113 stays.
        assertEquals(listOf(false, false, true), files.values.map { it.exists() })
        assertFalse(preferences.getPurchaseAccess(600))
    }

    @Test
    fun removesTheEpisodesOfAnExpiredSeasonRental() {
        // Access is granted so the server returns rental 502 and its items.
        signIn()
        server.setAccess(502, true)
        val offline = VimeoOTTApiClient.offlineContentApi
        onIo {
            val rental = VimeoOTTApiClient.PurchaseApiClient.getPurchases().blockingGet().first { it.id == 502L }
            VimeoOTTApiClient.PurchaseApiClient.items(502, 1).blockingGet() // the season, collection 13
            // Loading the season's items stores episodes 114 and 115, which links them to the
            // rental.
            getProductApiClient().collection(13).items().blockingLast() // its episodes 114 and 115
            // Only the local copy is expired; the server still grants access.
            PurchaseStorage.save(rental.apply { expiresAt = Date(System.currentTimeMillis() - 1000) }).blockingAwait()
            listOf(111L, 114L, 115L).forEach { offline.save(OfflineVideo(it, status = OfflineVideo.STATUS_COMPLETED)) }
        }

        OfflineVideoAvailabilityChecker.check()
        // 114 and 115 go through the chain from rental to season to episode, while 111 belongs to
        // none of them and stays.
        idleUntil { onIo { offline.getAllVideos().blockingGet() }.map { it.id } == listOf(111L) }
    }
}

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

class OfflineVideoAvailabilityCheckerTest : AppTest() {

    @Test
    fun removesDownloadsOfExpiredLicencesAndExpiredPurchases() {
        val offline = VimeoOTTApiClient.offlineContentApi
        val now = System.currentTimeMillis()
        val files = (111L..113L).associateWith { File(app.filesDir, "offline-$it").apply { writeText("x") } }
        onIo {
            files.forEach { (id, file) -> offline.save(OfflineVideo(id, path = file.path, status = OfflineVideo.STATUS_COMPLETED)) }
            offline.updateLicense(111, null, null, null, now - 1000, null)
            offline.updateLicense(113, null, null, null, now + 100_000, null)
            PurchaseStorage.save(Purchase().apply { id = 600; expiresAt = Date(now - 1000) }).blockingAwait()
            PurchaseStorage.saveItems(600, listOf(Video().apply { id = 112; links.self = Link("v112") })).blockingAwait()
        }
        preferences.setPurchaseAccess(600, true)

        OfflineVideoAvailabilityChecker.check()
        idleUntil { onIo { offline.getAllVideos().blockingGet() }.map { it.id } == listOf(113L) }
        assertEquals(listOf(false, false, true), files.values.map { it.exists() })
        assertFalse(preferences.getPurchaseAccess(600))
    }
}

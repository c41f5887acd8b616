/*
 * Tests the offline video store and DLManager downloading from the local server. Videos are queued
 * in download order; DLManager.onResume runs the queue, completing the free video and failing the
 * one whose access was taken away. The stored record then carries the file path, byte counts,
 * licence fields and completion state that the query methods report. At launch, DLManager.onCreate
 * fetches a download left running again from the start.
 */
package tv.vhx.api.client

import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import tv.vhx.AppTest
import tv.vhx.api.client.VimeoOTTApiClient.VideoApiClient.FetchPriorityStrategy.REMOTE
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.util.download.manager.DLManager
import tv.vhx.util.download.manager.getProductApiClient

class OfflineContentApiTest : AppTest() {

    /**
     * The shared offline store; every read and write goes through onIo.
     */
    private val offline = VimeoOTTApiClient.offlineContentApi

    /**
     * Looks up a video's file list on the server and returns the URL of its "sd" file; it throws
     * when there is none.
     */
    private fun sdFile(videoId: Long) = getProductApiClient().video(videoId).let { client ->
        client.file(client.get(REMOTE).blockingFirst().links.files!!.href!!).blockingGet().first { it.quality == "sd" }.url!!
    }

    @Test
    fun queuedDownloadsRunInOrderThenCarryPathLicenceAndCounts() {
        signIn()
        server.setAccess(42, true)
        // File URLs are fetched while access to 42 is granted, so that both can be looked up.
        val urls = listOf(111L, 101L).associateWith { sdFile(it) }
        server.setAccess(42, false) // the paid video's download is then refused
        // Each save takes the next download order, giving 1 and then 2 in queue order.
        onIo { urls.forEach { (id, url) -> offline.save(OfflineVideo(id, url = url, downloadOrder = offline.blockingGetNextDownloadOrder())) } }
        assertEquals(listOf(111L to 1, 101L to 2), onIo { offline.getAllVideos().blockingGet() }.map { it.id to it.downloadOrder })
        // The first queued download is the one with the lowest order.
        assertEquals(111L, onIo { offline.firstQueuedDownload().blockingGet() }.id)

        // Starts the queue; the paid video's download is refused and it is marked failed.
        DLManager.onResume()
        idleUntil { onIo { offline[101].blockingGet() }.status == OfflineVideo.STATUS_FAILED }
        val done = onIo { offline[111].blockingGet() }
        assertEquals(OfflineVideo.STATUS_COMPLETED, done.status)
        // The file on disk and the recorded byte count both equal the full size the server sends.
        assertEquals(listOf(2700L * 50, 2700L * 50), listOf(File(done.path!!).length(), done.currentBytes))
        assertEquals(listOf(111L), onIo { offline.completedDownloads().blockingGet() }.map { it.id })
        assertEquals(listOf(101L), onIo { offline.notCompletedDownloads().blockingGet() }.map { it.id })
        assertEquals(listOf(true, false), onIo { listOf(offline.hasCompleted(111).blockingGet(), offline.hasCompleted(101).blockingGet()) })
        // No download is still running, and both records are counted, failed or not.
        assertEquals(listOf(0, 2), onIo { listOf(offline.countRunningDownloads(), offline.countOfflineVideos().blockingGet()) })

        // The licence fields are stored on the record and read back unchanged, including the byte
        // array.
        onIo { offline.updateLicense(111, "https://licence.example", "merchant", "asset", 99L, byteArrayOf(7)) }
        val licensed = onIo { offline[111].blockingGet() }
        assertEquals(listOf("https://licence.example", "merchant", "asset", 99L), listOf(licensed.licenseUrl, licensed.merchant, licensed.assetId, licensed.expirationDate))
        assertArrayEquals(byteArrayOf(7), licensed.offlineLicenseId)

        // Deleting one video leaves the other in place.
        onIo { offline.delete(111) }
        assertFalse(onIo { offline.has(111).blockingGet() })
        assertTrue(onIo { offline.has(101).blockingGet() })
    }

    @Test
    fun aDownloadLeftRunningIsFetchedAgainFromTheStartAtLaunch() {
        signIn()
        val url = sdFile(111)
        // A record left running with 1000 bytes already written, as after a process ended
        // mid-download.
        onIo { offline.save(OfflineVideo(111, url = url, status = OfflineVideo.STATUS_RUNNING, currentBytes = 1000, totalBytes = 2700L * 50)) }

        // Launch restarts the download from the start: the finished file has the full size, not
        // the full size plus the 1000 bytes already recorded.
        DLManager.onCreate()
        idleUntil { onIo { offline[111].blockingGet() }.status == OfflineVideo.STATUS_COMPLETED }
        assertEquals(2700L * 50, File(onIo { offline[111].blockingGet() }.path!!).length())
    }
}

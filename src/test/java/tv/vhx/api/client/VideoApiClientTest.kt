/*
 * Covers the video client's three fetch strategies and its subtitle, up-next, file and play-state
 * calls. LOCAL reads only storage and fails when nothing is there. REMOTE fetches from the server
 * and stores what it gets. COMBINED emits the stored copy first and then the server's. The
 * play-state test shows how a server fetch is reconciled with the locally kept state, depending on
 * which one is newer.
 */
package tv.vhx.api.client

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import tv.vhx.AppTest
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient.VideoApiClient.FetchPriorityStrategy.COMBINED
import tv.vhx.api.client.VimeoOTTApiClient.VideoApiClient.FetchPriorityStrategy.LOCAL
import tv.vhx.api.client.VimeoOTTApiClient.VideoApiClient.FetchPriorityStrategy.REMOTE
import tv.vhx.api.client.local.VimeoOTTLocalStorage.VideoStorage
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.util.download.manager.getProductApiClient

class VideoApiClientTest : AppTest() {

    private val client get() = getProductApiClient()

    @Test
    fun getsVideoLocalRemoteCombinedWithSubtitlesUpNextAndFiles() {
        // Nothing has been stored yet, so a LOCAL read fails.
        assertTrue(runCatching { client.video(111).get(LOCAL).blockingFirst() }.isFailure)
        val pilot = client.video(111).get(REMOTE).blockingFirst()
        // The REMOTE fetch also stored the video, so LOCAL now finds it.
        assertEquals(listOf("Pilot", "Pilot"), listOf(pilot.name, client.video(111).get(LOCAL).blockingFirst().name))
        // Renaming the stored copy shows which of COMBINED's two emissions came from storage.
        onIo { VideoStorage.save(pilot.apply { name = "Stale" }) }
        assertEquals(listOf("Stale", "Pilot"), client.video(111).get(COMBINED).toList().blockingGet().map { it.name })

        assertEquals(listOf("English", "Español"), client.video(101).subtitles().blockingGet().map { it.label })
        assertEquals("en", onIo { client.subtitle(1).blockingGet() }.language)

        assertEquals(listOf(112L, 113L), client.video(111).upNextVideos().blockingGet().map { it.id })
        assertEquals(listOf(111L, 121L, 201L), client.video(102).upNextVideos(10, 0).blockingGet().map { it.id })

        // The files href is taken from the fetched video's links.
        assertEquals(listOf("hd", "sd"), client.video(111).file(pilot.links.files!!.href!!).blockingGet().map { it.quality })
    }

    @Test
    fun newerPlayStateWins() {
        signIn()
        // seconds() reads the kept play state; fetch() pulls the video from the server, which is
        // when a newer server play state can replace the local one.
        fun seconds() = client.video(112).playState().blockingGet().seconds
        fun fetch() = client.video(112).get(REMOTE).blockingFirst()
        assertEquals(600L, seconds()) // none stored: read from the server's copy and kept
        // A local update replaces the kept state at once.
        client.video(112).updatePlayState(900, 2640).blockingAwait()
        assertEquals(900L, seconds())
        fetch()
        assertEquals(900L, seconds()) // the server's state is older than the local one
        onIo { VHXApplication.database.playStates().save(PlayState(112, 5, 2640, 1)) }
        fetch()
        assertEquals(600L, seconds()) // now the server's is newer
    }
}

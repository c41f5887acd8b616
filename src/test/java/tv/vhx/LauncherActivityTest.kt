/*
 * One test launches with a deep-link intent and checks that the launcher forwards its data and
 * extra to HomeActivity and finishes. It then launches again and checks that the test server
 * received exactly one install event. The other test stores a completed download whose licence
 * expired a second earlier and waits until launch has removed every stored video.
 */
package tv.vhx

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.onIo
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.home.HomeActivity

class LauncherActivityTest : AppTest() {

    @Test
    fun phoneLaunchOpensHomeWithDeepLinkAndSendsInstallOnce() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://site.ott-platform.example/videos/101")).putExtra("fromSignOut", true)
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java, link).setup().get()

        val next = shadowOf(launcher).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, next.component!!.className)
        assertEquals(link.data, next.data)
        assertTrue(next.getBooleanExtra("fromSignOut", false))
        assertTrue(launcher.isFinishing)

        // A second launch must not send install again.
        Robolectric.buildActivity(LauncherActivity::class.java).setup()
        idleUntil { server.analyticsEvents.isNotEmpty() }
        // After the first event arrives, this leaves time for a late duplicate before counting.
        Thread.sleep(500)
        assertEquals(1, server.analyticsEvents.count { it["name"]?.asString == "install" })
    }

    @Test
    fun launchRemovesDownloadsWhoseLicenceExpired() {
        val offline = VimeoOTTApiClient.offlineContentApi
        onIo {
            offline.save(OfflineVideo(111, path = "gone", status = OfflineVideo.STATUS_COMPLETED))
            // The timestamp one second in the past marks this download's licence as already
            // expired.
            offline.updateLicense(111, null, null, null, System.currentTimeMillis() - 1000, null)
        }
        Robolectric.buildActivity(LauncherActivity::class.java).setup()
        // Passes only once launch has deleted every stored video.
        idleUntil { onIo { offline.getAllVideos().blockingGet() }.isEmpty() }
    }
}

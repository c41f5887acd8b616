/*
 * Tests the player on the phone home screen: picture-in-picture, the media-control broadcasts,
 * what happens to playback on leaving, and menu refreshes on cast sessions. play() signs in,
 * launches a home activity and waits until video 102 is playing; control() then drives playback
 * the way picture-in-picture buttons do. Picture-in-picture is reported as supported before each
 * test, and one test turns it off. MenuCountingHome lets a test count invalidateOptionsMenu calls.
 */
package tv.vhx

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import com.vimeo.player.chromecast.CastManager
import com.vimeo.player.chromecast.SimpleCastManagerListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import tv.vhx.VimeoOttPlayerActivity.Companion.ACTION_MEDIA_CONTROL
import tv.vhx.VimeoOttPlayerActivity.Companion.EXTRA_CONTROL_TYPE
import tv.vhx.home.HomeActivity
import tv.vhx.home.PhoneTest
import tv.vhx.video.playback.VHXVideoPlayer

/** The phone home, counting its menu refreshes. */
class MenuCountingHome : HomeActivity() {
    /**
     * Counts every menu refresh, including those made during setup, so tests reset it before
     * measuring.
     */
    var menuRefreshes = 0

    override fun invalidateOptionsMenu() {
        menuRefreshes++
        super.invalidateOptionsMenu()
    }
}

/**
 * Each test plays through the bound service, and service and home come from PhoneTest.
 */
class VimeoOttPlayerActivityTest : PhoneTest() {

    /**
     * Without this feature, userLeaving would not enter picture-in-picture and the
     * picture-in-picture tests would not apply.
     */
    @Before
    fun supportPictureInPicture() = shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)

    /** Plays a free video through the bound service. */
    private fun play(type: Class<out HomeActivity> = HomeActivity::class.java) = signIn().let {
        // type lets a test swap in MenuCountingHome; the returned controller drives the lifecycle
        // afterwards.
        launch(type).also {
            home.onItemSelected(video(102))
            idleUntil { home.currentPlayer?.isPlaying == true }
        }
    }

    /**
     * Valid only after play(), which waits until currentPlayer exists and is playing.
     */
    private val player: VHXVideoPlayer get() = home.currentPlayer!!

    /**
     * Sends the same broadcast a picture-in-picture button sends, with type as the requested
     * control, and runs the main looper so the activity handles it.
     */
    private fun control(type: Int) {
        app.sendBroadcast(Intent(ACTION_MEDIA_CONTROL).putExtra(EXTRA_CONTROL_TYPE, type))
        idle()
    }

    @Test
    fun pictureInPictureHidesControlsTakesPlayPauseAndCastSessionsRefreshTheMenu() {
        // userLeaving while playing enters picture-in-picture and hides the player controls.
        val controller = play(MenuCountingHome::class.java)
        controller.userLeaving()
        assertTrue(home.isInPictureInPictureMode)
        assertFalse(player.controls!!.isShowing)
        // Reported by hand so the activity applies its picture-in-picture state before the
        // controls are sent.
        home.onPictureInPictureModeChanged(true, Configuration())
        control(VimeoOttPlayerActivity.REQUEST_PAUSE)
        assertFalse(player.isPlaying)
        control(VimeoOttPlayerActivity.REQUEST_PLAY)
        assertTrue(player.isPlaying)

        // Reads the cast manager's private listener set to simulate a session start without a real
        // cast device.
        @Suppress("UNCHECKED_CAST")
        val listeners = CastManager::class.java.getDeclaredField("listeners").apply { isAccessible = true }
            .get(service.castManager) as Set<SimpleCastManagerListener>
        (home as MenuCountingHome).menuRefreshes = 0
        // Each registered listener is notified; exactly one menu refresh results, even if several
        // listeners are registered.
        listeners.forEach { it.onSessionStarted() }
        assertEquals(1, (home as MenuCountingHome).menuRefreshes)
    }

    @Test
    fun leavingPausesUnlessBackgroundAudioHandsPlaybackToTheService() {
        val controller = play()
        // Stopping with picture-in-picture available but not entered still pauses.
        controller.pause().stop()
        assertFalse(player.isPlaying)

        // A device without picture-in-picture pauses too.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false)
        controller.restart().resume()
        player.play()
        controller.pause().stop()
        assertFalse(player.isPlaying)

        controller.restart().resume()
        player.play()
        // With background audio on, stopping hands playback to the service, which keeps playing
        // and posts a foreground notification.
        preferences.setBackgroundAudio(true)
        controller.pause().stop()
        assertTrue(player.isPlaying)
        assertNotNull(shadowOf(service).lastForegroundNotification)
    }

    @Test
    fun thePictureInPictureButtonSendsTheControlItShows() {
        val controller = play()
        // Pausing while playing leaves a play button behind; the test checks that this stale
        // button is not the one sent.
        controller.pause().stop() // leaves an unsent play button
        controller.restart().resume()
        player.play()
        // While playing, userLeaving shows a pause button under the same request code.
        controller.userLeaving() // shows a pause button
        home.onPictureInPictureModeChanged(true, Configuration())
        // The button's intent, as the system finds it: extras don't tell PendingIntents apart.
        PendingIntent.getBroadcast(home, VimeoOttPlayerActivity.PIP_PLAY_PAUSE_CODE, Intent(ACTION_MEDIA_CONTROL), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_ONE_SHOT).send()
        // Only the pause button's control stopping the player shows that the latest button
        // replaced the stale play button's intent.
        idle()
        assertFalse(player.isPlaying)
    }
}

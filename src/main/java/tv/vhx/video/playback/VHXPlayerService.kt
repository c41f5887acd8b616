/*
 * Clients bind to get the service itself through VHXPlayerBinder, then call play with a video id
 * and a container view. play creates one VHXVideoPlayer on first use, moves its view into the
 * container and loads the video. startBackgroundAudio puts the service in the foreground with an
 * ongoing notification, creating its channel on Android O and later. onDestroy releases the player
 * and clears it.
 */
package tv.vhx.video.playback

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.view.ViewGroup
import androidx.core.app.NotificationCompat
import com.vimeo.player.chromecast.CastManager
import tv.vhx.R

/** Owns the current player and the cast manager; runs in the foreground while audio plays in the background. */
class VHXPlayerService : Service() {

    class VHXPlayerBinder(val service: VHXPlayerService) : Binder()

    private val binder = VHXPlayerBinder(this)

    val castManager: CastManager? = CastManager()

    var currentPlayer: VHXVideoPlayer? = null
        private set

    override fun onBind(intent: Intent?): IBinder = binder

    /** Plays the video [videoId] in [parent], reusing the current player. */
    fun play(videoId: Long, parent: ViewGroup): VHXVideoPlayer {
        // Later calls reuse this player, so one player and one cast listener serve the whole
        // service.
        val player = currentPlayer ?: VHXVideoPlayer(this, castManager).also { currentPlayer = it }
        player.attach(parent)
        player.load(videoId)
        return player
    }

    fun startBackgroundAudio() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, applicationInfo.loadLabel(packageManager), NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_controls_play)
            .setContentTitle(currentPlayer?.videoInfo?.title ?: applicationInfo.loadLabel(packageManager))
            .setOngoing(true)
            .build()
        // A fixed id means repeated calls update one notification rather than adding more.
        startForeground(NOTIFICATION_ID, notification)
    }

    override fun onDestroy() {
        currentPlayer?.release()
        currentPlayer = null
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "playback"
        private const val NOTIFICATION_ID = 1
    }
}

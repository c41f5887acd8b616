/*
 * load cancels any pending info request, pauses, fetches VHXVideoInfo through VHXClient and, on
 * success, loads and plays it in the SDK player, whose state the properties read directly. attach
 * moves the player's single view between containers. A cast listener added at construction keeps
 * isCasting in step with cast sessions. release reverses construction and attach: it cancels the
 * request, removes the listener and the view, then releases the player.
 */
package tv.vhx.video.playback

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.vimeo.player.chromecast.CastManager
import com.vimeo.player.chromecast.SimpleCastManagerListener
import com.vimeo.player.controls.PlayerControls
import com.vimeo.player.core.VideoPlayer
import com.vimeo.player.vhx.FetchListener
import com.vimeo.player.vhx.VHXClient
import com.vimeo.player.vhx.model.VHXVideoInfo
import java.io.IOException
import retrofit2.Call
import tv.vhx.api.analytics.AnalyticsClient

/** The app's player: loads a video's info through VHXClient and plays it in the SDK player. */
class VHXVideoPlayer(context: Context, private val castManager: CastManager?) {
    private val player = VideoPlayer(context)
    private var request: Call<VHXVideoInfo>? = null

    var isCasting = false
        private set

    private val castListener = object : SimpleCastManagerListener {
        override fun onSessionStarted() {
            isCasting = true
        }

        override fun onSessionEnded() {
            isCasting = false
        }
    }

    init {
        castManager?.addCastManagerListener(castListener)
    }

    val isPlaying: Boolean get() = player.isPlaying
    val isPlayingAds: Boolean get() = player.isPlayingAds
    val currentPlaybackResolution: Pair<Int, Int> get() = player.resolution
    val controls: PlayerControls? get() = player.controls
    val parentView: View get() = player.view
    val videoInfo: VHXVideoInfo? get() = player.videoInfo

    /** Shows the player in [parent], moving it out of any previous one. */
    fun attach(parent: ViewGroup) {
        // A view can have only one parent and addView throws otherwise, so it is detached from its
        // old parent first; the same parent is left as is.
        if (player.view.parent === parent) return
        (player.view.parent as? ViewGroup)?.removeView(player.view)
        parent.addView(player.view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /** Fetches the video's info and starts playing it; a load replaces any pending one. */
    fun load(videoId: Long) {
        // Cancelling keeps a slow answer for an earlier id from starting playback over this one.
        request?.cancel()
        player.pause()
        request = VHXClient.getInstance().loadVHXVideoInfo(videoId, object : FetchListener<VHXVideoInfo> {
            override fun onSuccess(info: VHXVideoInfo) {
                request = null
                player.load(info)
                player.play()
            }

            override fun onFailure(throwable: Throwable?) {
                // IOExceptions are not reported; every other failure is.
                if (throwable !is IOException) AnalyticsClient.logException(throwable)
            }
        })
    }

    fun play() = player.play()

    fun pause() = player.pause()

    fun release() {
        request?.cancel()
        // Removing the listener stops the cast manager from calling into a released player.
        castManager?.removeCastManagerListener(castListener)
        (player.view.parent as? ViewGroup)?.removeView(player.view)
        player.release()
    }
}

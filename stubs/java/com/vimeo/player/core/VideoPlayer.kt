// Stand-in for the player SDK's video player. No renderer is rebuilt: its view draws nothing; it keeps the loaded
// video, play/pause state, position (advancing on the clock while playing) and the resolution of its one rendition.
package com.vimeo.player.core

import android.content.Context
import android.os.SystemClock
import android.view.View
import android.widget.FrameLayout
import com.vimeo.player.controls.PlayerControls
import com.vimeo.player.vhx.model.VHXVideoInfo

class VideoPlayer(context: Context) {
    val view: View = FrameLayout(context)
    val controls = PlayerControls()
    var videoInfo: VHXVideoInfo? = null
        private set
    // No ads are played by the stand-in.
    val isPlayingAds = false

    private var playing = false
    private var positionMs = 0L
    private var playingSinceMs = 0L

    val durationMs: Long
        get() = (videoInfo?.duration?.seconds ?: 0L) * 1000

    val currentPositionMs: Long
        get() {
            if (!playing) return positionMs
            val position = positionMs + SystemClock.elapsedRealtime() - playingSinceMs
            return if (durationMs > 0) minOf(position, durationMs) else position
        }

    val isPlaying: Boolean
        get() = playing && (durationMs == 0L || currentPositionMs < durationMs)

    val resolution: Pair<Int, Int>
        get() = if (videoInfo == null) 0 to 0 else RENDITION

    fun load(info: VHXVideoInfo) {
        videoInfo = info
        playing = false
        positionMs = 0L
    }

    fun play() {
        if (videoInfo == null || isPlaying) return
        positionMs = currentPositionMs
        if (durationMs > 0 && positionMs >= durationMs) positionMs = 0L
        playingSinceMs = SystemClock.elapsedRealtime()
        playing = true
    }

    fun pause() {
        positionMs = currentPositionMs
        playing = false
    }

    fun seekTo(positionMs: Long) {
        this.positionMs = positionMs.coerceIn(0L, if (durationMs > 0) durationMs else Long.MAX_VALUE)
        playingSinceMs = SystemClock.elapsedRealtime()
    }

    fun release() {
        pause()
        videoInfo = null
    }

    companion object {
        private val RENDITION = 1920 to 1080
    }
}

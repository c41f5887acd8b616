/*
 * Base activity that binds to the player service, routes cast session events to overridable hooks,
 * and drives picture-in-picture with a single play/pause remote action. Callers reach the service
 * through requestVHXPlayerService, which queues callbacks until the binding connects and then runs
 * them in the order they were added. The lifecycle methods pair up: onStart binds the service or
 * takes it out of the foreground, and onResume and onPause attach and detach the cast listener.
 * onStop either promotes the service for background audio or pauses and prepares PiP parameters.
 * The PiP receiver is registered only while in PiP and passes play and pause taps to the current
 * player.
 */
package tv.vhx

import android.app.Activity
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.res.Configuration
import android.graphics.Rect
import android.graphics.drawable.Icon
import android.os.Build
import android.os.IBinder
import android.util.Rational

import com.vimeo.player.chromecast.CastManager
import com.vimeo.player.chromecast.SimpleCastManagerListener
import com.vimeo.player.controls.VimeoPlayerControlProfile
import com.vimeo.player.core.VimeoPictureInPictureActivity
import com.vimeo.player.core.VimeoPictureInPictureAdapter

import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.util.download.manager.DLManager
import tv.vhx.video.playback.VHXPlayerService
import tv.vhx.video.playback.VHXVideoPlayer

abstract class VimeoOttPlayerActivity : VimeoPictureInPictureActivity() {

    companion object {
        /**
         * The action string and extra key are shared by the PendingIntent built in
         * getPlayPauseRemoteAction and by the filter and lookup in pipActionsReceiver, so both
         * sides must agree for PiP taps to arrive.
         */
        const val ACTION_MEDIA_CONTROL = "media_control"
        const val EXTRA_CONTROL_TYPE = "control_type"
        /**
         * These values travel in EXTRA_CONTROL_TYPE; the receiver reads a missing extra as 0,
         * which matches neither.
         */
        const val REQUEST_PLAY = 1
        const val REQUEST_PAUSE = 2
        /**
         * A fixed request code gives every play/pause PendingIntent the same identity, so a new
         * one replaces the previous.
         */
        const val PIP_PLAY_PAUSE_CODE = 10
    }

    /**
     * Set in onServiceConnected and cleared on disconnect or destroy; while null, no player, cast
     * manager or service call can be made.
     */
    private var mService: VHXPlayerService? = null
    /**
     * Records whether unbindService is owed; it can be true while mService is still null during
     * connection.
     */
    private var isServiceBound = false
    /**
     * Callbacks waiting for the service, guarded by synchronizing on the set itself and drained
     * once on connection; the same function object added twice runs once.
     */
    private val setOfRequestPlayerServiceCallback = mutableSetOf<(VHXPlayerService) -> Unit>()

    private var defaultControlsProfile: VimeoPlayerControlProfile? = null

    /**
     * Read through the service on each access, so it is null until binding completes and after the
     * service is released.
     */
    val currentPlayer: VHXVideoPlayer? get() = mService?.currentPlayer

    override fun onStart() {
        super.onStart()
        // The adapter is installed once the service is available, because its methods read
        // currentPlayer.
        requestVHXPlayerService { setVimeoPictureInPictureAdapter(vimeoPipAdapter) }
        // Check if there is currently a foreground service running and stop it
        mService?.stopForeground(true) ?: startPlayerService()
    }

    override fun onResume() {
        super.onResume()
        // The listener is also attached in onServiceConnected, which covers a service that
        // connects after onResume.
        mService?.castManager?.addCastManagerListener(castManagerListener)
        DLManager.onResume()
    }

    override fun onPause() {
        super.onPause()
        mService?.castManager?.removeCastManagerListener(castManagerListener)
    }

    override fun onStop() {
        super.onStop()
        // startForegroundService exists only from API 26; background audio also needs a player
        // that is playing content, not ads, outside PiP, otherwise playback is paused instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                VHXApplication.preferences.backgroundAudio &&
                currentPlayer?.isPlaying == true &&
                currentPlayer?.isPlayingAds == false &&
                !isInPictureInPictureMode
        ) {
            val service = mService
            if (service != null) {
                // The service is promoted to the foreground before it starts background audio, so
                // playback can continue after the activity stops.
                startForegroundService(Intent(this, VHXPlayerService::class.java))
                service.startBackgroundAudio()
            }
        } else {
            currentPlayer?.pause()
            if (supportPictureInPicture()) {
                val height = currentPlayer?.currentPlaybackResolution?.second
                // Only a known height of exactly 0 skips this; a null height, with no player,
                // still updates the params.
                if (height == null || height != 0) {
                    try {
                        // The builder lambda runs after the defaults, so this single play action
                        // replaces the default action list.
                        setPictureInPictureParams(vimeoPipAdapter.getPictureInPictureParams {
                            setActions(listOf(getPlayPauseRemoteAction(REQUEST_PLAY)))
                        })
                    } catch (exception: Exception) {
                        AnalyticsClient.logException(exception)
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // The cast listener is removed and the service stopped before unbinding, so no callback
        // reaches a destroyed activity. A binding whose service has not connected yet is released too.
        mService?.let {
            it.castManager?.removeCastManagerListener(castManagerListener)
            it.stopForeground(true)
            it.stopSelf()
            mService = null
        }
        if (isServiceBound) {
            unbindService(playerServiceConnection)
            isServiceBound = false
        }
        // unregisterReceiver throws when the receiver is not registered, as when the activity was
        // never in PiP; that exception is discarded.
        try {
            unregisterReceiver(pipActionsReceiver)
        } catch (exception: Exception) {
        }
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // With RESULT_OK the application restarts; other results and request codes have no
            // effect here.
            2811 -> {
                if (resultCode == Activity.RESULT_OK) {
                    VHXApplication.restart(this)
                }
            }
        }
    }

    private fun startPlayerService() {
        if (!isDestroyed) {
            // The OR keeps the flag true when an earlier bind succeeded and this one returns
            // false, so onDestroy still unbinds.
            isServiceBound = bindService(Intent(this, VHXPlayerService::class.java), playerServiceConnection, Context.BIND_AUTO_CREATE) || isServiceBound
        }
    }

    private val playerServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            synchronized(setOfRequestPlayerServiceCallback) {
                // A binder of another type returns early, leaving mService null and the queued
                // callbacks in place.
                val safeService = (service as? VHXPlayerService.VHXPlayerBinder)?.service ?: return
                // mService is assigned before the callbacks run, so a callback that calls
                // requestVHXPlayerService again is served at once instead of being added to the
                // set being iterated.
                mService = safeService.also {
                    it.stopForeground(true)
                    it.castManager?.addCastManagerListener(castManagerListener)
                }
                setOfRequestPlayerServiceCallback.forEach { callback ->
                    callback(safeService)
                }
                // Clearing ensures each queued callback runs once.
                setOfRequestPlayerServiceCallback.clear()
            }
        }

        override fun onServiceDisconnected(className: ComponentName) {
            // Only the reference is dropped; isServiceBound stays true, so onDestroy still
            // unbinds.
            mService = null
        }
    }

    private val castManagerListener = object : SimpleCastManagerListener {
        override fun onSessionStarted() {
            this@VimeoOttPlayerActivity.onSessionStarted()
        }

        override fun onSessionEnded() {
            this@VimeoOttPlayerActivity.onSessionEnded()
        }

        override fun onSessionEnding() {
            this@VimeoOttPlayerActivity.onSessionEnding()
        }
    }

    /**
     * The first profile seen is kept so it can be restored after the PiP profile; the profile
     * follows the current mode, while isVisible only decides show or hide.
     */
    private fun setPlayerControlsVisible(isVisible: Boolean) {
        currentPlayer?.controls?.also { controls ->
            if (defaultControlsProfile == null) {
                defaultControlsProfile = controls.profile
            }
            if (supportPictureInPicture() && isInPictureInPictureMode) {
                controls.profile = VimeoPlayerControlProfile.PICTURE_IN_PICTURE
            } else {
                defaultControlsProfile?.also {
                    controls.profile = it
                }
            }
            if (isVisible) {
                controls.config = controls.config.copy(isControlBarShowing = true)
                controls.show(true)
            } else {
                controls.config = controls.config.copy(isControlBarShowing = false)
                controls.hide()
            }
        }
    }

    /**
     * The base refreshes the options menu when a session starts or is ending, but does nothing
     * when it has ended.
     */
    open fun onSessionStarted() {
        invalidateOptionsMenu()
    }

    open fun onSessionEnded() {}

    open fun onSessionEnding() {
        invalidateOptionsMenu()
    }

    private val vimeoPipAdapter = object : VimeoPictureInPictureAdapter {
        override fun shouldEnterPictureInPictureMode(): Boolean {
            // PiP is offered only when preferences allow it and playback is local and running; no
            // player gives false.
            return currentPlayer?.let {
                VHXApplication.preferences.isPipModeAllowed && it.isPlaying && !it.isCasting
            } ?: false
        }

        override fun getPictureInPictureParams(builderAction: PictureInPictureParams.Builder.() -> Unit) =
            currentPlayer?.let {
                val videoWidth = it.currentPlaybackResolution.first
                val videoHeight = it.currentPlaybackResolution.second
                val videoViewVisibleRect = Rect()
                // The ratio comes straight from the playback size, e.g. 1920 by 1080 gives
                // 1920/1080.
                val aspectRatio = Rational(videoWidth, videoHeight)
                // The view's visible on-screen bounds become the source rect hint for the PiP
                // transition.
                it.parentView.getGlobalVisibleRect(videoViewVisibleRect)
                val builder = PictureInPictureParams.Builder()
                        .setActions(getRemoteActionsList())
                        .setAspectRatio(aspectRatio)
                        .setSourceRectHint(videoViewVisibleRect)

                // Allow some parameter changes when necessary
                builder.builderAction()

                builder.build()
            } ?: PictureInPictureParams.Builder().build()

        override fun getRemoteActionsList() = listOf(getPlayPauseRemoteAction())
    }

    /**
     * The params argument is unused; fresh params come from the adapter so they match the current
     * player.
     */
    override fun enterPictureInPictureMode(params: PictureInPictureParams): Boolean {
        return if (!supportPictureInPicture()) {
            false
        } else {
            val height = currentPlayer?.currentPlaybackResolution?.second
            if (height == null || height != 0) {
                try {
                    // Controls are hidden when entry succeeds and shown when it fails.
                    super.enterPictureInPictureMode(vimeoPipAdapter.getPictureInPictureParams()).also {
                        setPlayerControlsVisible(!it)
                    }
                } catch (exception: Exception) {
                    AnalyticsClient.logException(exception)
                    // An exception here is logged and stored as a detected PiP error in
                    // preferences, and entry reports false.
                    VHXApplication.preferences.setDetectedPipError(true)
                    false
                }
            } else {
                false
            }
        }
    }

    override fun onPictureInPictureModeChanged(isInPipMode: Boolean, newConfig: Configuration?) {
        if (isInPipMode) {
            // The receiver is live only in PiP, where the remote action is its only source.
            registerReceiver(pipActionsReceiver, IntentFilter(ACTION_MEDIA_CONTROL))
        } else {
            try {
                unregisterReceiver(pipActionsReceiver)
            } catch (exception: Exception) {
            }
        }
        setPlayerControlsVisible(!isInPipMode)
    }

    private val pipActionsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                ACTION_MEDIA_CONTROL -> {
                    when (intent?.getIntExtra(EXTRA_CONTROL_TYPE, 0)) {
                        REQUEST_PLAY -> {
                            currentPlayer?.play()
                        }
                        REQUEST_PAUSE -> {
                            currentPlayer?.pause()
                        }
                    }
                }
            }
            // Params are rebuilt after each broadcast so the action flips between play and pause
            // to match the player's new state.
            setPictureInPictureParams(vimeoPipAdapter.getPictureInPictureParams())
        }
    }

    private fun getPlayPauseRemoteAction(
        action: Int? = null
    ): RemoteAction {
        val isPlaying = currentPlayer?.isPlaying ?: false
        // An explicit action wins; otherwise the action toggles the state, e.g. a playing player
        // gets REQUEST_PAUSE.
        val controlType = action ?: if (isPlaying) {
            REQUEST_PAUSE
        } else {
            REQUEST_PLAY
        }
        val playPauseIntent =  Intent(ACTION_MEDIA_CONTROL).putExtra(EXTRA_CONTROL_TYPE, controlType)
        // Extras don't tell PendingIntents apart, so FLAG_CANCEL_CURRENT replaces an unsent one
        // (e.g. onStop's play action) with this control type; with FLAG_ONE_SHOT it fires once and
        // the receiver then installs a fresh action.
        val pendingPlayPauseIntent = PendingIntent.getBroadcast(this, PIP_PLAY_PAUSE_CODE, playPauseIntent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_CANCEL_CURRENT)

        // Icon and title follow isPlaying, not the chosen action, so an explicit action on a
        // playing player still shows the pause icon.
        val iconValuePair = if (isPlaying) {
            Icon.createWithResource(this, R.drawable.ic_controls_pause) to getString(R.string.video_player_pause_button)
        } else {
            Icon.createWithResource(this, R.drawable.ic_controls_play) to getString(R.string.video_player_play_button)
        }
        val icon = iconValuePair.first
        val title = iconValuePair.second
        val contentDescription = ""
        return RemoteAction(icon, title, contentDescription, pendingPlayPauseIntent)
    }

    /**
     * When the service is bound the callback runs at once on the calling thread; otherwise it is
     * queued and binding starts, so it runs later inside onServiceConnected.
     */
    fun requestVHXPlayerService(onServiceAvailableCallback: (service: VHXPlayerService) -> Unit) {
        synchronized(setOfRequestPlayerServiceCallback) {
            if (mService == null) {
                setOfRequestPlayerServiceCallback.add(onServiceAvailableCallback)
                startPlayerService()
            } else {
                onServiceAvailableCallback(mService!!)
            }
        }
    }

    /**
     * Each wrapper is a new object, so repeated cast manager requests are queued separately rather
     * than merged by the set; a service without a cast manager skips the callback.
     */
    private class RequestCastManagerCallback(val callback: (CastManager) -> Unit) : (VHXPlayerService) -> Unit {
        override fun invoke(service: VHXPlayerService) {
            service.castManager?.let { callback(it) }
        }
    }

    fun requestCastManager(onServiceAvailableCallback: (castManager: CastManager) -> Unit) {
        requestVHXPlayerService(RequestCastManagerCallback(onServiceAvailableCallback))
    }
}

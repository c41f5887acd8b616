/*
 * Hosts the player SDK's VideoPlayer, fed by a TvPlaybackViewModel built from this fragment's
 * arguments. Each video info the model emits goes through play, which loads it and, unless the
 * from-beginning flag is still set, seeks to the server's saved play state before starting. The
 * up-next line loads the model's first up-next video into the same player. Tearing down the view
 * writes the last position back and releases the player, and final removal reports RESULT_OK to
 * the target fragment.
 */
package tv.vhx.tv.player

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.vimeo.player.core.VideoPlayer
import com.vimeo.player.vhx.model.VHXVideoInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.R
import tv.vhx.extension.addToContainer
import tv.vhx.util.download.manager.productApiClient

/**
 * Plays a video through the player SDK: from the saved position unless started from the beginning, with the up next
 * video named below it, which plays when chosen (down moves the focus to it). Select toggles play and pause. On
 * leaving, the position of the video last played is saved and the target fragment gets the result of its request code.
 */
class TvPlaybackFragment() : Fragment() {

    /**
     * The no-argument constructor stays available for the framework to re-create the fragment from
     * its arguments.
     */
    constructor(
        videoId: Long,
        collectionId: Long?,
        purchaseId: Long?,
        targetFragment: Fragment,
        requestCode: Int,
        startFromBeginning: Boolean = false
    ) : this() {
        // A null collection or purchase id is stored as 0.
        arguments = bundleOf(
            ARG_VIDEO_ID to videoId,
            ARG_COLLECTION_ID to (collectionId ?: 0L),
            ARG_PURCHASE_ID to (purchaseId ?: 0L),
            ARG_START_FROM_BEGINNING to startFromBeginning
        )
        setTargetFragment(targetFragment, requestCode)
    }

    private lateinit var model: TvPlaybackViewModel
    private var player: VideoPlayer? = null
    private val disposables = CompositeDisposable()
    private var startFromBeginning = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model = ViewModelProvider(this, TvPlaybackViewModel.Factory(arguments)).get(TvPlaybackViewModel::class.java)
        // The flag holds only on the first creation: after a restore from saved state it is false,
        // so a re-created screen resumes from the saved play state.
        startFromBeginning = arguments?.getBoolean(ARG_START_FROM_BEGINNING) == true && savedInstanceState == null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.tv_playback_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val videoPlayer = VideoPlayer(view.context).also { player = it }
        view.findViewById<FrameLayout>(R.id.playbackSurface).addView(videoPlayer.view)
        view.setOnClickListener { if (videoPlayer.isPlaying) videoPlayer.pause() else videoPlayer.play() }
        // The root view takes focus so that its click and key listeners receive the D-pad.
        view.requestFocus()

        model.videoInfoObservable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onNext = ::play, onError = { view.findViewById<TextView>(R.id.playbackTitle).setText(R.string.tv_playback_error_text) })
            .addToContainer(disposables)
        // Also plays, right away, a video info the model already holds.
        model.currentVideoInfo?.let(::play)

        val upNext = view.findViewById<TextView>(R.id.playbackUpNext)
        // Loads the first up-next video in the current collection; with none, the click does
        // nothing.
        upNext.setOnClickListener { model.upNextVideos.firstOrNull()?.let { model.loadVideo(it.id, model.currentCollectionId) } }
        // The line lies inside the focused screen, where no D-pad search finds it: down takes the focus there.
        view.setOnKeyListener { _, keyCode, event ->
            keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.action == KeyEvent.ACTION_DOWN && upNext.isFocusable && upNext.requestFocus()
        }
        model.upNextVideosLiveData.observe(viewLifecycleOwner) { videos ->
            upNext.text = videos?.firstOrNull()?.name?.let { getString(R.string.tv_playback_up_next_text, it) }
            // Focusability follows hasUpNext, which also gates the down key handled above.
            upNext.isFocusable = model.hasUpNext
        }
    }

    private fun play(info: VHXVideoInfo) {
        // Returns once the view, and the player with it, has been torn down.
        val videoPlayer = player ?: return
        view?.findViewById<TextView>(R.id.playbackTitle)?.text = info.title
        videoPlayer.load(info)
        // The flag is used up by the first video, so later up-next videos resume from their saved
        // positions.
        if (startFromBeginning) {
            startFromBeginning = false
            videoPlayer.play()
            return
        }
        // The saved seconds become milliseconds, so 90 s seeks to 90000 ms; if the fetch fails,
        // playback still starts, without seeking.
        productApiClient.video(info.vhxId).playState()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onSuccess = { videoPlayer.seekTo(it.seconds * 1000) ; videoPlayer.play() },
                onError = { videoPlayer.play() }
            )
            .addToContainer(disposables)
    }

    override fun onPause() {
        super.onPause()
        player?.pause()
    }

    override fun onDestroyView() {
        // Pending play-state fetches are dropped first, so none can seek a player that is about to
        // be released.
        disposables.clear()
        // The update is sent on the io scheduler in whole seconds, so 125400 ms saves 125; it is
        // not held in disposables, and its errors are swallowed.
        player?.let { videoPlayer ->
            videoPlayer.videoInfo?.let { info ->
                productApiClient.video(info.vhxId)
                    .updatePlayState(videoPlayer.currentPositionMs / 1000, videoPlayer.durationMs / 1000)
                    .subscribeOn(Schedulers.io())
                    .onErrorComplete()
                    .subscribe()
            }
            videoPlayer.release()
        }
        player = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // isRemoving separates real removal from a configuration change, so the target is told
        // only when the screen actually closes.
        if (isRemoving) targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, null)
    }

    companion object {
        private const val ARG_VIDEO_ID = "TvPlaybackFragment.videoId"
        private const val ARG_COLLECTION_ID = "TvPlaybackFragment.collectionId"
        private const val ARG_PURCHASE_ID = "TvPlaybackFragment.purchaseId"
        private const val ARG_START_FROM_BEGINNING = "TvPlaybackFragment.startFromBeginning"
    }
}

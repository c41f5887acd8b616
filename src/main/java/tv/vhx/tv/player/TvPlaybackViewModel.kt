/*
 * Keeps playback state for a TV player. It fetches info for the current video through VHXClient,
 * publishes it on a subject and caches it. It then asks the product API for up-next videos and
 * prefetches info for the first one. videoInfoRequestMap tracks in-flight calls by video id and is
 * shared by both listeners, loadVideo and the cleanup helpers. The cache lets an already-fetched
 * video be shown again without a new request. onCleared cancels the tracked calls, disposes the
 * up-next subscription and completes the subject.
 */
package tv.vhx.tv.player

import android.os.Bundle

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.vimeo.player.vhx.FetchListener
import com.vimeo.player.vhx.VHXClient
import com.vimeo.player.vhx.model.VHXVideoInfo

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.io.IOException
import java.net.SocketException
import java.util.concurrent.ConcurrentHashMap

import retrofit2.Call

import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.models.video.Video
import tv.vhx.util.download.manager.productApiClient

/**
 * The constructor is private, so instances come only from Factory, which reads the three ids from
 * the fragment arguments.
 */
class TvPlaybackViewModel private constructor(firstVideoId: Long, firstCollectionId: Long?, purchaseId: Long?): ViewModel() {

    var currentVideoId: Long = firstVideoId;

    var currentCollectionId: Long? = firstCollectionId

    private val fetchVideoInfoListener = object: FetchListener<VHXVideoInfo> {
        override fun onSuccess(info: VHXVideoInfo) {
            // The entry is removed first so that loadVideo's reload check no longer sees a pending
            // request for this id.
            videoInfoRequestMap.remove(info.vhxId)
            currentVideoInfo = info;
            videoInfoObservable.onNext(info)
            videoInfoCache[info.vhxId] = info
            // With looping on, no up-next request is made. upNextVideos stays as it is (empty
            // after loadVideo) and nothing is prefetched.
            if (VHXApplication.preferences.loopVideos) return
            // Only one subscription is kept. loadVideo and onCleared dispose whatever it holds, so
            // a late result for an old video cannot refill the list.
            disposable = productApiClient.video(info.vhxId)
                    .upNextVideos(currentCollectionId, purchaseId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                            onSuccess = { videos ->
                                upNextVideos.clear()
                                upNextVideos.addAll(videos)
                                upNextVideosLiveData.postValue(upNextVideos)
                                prefetchNextVideoInfo()
                            },
                            onError = { throwable ->
                                clearCanceledRequests()
                                if (throwable is IOException || throwable is SocketException) {
                                    // ignore network failures
                                } else {// any other failure is unexpected and should be handled
                                    AnalyticsClient.logException(throwable)
                                }
                            }
                    )
        }
        override fun onFailure(throwable: Throwable?) {
            clearCanceledRequests()
            // A failed request is for the current video (loadVideo cancels the others), so it is
            // dropped and a later loadVideo can retry it.
            if (throwable?.message != "Canceled") videoInfoRequestMap.remove(currentVideoId)
            if (throwable is IOException || throwable is SocketException) {
                // ignore network failures
            } else {// any other failure is unexpected and should be handled
                AnalyticsClient.logException(throwable)
                // An RxJava subject that receives onError delivers nothing more, so later loads
                // reach no subscriber of videoInfoObservable.
                videoInfoObservable.onError(throwable ?: Exception("Unknown exception"))
            }
        }
    }

    private val prefetchNextVideoInfoListener = object: FetchListener<VHXVideoInfo> {
        override fun onSuccess(info: VHXVideoInfo) {
            // The info is cached only while the call is still tracked, so a prefetch removed by
            // cancelPendingRequests leaves nothing in the cache.
            videoInfoRequestMap[info.vhxId]?.let { videoInfoCache[info.vhxId] = info }
            videoInfoRequestMap.remove(info.vhxId)
        }
        override fun onFailure(throwable: Throwable?) {
            clearCanceledRequests()
        }
    }

    internal val upNextVideos = ArrayList<Video>()

    /**
     * Maps each video id to its in-flight call. In init and loadVideo, a null call returned by
     * loadVHXVideoInfo is not stored.
     */
    internal var videoInfoRequestMap = ConcurrentHashMap<Long, Call<VHXVideoInfo>>(2)

    /**
     * Filled by every successful current fetch and by tracked prefetches. loadVideo reads it
     * before issuing a request.
     */
    internal var videoInfoCache = ConcurrentHashMap<Long, VHXVideoInfo>()

    internal var disposable: Disposable? = null

    val upNextVideosLiveData = MutableLiveData<List<Video>?>()

    val videoInfoObservable = PublishSubject.create<VHXVideoInfo>()

    var currentVideoInfo: VHXVideoInfo? = null

    init {
        // begin loading first video
        VHXClient.getInstance().loadVHXVideoInfo(firstVideoId, fetchVideoInfoListener)?.let {
            videoInfoRequestMap[firstVideoId] = it
        }
    }

    override fun onCleared() {
        super.onCleared()
        cancelPendingRequests()
        disposable?.dispose()
        videoInfoObservable.onComplete()
    }

    val hasUpNext: Boolean
        get() = upNextVideos.isNotEmpty()

    internal fun prefetchNextVideoInfo() {
        // Only the first up-next video is prefetched. An empty list does nothing.
        upNextVideos.getOrNull(0)?.id?.let { videoId ->
            videoInfoRequestMap[videoId] = VHXClient.getInstance().loadVHXVideoInfo(videoId, prefetchNextVideoInfoListener)
        }
    }

    private fun cancelPendingRequests() {
        // Iterating the key view of a ConcurrentHashMap while removing from it does not throw
        // ConcurrentModificationException.
        for (videoId in videoInfoRequestMap.keys) {
            videoInfoRequestMap[videoId]?.cancel()
            videoInfoRequestMap.remove(videoId)
        }
    }

    /**
     * Drops entries whose call reports isCanceled, so a cancelled fetch stops blocking loadVideo.
     */
    internal fun clearCanceledRequests() {
        for (videoId in videoInfoRequestMap.keys) {
            videoInfoRequestMap[videoId]?.let { fetch ->
                if (fetch.isCanceled) {
                    videoInfoRequestMap.remove(videoId)
                }
            }
        }
    }

    /**
     * Returns -1 when the id is not in the up-next list.
     */
    fun indexOf(videoId: Long) = upNextVideos.indexOfFirst { it.id == videoId }

    fun loadVideo(videoId: Long, upNextCollectionId: Long?) {
        // A tracked request for the current video blocks a reload. A pending prefetch of another
        // video is cancelled below, and that video is fetched for playback.
        if (videoId == currentVideoId && videoInfoRequestMap[videoId] != null) return
        // Disposing comes before clearing, so an up-next result for the previous video cannot
        // repopulate the list afterwards.
        disposable?.dispose()
        cancelPendingRequests()
        upNextVideos.clear()
        // Posts the emptied list so observers drop the old up-next row while the new one loads.
        upNextVideosLiveData.postValue(upNextVideos)
        currentVideoId = videoId
        currentCollectionId = upNextCollectionId
        // A cached info goes through the same listener synchronously. It republishes the info and
        // requests the up-next list. Otherwise a fetch starts and is tracked.
        videoInfoCache[videoId]?.let { fetchVideoInfoListener.onSuccess(it) } ?: VHXClient.getInstance().loadVHXVideoInfo(videoId, fetchVideoInfoListener)?.let { videoInfoRequestMap[videoId] = it }
    }

    class Factory(private val playbackFragmentArgs: Bundle?): ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            val videoId = playbackFragmentArgs?.getLong("TvPlaybackFragment.videoId", 0L) ?: 0L
            // getLong returns 0L for a missing key, so these two are null only when the Bundle
            // itself is null. A missing key gives 0, not null.
            val collectionId = playbackFragmentArgs?.getLong("TvPlaybackFragment.collectionId", 0L)
            val purchaseId = playbackFragmentArgs?.getLong("TvPlaybackFragment.purchaseId", 0L)
            return TvPlaybackViewModel(videoId, collectionId, purchaseId) as T
        }
    }
}

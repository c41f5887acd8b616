/*
 * The lifecycle hooks drive one worker: resumeDownloads starts it on an io thread unless a live
 * one exists, and the worker loops in downloadAll, taking one stored download at a time and
 * streaming it with OkHttp into a per-id file. A record moves from QUEUED or
 * WAITING_FOR_CONNECTION to RUNNING, then to COMPLETED, or to FAILED or WAITING_FOR_CONNECTION on
 * an I/O error. The worker ends when nothing is left, when the network is gone or when its thread
 * is interrupted, and a later onResume starts a fresh one.
 */
package tv.vhx.util.download.manager

import io.reactivex.Completable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException
import okhttp3.Request
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.util.download.ConnectivityHelper

/**
 * Runs the queued downloads one after the other, off the main thread, writing each file to the
 * app's files dir and keeping its status and progress in the offline content storage.
 */
object DLManager {

    private const val PROGRESS_INTERVAL_MS = 500L

    private val offlineContentApi = VimeoOTTApiClient.offlineContentApi
    private val httpClient by lazy { RestClient.getDefaultClient(VHXApplication.context) }
    private var worker: Disposable? = null

    /**
     * Only onCreate asks for requeueing, since only at process start can a RUNNING record belong
     * to no live worker.
     */
    fun onCreate() = resumeDownloads(requeueRunning = true)

    fun onResume() = resumeDownloads()

    fun onTerminate() {
        worker?.dispose()
        worker = null
    }

    /**
     * Starts the worker unless it is already running. At start, a download the app's process left running is
     * queued again, to be fetched from the start.
     */
    @Synchronized
    private fun resumeDownloads(requeueRunning: Boolean = false) {
        // The subscription counts as disposed once the worker completes or fails, so a resume
        // after that starts a new worker.
        if (worker?.isDisposed == false) return
        worker = Completable.fromAction {
            // The next attempt rewrites the file from the start, so the byte count goes back to 0
            // while totalBytes is kept.
            if (requeueRunning) offlineContentApi.notCompletedDownloads().blockingGet()
                .filter { it.status == OfflineVideo.STATUS_RUNNING }
                .forEach { offlineContentApi.updateDownload(it.id, OfflineVideo.STATUS_QUEUED, 0, it.totalBytes) }
            downloadAll()
        }
            .subscribeOn(Schedulers.io())
            .subscribe({}, AnalyticsClient::logException)
    }

    private fun downloadAll() {
        while (!Thread.currentThread().isInterrupted) {
            // blockingGet rethrows a failed lookup as a RuntimeException, so when both lookups
            // fail the worker ends.
            val next = try {
                offlineContentApi.firstQueuedDownload()
                    .onErrorResumeNext(offlineContentApi.firstWaitingConnectionDownload())
                    .blockingGet()
            } catch (e: RuntimeException) {
                return // nothing left to download
            }
            // The item is parked as waiting and the worker stops; a later onResume restarts it.
            if (!ConnectivityHelper.hasNetworkAccess) {
                offlineContentApi.updateDownloadStatus(next.id, OfflineVideo.STATUS_WAITING_FOR_CONNECTION)
                return
            }
            download(next)
        }
    }

    private fun download(offlineVideo: OfflineVideo) {
        val id = offlineVideo.id
        val file = File(VHXApplication.context.filesDir, "downloads/$id")
        try {
            offlineContentApi.updateDownloadStatus(id, OfflineVideo.STATUS_RUNNING)
            // A missing URL is raised as an IOException, so it takes the same FAILED or waiting
            // path as a network error.
            val request = Request.Builder().url(offlineVideo.url ?: throw IOException("No file URL")).build()
            httpClient.newCall(request).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) throw IOException("HTTP ${response.code}")
                // This is -1 when the length is unknown; progress records then carry -1 as total.
                val total = body.contentLength()
                var current = 0L
                var lastUpdate = 0L
                file.parentFile?.mkdirs()
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            current += read
                            val now = System.currentTimeMillis()
                            // At 500 ms, a 60 s download writes about 120 progress updates,
                            // however many 64 KiB chunks it reads.
                            if (now - lastUpdate >= PROGRESS_INTERVAL_MS) {
                                lastUpdate = now
                                offlineContentApi.updateDownload(id, OfflineVideo.STATUS_RUNNING, current, total)
                            }
                        }
                    }
                }
                // The path is stored before the COMPLETED status, so a record seen as completed
                // already has its file.
                offlineContentApi.updateDownloadPath(id, file.path)
                // Total becomes the bytes actually written, for example 3_145_728 for a 3 MiB file
                // even when contentLength was -1.
                offlineContentApi.updateDownload(id, OfflineVideo.STATUS_COMPLETED, current, current)
            }
        } catch (e: IOException) {
            file.delete()
            // An error while offline is parked as waiting, so downloadAll picks it up again later;
            // an error while online is final.
            val status = if (ConnectivityHelper.hasNetworkAccess) OfflineVideo.STATUS_FAILED else OfflineVideo.STATUS_WAITING_FOR_CONNECTION
            offlineContentApi.updateDownloadStatus(id, status)
        }
    }
}

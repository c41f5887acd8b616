/*
 * Room DAO over the offline_videos table, which serves as a download queue. Rows come back ordered
 * by downloadOrder; blockingGetNextDownloadOrder gives a new row an order after all existing ones.
 * The status helpers find the first queued or waiting-for-connection row and count the running
 * ones, so the caller can decide what to start next. Progress, status, licence and path are each
 * written by their own UPDATE keyed by id, which leaves the other columns as they are, while save
 * replaces the whole row. Status values are the OfflineVideo companion constants.
 */
package tv.vhx.api.client.local.video

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import io.reactivex.Flowable
import io.reactivex.Single
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.OfflineVideo.Companion.STATUS_COMPLETED
import tv.vhx.api.models.video.OfflineVideo.Companion.STATUS_QUEUED
import tv.vhx.api.models.video.OfflineVideo.Companion.STATUS_RUNNING
import tv.vhx.api.models.video.OfflineVideo.Companion.STATUS_WAITING_FOR_CONNECTION

/**
 * Offline videos in download order.
 */
@Dao
abstract class OfflineVideoDao {
    /**
     * Deletes rows only; the files named by each row's path are not touched by this query.
     */
    @Query("DELETE FROM offline_videos")
    abstract fun deleteAll()

    /**
     * Emits the list once and then completes; for updates on every table change, use
     * allAsLiveData.
     */
    @Query("SELECT * FROM offline_videos ORDER BY downloadOrder")
    abstract fun all(): Single<List<OfflineVideo>>

    @Query("SELECT * FROM offline_videos ORDER BY downloadOrder")
    abstract fun allAsLiveData(): LiveData<List<OfflineVideo>>

    /**
     * Re-emits on every change to the table; when no row has this id, Room's Flowable emits
     * nothing rather than failing.
     */
    @Query("SELECT * FROM offline_videos WHERE id = :videoId")
    abstract fun getAsFlowable(videoId: Long): Flowable<OfflineVideo>

    /**
     * ORDER BY with LIMIT 1 yields the lowest downloadOrder with that status. When no row matches,
     * Room's Single fails with EmptyResultSetException, so callers must handle that error.
     */
    @Query("SELECT * FROM offline_videos WHERE status = :status ORDER BY downloadOrder LIMIT 1")
    protected abstract fun firstWithStatus(status: Int): Single<OfflineVideo>

    /**
     * Runs synchronously on the calling thread and returns the count directly.
     */
    @Query("SELECT COUNT(*) FROM offline_videos WHERE status = :status")
    protected abstract fun countWithStatus(status: Int): Int

    @Query("SELECT * FROM offline_videos WHERE status = :status ORDER BY downloadOrder")
    protected abstract fun withStatus(status: Int): Single<List<OfflineVideo>>

    /**
     * Keeps every row whose status differs, including failed ones.
     */
    @Query("SELECT * FROM offline_videos WHERE status != :status ORDER BY downloadOrder")
    protected abstract fun withoutStatus(status: Int): Single<List<OfflineVideo>>

    /**
     * COUNT always returns one row, so this emits false for an unknown id instead of failing.
     */
    @Query("SELECT COUNT(*) > 0 FROM offline_videos WHERE id = :id AND status = :status")
    protected abstract fun hasWithStatus(id: Long, status: Int): Single<Boolean>

    /**
     * Oldest row with status 2, which fails as a Single when there is none.
     */
    open fun firstWaitingConnectionDownload(): Single<OfflineVideo> = firstWithStatus(STATUS_WAITING_FOR_CONNECTION)

    open fun firstQueuedDownload(): Single<OfflineVideo> = firstWithStatus(STATUS_QUEUED)

    /**
     * Synchronous count of rows with status 3.
     */
    open fun countRunningDownloads(): Int = countWithStatus(STATUS_RUNNING)

    /**
     * A missing id matches no row, so nothing changes and no error is raised.
     */
    @Query("UPDATE offline_videos SET status = :status, currentBytes = :currentBytes, totalBytes = :totalBytes WHERE id = :id")
    abstract fun updateDownload(id: Long, status: Int, currentBytes: Long, totalBytes: Long)

    @Query("UPDATE offline_videos SET status = :status WHERE id = :id")
    abstract fun updateStatus(id: Long, status: Int)

    @Query("SELECT * FROM offline_videos WHERE id = :id")
    abstract fun get(id: Long): Single<OfflineVideo>

    /**
     * Emits false, not an error, when the id is absent.
     */
    @Query("SELECT COUNT(*) > 0 FROM offline_videos WHERE id = :id")
    abstract fun has(id: Long): Single<Boolean>

    /**
     * False both for an unknown id and for a row whose status is not 4.
     */
    open fun hasCompleted(id: Long): Single<Boolean> = hasWithStatus(id, STATUS_COMPLETED)

    /**
     * REPLACE deletes a conflicting row and inserts this one, so every column, downloadOrder and
     * status included, comes from the given object.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun save(offlineVideo: OfflineVideo)

    /**
     * Matches on the primary key; an object whose id has no row changes nothing.
     */
    @Update
    abstract fun update(offlineVideo: OfflineVideo)

    @Delete
    abstract fun delete(offlineVideo: OfflineVideo)

    /**
     * Deletes by key without loading the row first.
     */
    @Query("DELETE FROM offline_videos WHERE id = :id")
    abstract fun delete(id: Long)

    open fun completedDownloads(): Single<List<OfflineVideo>> = withStatus(STATUS_COMPLETED)

    /**
     * Everything not completed: queued, waiting, running and failed rows.
     */
    open fun notCompletedDownloads(): Single<List<OfflineVideo>> = withoutStatus(STATUS_COMPLETED)

    /**
     * Null arguments clear those columns; status and progress are left as they are.
     */
    @Query("UPDATE offline_videos SET licenseUrl = :licenseUrl, merchant = :merchant, assetId = :assetId, expirationDate = :expirationDate, offlineLicenseId = :offlineLicenseId WHERE id = :id")
    abstract fun updateLicense(id: Long, licenseUrl: String?, merchant: String?, assetId: String?, expirationDate: Long, offlineLicenseId: ByteArray?)

    @Query("UPDATE offline_videos SET path = :path WHERE id = :id")
    abstract fun updatePath(id: Long, path: String)

    /** The order for a new download: after every download there is. */
    @Query("SELECT COALESCE(MAX(downloadOrder), 0) + 1 FROM offline_videos")
    abstract fun blockingGetNextDownloadOrder(): Int

    /**
     * Counts every row, whatever its status.
     */
    @Query("SELECT COUNT(*) FROM offline_videos")
    abstract fun count(): Single<Int>
}

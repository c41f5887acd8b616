/*
 * Room DAO for offline_subtitles, the subtitle downloads attached to an offline video through
 * offlineVideoId. Status uses the OfflineVideo constants, so queued subtitles can be collected
 * with the same value as queued videos.
 */
package tv.vhx.api.client.local.video.subtitle

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Single
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.subtitle.OfflineSubtitle

@Dao
abstract class OfflineSubtitleDao {
    @Query("DELETE FROM offline_subtitles")
    abstract fun deleteAll()

    @Query("SELECT * FROM offline_subtitles WHERE offlineVideoId = :offlineVideoId")
    abstract fun getByOfflineVideoId(offlineVideoId: Long): Single<List<OfflineSubtitle>>

    /**
     * No ORDER BY, so rows come back in whatever order the database returns them.
     */
    @Query("SELECT * FROM offline_subtitles WHERE status = :status")
    protected abstract fun withStatus(status: Int): Single<List<OfflineSubtitle>>

    /**
     * Uses OfflineVideo.STATUS_QUEUED (1) as the subtitle status; it emits an empty list when none
     * are queued.
     */
    open fun getQueuedSubtitles(): Single<List<OfflineSubtitle>> = withStatus(OfflineVideo.STATUS_QUEUED)

    /**
     * A subtitle with the same primary key is replaced, not duplicated.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun save(offlineSubtitle: OfflineSubtitle)
}

/*
 * Room DAO for subtitles, which are read and cleared per video by videoId and fetched singly by
 * id.
 */
package tv.vhx.api.client.local.video.subtitle

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Single
import tv.vhx.api.models.video.subtitle.Subtitle

@Dao
interface SubtitleDao {
    @Query("DELETE FROM subtitles")
    fun deleteAll()

    /**
     * Synchronous; it returns an empty list when the video has none.
     */
    @Query("SELECT * FROM subtitles WHERE videoId = :videoId")
    fun getFromVideo(videoId: Long): List<Subtitle>

    @Query("DELETE FROM subtitles WHERE videoId = :videoId")
    fun deleteByVideo(videoId: Long)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(vararg subtitles: Subtitle)

    /**
     * The Single fails with EmptyResultSetException for an unknown subtitle id.
     */
    @Query("SELECT * FROM subtitles WHERE id = :subtitleId")
    fun get(subtitleId: Long): Single<Subtitle>
}

/*
 * Room DAO for the videos table, with rows replaced by id on save and looked up and deleted by id.
 */
package tv.vhx.api.client.local.video

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Single
import tv.vhx.api.models.video.Video

@Dao
interface VideoDao {
    @Query("DELETE FROM videos")
    fun deleteAll()

    /**
     * The Single fails with EmptyResultSetException when no video has this id.
     */
    @Query("SELECT * FROM videos WHERE id = :videoId")
    fun get(videoId: Long): Single<Video>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(video: Video)

    /**
     * Inserts each video in turn, so when one id appears twice in the batch, the later one wins.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(vararg videos: Video)

    /**
     * Deletes only this table's row for the id.
     */
    @Query("DELETE FROM videos WHERE id = :videoId")
    fun delete(videoId: Long)
}

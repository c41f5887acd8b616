/*
 * Room DAO for video_files, where each video's files are read and deleted together by their
 * videoId.
 */
package tv.vhx.api.client.local.video.files

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import tv.vhx.api.models.video.VideoFile

@Dao
interface VideoFileDao {
    @Query("DELETE FROM video_files")
    fun deleteAll()

    /**
     * Synchronous; it returns an empty list when the video has no files.
     */
    @Query("SELECT * FROM video_files WHERE videoId = :videoId")
    fun getFromVideo(videoId: Long): List<VideoFile>

    @Query("DELETE FROM video_files WHERE videoId = :videoId")
    fun deleteByVideo(videoId: Long)

    /**
     * Replaces conflicting rows by primary key, one file after another.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(vararg files: VideoFile)
}

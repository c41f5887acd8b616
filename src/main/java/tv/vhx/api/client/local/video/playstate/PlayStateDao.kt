/*
 * Room DAO for play_states, with one state looked up per video and save replacing any row with the
 * same primary key.
 */
package tv.vhx.api.client.local.video.playstate

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Single
import tv.vhx.api.models.video.playstate.PlayState

@Dao
interface PlayStateDao {
    @Query("DELETE FROM play_states")
    fun deleteAll()

    /**
     * When no state is stored for the video, the Single fails rather than emitting a default.
     */
    @Query("SELECT * FROM play_states WHERE videoId = :videoId")
    fun getByVideo(videoId: Long): Single<PlayState>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(playState: PlayState)
}

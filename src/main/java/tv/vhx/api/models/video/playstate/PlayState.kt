package tv.vhx.api.models.video.playstate

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

/**
 * How far a video has been watched, in seconds of its duration; [timestamp] (epoch ms) is when
 * this was recorded, so the newer of two states wins.
 */
@Entity(tableName = "play_states")
data class PlayState(
    @PrimaryKey
    @SerializedName("video_id")
    var videoId: Long = 0,
    var seconds: Long = 0,
    var duration: Long = 0,
    var timestamp: Long = 0
)

/** Percent watched; 0 when the duration is unknown. */
fun PlayState.getPercentageViewed(): Int = if (duration > 0) (seconds * 100 / duration).toInt() else 0

/*
 * A subtitle track of a video, stored in the subtitles table and read from JSON, keyed by the
 * server's own id rather than a generated one.
 */
package tv.vhx.api.models.video.subtitle

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

@Entity(tableName = "subtitles")
class Subtitle {
    @PrimaryKey
    var id: Long = 0
    @SerializedName("video_id")
    var videoId: Long = 0
    var label: String? = null
    var language: String? = null
    var url: String? = null
}

package tv.vhx.api.models.video

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

/**
 * One rendition of a video: its quality ("hd", "sd", "adaptive"), format ("mp4", "m3u8"), URL and
 * size in bytes.
 */
@Entity(tableName = "video_files")
class VideoFile {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    @SerializedName("video_id")
    var videoId: Long = 0
    var quality: String? = null
    var format: String? = null
    var url: String? = null
    var size: Long = 0
}

package tv.vhx.api.models.video.subtitle

import androidx.room.Entity
import androidx.room.PrimaryKey
import tv.vhx.api.models.video.OfflineVideo

/**
 * A subtitle file downloaded with an offline video (status codes of [OfflineVideo]).
 */
@Entity(tableName = "offline_subtitles")
class OfflineSubtitle(
    @PrimaryKey
    var id: Long = 0,
    var offlineVideoId: Long = 0,
    var label: String? = null,
    var language: String? = null,
    var url: String? = null,
    var path: String? = null,
    var status: Int = OfflineVideo.STATUS_QUEUED
)

package tv.vhx.api.models.video

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A downloaded (or queued) video, keyed by the video id: download state, file path, DRM licence
 * and the order in which downloads run.
 */
@Entity(tableName = "offline_videos")
class OfflineVideo(
    @PrimaryKey
    var id: Long = 0,
    var name: String? = null,
    var thumbnailUrl: String? = null,
    /** The file fetched. */
    var url: String? = null,
    var status: Int = STATUS_QUEUED,
    var currentBytes: Long = 0,
    var totalBytes: Long = 0,
    var path: String? = null,
    var licenseUrl: String? = null,
    var merchant: String? = null,
    var assetId: String? = null,
    /** Epoch milliseconds at which the licence expires, 0 when there is none. */
    var expirationDate: Long = 0,
    var offlineLicenseId: ByteArray? = null,
    var downloadOrder: Int = 0
) {
    companion object {
        const val STATUS_QUEUED = 1
        const val STATUS_WAITING_FOR_CONNECTION = 2
        const val STATUS_RUNNING = 3
        const val STATUS_COMPLETED = 4
        const val STATUS_FAILED = 5
    }
}

/*
 * Room entity for the videos table and the model parsed from the video JSON. Only the scalar
 * fields, the duration, the links and the flattened images are columns. Everything marked @Ignore
 * (play state, embedded files, tracks, canonical and up-next collections, cast, crew, genres,
 * tags, release dates and ratings) lives only in memory on the object. The nested enums turn a
 * stored setting name into a quality and fall back to HIGH.
 */
package tv.vhx.api.models.video

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import java.util.Date
import tv.vhx.api.models.AdditionalImages
import tv.vhx.api.models.Link
import tv.vhx.api.models.Thumbnail
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.api.models.video.subtitle.Subtitle

/**
 * A playable video. Its play state, files, subtitles and metadata are kept in tables of their own.
 */
@Entity(tableName = "videos")
class Video : Item, MetadataHolder {
    @PrimaryKey
    override var id: Long = 0
    override var name: String? = null
    override var description: String? = null
    /**
     * Columns take the bare prefix, giving names such as thumbnailsmall.
     */
    @Embedded(prefix = "thumbnail")
    override var thumbnail: Thumbnail? = null
    @Embedded(prefix = "additional_")
    @SerializedName("additional_images")
    override var additionalImages: AdditionalImages? = null
    @SerializedName("created_at")
    override var createdAt: Date? = null
    @SerializedName("updated_at")
    override var updatedAt: Date? = null
    /**
     * Stored as a single duration_seconds column.
     */
    @Embedded(prefix = "duration_")
    var duration: Duration? = null
    @SerializedName("is_free")
    var free: Boolean = false
    /**
     * Embedded without a prefix, so the columns are named self and files.
     */
    @Embedded
    @SerializedName("_links")
    var links: VideoLinks = VideoLinks()

    /**
     * Not a column; it is filled from the JSON play_state and otherwise holds the default built
     * here.
     */
    @Ignore
    @SerializedName("play_state")
    var playState: PlayState = PlayState(0L, 0L, 0L)
    @Ignore
    @SerializedName("_embedded")
    var videoEmbedded: VideoEmbedded = VideoEmbedded()
    @Ignore
    var tracks: Tracks = Tracks()
    /**
     * Not a column; the stored link to it is Metadata.CanonicalCollectionRelation.
     */
    @Ignore
    @SerializedName("canonical_collection")
    var canonicalCollection: Metadata.CanonicalCollection? = null
    @Ignore
    @SerializedName("up_next_collection")
    var upNextCollection: Collection? = null
    /**
     * Not a column; cast rows are kept per video in metadata_cast, keyed by parentId.
     */
    @Ignore
    override var cast: List<Metadata.CastMember>? = null
    @Ignore
    override var crew: List<Metadata.CrewMember>? = null
    @Ignore
    override var genres: List<Metadata.Genre>? = null
    @Ignore
    override var tags: List<Metadata.Tag>? = null
    @Ignore
    @SerializedName("release_dates")
    var releaseDates: List<Metadata.ReleaseDate>? = null
    @Ignore
    var ratings: List<Metadata.Rating>? = null

    /**
     * Has no backing field and reads through tracks on each access, so assigning a new Tracks
     * changes what it returns.
     */
    val subtitles: List<Subtitle>
        get() = tracks.subtitles

    @Ignore
    fun isFree(): Boolean = free

    class Duration(var seconds: Long = 0)

    class VideoLinks(var self: Link = Link(), var files: Link? = null)

    class VideoEmbedded(var files: List<VideoFile> = emptyList())

    class Tracks(var subtitles: List<Subtitle> = emptyList())

    enum class StreamQuality {
        HIGH,
        MEDIUM,
        LOW;

        companion object {
            /** The quality of that name, in any case; HIGH when none matches. */
            fun from(value: String): StreamQuality = values().firstOrNull { it.name.equals(value, true) } ?: HIGH
        }
    }

    enum class DownloadQuality {
        HIGH,
        LOW;

        /**
         * Matches regardless of case; "medium" gives HIGH, because this enum has no MEDIUM.
         */
        companion object {
            /** The quality of that name, in any case; HIGH when none matches. */
            fun from(value: String): DownloadQuality = values().firstOrNull { it.name.equals(value, true) } ?: HIGH
        }
    }
}

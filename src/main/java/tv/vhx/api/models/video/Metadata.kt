package tv.vhx.api.models.video

import androidx.room.Entity
import androidx.room.PrimaryKey
import tv.vhx.api.models.collection.Collection

/**
 * A video's browsable metadata. The stored kinds are keyed by the video they belong to
 * ([parentId], set with [setParentId]).
 */
sealed class Metadata {

    @JvmField
    var parentId: Long = 0

    fun setParentId(id: Long) {
        parentId = id
    }

    @Entity(tableName = "metadata_cast", primaryKeys = ["parentId", "actor"])
    class CastMember(var actor: String = "", var character: String? = null) : Metadata()

    @Entity(tableName = "metadata_crew", primaryKeys = ["parentId", "name"])
    class CrewMember(var name: String = "", var job: String? = null) : Metadata()

    /** [keyword] is what a genre search sends. */
    @Entity(tableName = "metadata_genres", primaryKeys = ["parentId", "name"])
    class Genre(var name: String = "", var keyword: String? = null) : Metadata()

    @Entity(tableName = "metadata_tags", primaryKeys = ["parentId", "name"])
    class Tag(var name: String = "") : Metadata()

    @Entity(tableName = "metadata_release_dates", primaryKeys = ["parentId", "country"])
    class ReleaseDate(var country: String = "", var date: String? = null) : Metadata()

    @Entity(tableName = "metadata_ratings", primaryKeys = ["parentId", "country"])
    class Rating(var country: String = "", var rating: String? = null) : Metadata()

    /** The collection a video belongs to (e.g. its season), with that collection's parent (its series). */
    class CanonicalCollection(
        val id: Long = 0,
        val name: String? = null,
        val href: String? = null,
        val parent: Collection? = null
    ) : Metadata()

    /** The stored link from a video to its canonical collection. */
    @Entity(tableName = "canonical_collections")
    class CanonicalCollectionRelation(
        var canonicalCollectionId: Long,
        @PrimaryKey
        var videoId: Long,
        var parentId: Long?,
        var name: String?,
        var href: String?
    )
}

package tv.vhx.api.models.item

import tv.vhx.api.models.video.Metadata

interface MetadataHolder {
    val cast: List<Metadata.CastMember>?
    val crew: List<Metadata.CrewMember>?
    val genres: List<Metadata.Genre>?
    val tags: List<Metadata.Tag>?

    /** True when there is any cast, crew, genre or tag to browse by. */
    val hasInteractiveMetadata: Boolean
        get() = listOf(cast, crew, genres, tags).any { !it.isNullOrEmpty() }
}

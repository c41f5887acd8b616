package tv.vhx.api.models.collection

import androidx.room.TypeConverter

/**
 * Kind of a collection. DYNAMIC is the app's own rows (Continue watching, My List).
 */
enum class CollectionType {
    SERIES,
    SEASON,
    MOVIE,
    PLAYLIST,
    CATEGORY,
    DYNAMIC;

    class Converter {
        @TypeConverter
        fun toString(type: CollectionType?): String? = type?.name

        @TypeConverter
        fun fromString(value: String?): CollectionType? = value?.let { CollectionType.valueOf(it) }
    }
}

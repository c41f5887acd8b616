package tv.vhx.api.models.collection

import androidx.room.TypeConverter

/**
 * The art shape a collection's cards use, with the card width relative to the default 16:9 card.
 */
enum class ThumbnailType(val cardWidthModifier: Float) {
    DEFAULT(1f),
    SQUARE(0.75f),
    VERTICAL(0.6f);

    class Converter {
        @TypeConverter
        fun toString(type: ThumbnailType?): String? = type?.name

        @TypeConverter
        fun fromString(value: String?): ThumbnailType? = value?.let { ThumbnailType.valueOf(it) }
    }
}

fun Collection.getThumbnailTypeOrDefault(): ThumbnailType = thumbnailType ?: ThumbnailType.DEFAULT

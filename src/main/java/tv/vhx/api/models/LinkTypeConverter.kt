package tv.vhx.api.models

import androidx.room.TypeConverter

/**
 * Stores a [Link] as its href.
 */
class LinkTypeConverter {

    @TypeConverter
    fun toString(link: Link?): String? = link?.href

    @TypeConverter
    fun toLink(value: String?): Link? = value?.let { Link(it) }
}

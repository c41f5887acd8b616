package tv.vhx.api.models

import androidx.room.TypeConverter
import java.util.Date

/**
 * Stores a [Date] as epoch milliseconds.
 */
class DateTypeConverter {

    @TypeConverter
    fun toLong(date: Date?): Long? = date?.time

    @TypeConverter
    fun toDate(value: Long?): Date? = value?.let { Date(it) }
}

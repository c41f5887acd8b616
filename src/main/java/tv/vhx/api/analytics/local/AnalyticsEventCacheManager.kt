/*
 * Keeps events as rows in their own SQLite file, storing each row's type and the JSON of its
 * toMap, and can read back the newest row of a type or delete a row by id. save writes the new row
 * id into the event, and delete matches on that id, so only an event that was saved or read from
 * here can be deleted. An id of 0 matches no row.
 */
package tv.vhx.api.analytics.local

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Single
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent

/**
 * Durable outbox of analytics events, in a small database of its own: each event's map is kept as
 * JSON until it has been sent. An event's `id` is its row id.
 */
object AnalyticsEventCacheManager {

    private const val TABLE = "events"
    private val gson = Gson()
    private val mapType = object : TypeToken<Map<String, Any?>>() {}.type

    /**
     * The database is opened the first time any method touches it, on the calling thread.
     */
    private val database: SQLiteDatabase by lazy { Helper(VHXApplication.context).writableDatabase }

    fun save(event: AnalyticsEvent) {
        val values = ContentValues().apply {
            put("type", event.type)
            put("json", gson.toJson(event.toMap()))
        }
        // insertOrThrow throws on failure instead of returning -1, so id is only set when the
        // insert worked.
        event.id = database.insertOrThrow(TABLE, null, values)
    }

    fun delete(event: AnalyticsEvent) {
        database.delete(TABLE, "id = ?", arrayOf(event.id.toString()))
    }

    fun getLatestCachedVideoEvent(): Single<AnalyticsEvent> = latest(AnalyticsVideoEvent.TYPE)

    fun getLatestCachedPlatformEvent(): Single<AnalyticsEvent> = latest(AnalyticsPlatformEvent.TYPE)

    /**
     * The most recently saved event of the type; fails with NoSuchElementException when none is cached.
     */
    private fun latest(type: String): Single<AnalyticsEvent> = Single.fromCallable {
        // Newest first, one row. For example, with video rows 3 and 7 stored, row 7 is read.
        database.query(TABLE, arrayOf("id", "json"), "type = ?", arrayOf(type), null, null, "id DESC", "1").use { cursor ->
            if (!cursor.moveToFirst()) throw NoSuchElementException("No cached $type event")
            // Gson reads the JSON numbers back into the map as Double.
            val event = AnalyticsEvent.fromMap(gson.fromJson(cursor.getString(1), mapType))
                ?: throw IllegalStateException("Unreadable cached $type event")
            // The id comes from the row and not from the JSON, because toMap leaves it out.
            event.apply { id = cursor.getLong(0) }
        }
    }

    private class Helper(context: Context) : SQLiteOpenHelper(context, "analytics_events.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // With AUTOINCREMENT, row ids are never reused after a delete, and the first id is 1.
            db.execSQL("CREATE TABLE $TABLE (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT NOT NULL, json TEXT NOT NULL)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
}

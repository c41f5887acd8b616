package tv.vhx.api.client.local.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Migration #12 → #13
 *
 * - Add `thumbnailType` column to Collection table
 */
internal object Migration_12_to_13 : Migration(startVersion = 12, endVersion = 13) {

    /**
     * Room runs this when it opens a version-12 database that is expected at version 13.
     */
    override fun migrate(database: SupportSQLiteDatabase) {
        database.updateCollectionTable()
    }


    /**
     * ALTER TABLE `collections` ADD COLUMN thumbnailType TEXT
     */
    fun SupportSQLiteDatabase.updateCollectionTable() {
        // The column is nullable with no default, so existing rows get NULL.
        execSQL("ALTER TABLE `collections` ADD COLUMN thumbnailType TEXT")
    }
}

/*
 * Saves video metadata. Each kind goes to its own entity table, and a conflicting row is replaced.
 */
package tv.vhx.api.client.local.video

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import tv.vhx.api.models.video.Metadata

@Dao
interface MetadataDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(relation: Metadata.CanonicalCollectionRelation)

    /**
     * These overloads differ only in their vararg element type, so the type of the argument
     * chooses the table.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(vararg cast: Metadata.CastMember)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(vararg crew: Metadata.CrewMember)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(vararg releaseDates: Metadata.ReleaseDate)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(vararg ratings: Metadata.Rating)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(vararg genres: Metadata.Genre)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(vararg tags: Metadata.Tag)
}

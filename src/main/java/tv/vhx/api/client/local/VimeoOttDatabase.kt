/*
 * Room database for the cached catalogue: products, collections, items, purchases, videos with
 * their files, subtitles, play states, metadata and offline copies. Room generates the DAOs behind
 * the abstract accessors, but collections comes from the hand-written CollectionDao_Impl, which is
 * created once per database instance. The type converters map dates, links and the two enums to
 * columns. The file name comes from the preferences, so each name opens a separate database.
 */
package tv.vhx.api.client.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import tv.vhx.Preferences
import tv.vhx.api.client.local.collection.CollectionDao
import tv.vhx.api.client.local.collection.CollectionDao_Impl
import tv.vhx.api.client.local.collection.CollectionEmbeddedDao
import tv.vhx.api.client.local.item.ItemRelationshipDao
import tv.vhx.api.client.local.migrations.Migration_12_to_13
import tv.vhx.api.client.local.product.ProductDao
import tv.vhx.api.client.local.purchase.PurchaseDao
import tv.vhx.api.client.local.purchase.PurchaseItemDao
import tv.vhx.api.client.local.video.MetadataDao
import tv.vhx.api.client.local.video.OfflineVideoDao
import tv.vhx.api.client.local.video.VideoDao
import tv.vhx.api.client.local.video.files.VideoFileDao
import tv.vhx.api.client.local.video.playstate.PlayStateDao
import tv.vhx.api.client.local.video.subtitle.OfflineSubtitleDao
import tv.vhx.api.client.local.video.subtitle.SubtitleDao
import tv.vhx.api.models.DateTypeConverter
import tv.vhx.api.models.LinkTypeConverter
import tv.vhx.api.models.Product
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionEmbedded
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.item.ItemRelationship
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.purchase.PurchaseItem
import tv.vhx.api.models.video.Metadata
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.VideoFile
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.api.models.video.subtitle.OfflineSubtitle
import tv.vhx.api.models.video.subtitle.Subtitle

/**
 * Any change to these entities or their columns needs a higher version and a matching migration.
 * The builder adds only the step from 12 to 13 and sets no destructive fallback, so Room fails to
 * open a file at any other older version.
 */
@Database(
    entities = [
        Product::class, Collection::class, CollectionEmbedded::class, ItemRelationship::class,
        Purchase::class, PurchaseItem::class, Video::class, VideoFile::class, Subtitle::class, PlayState::class,
        Metadata.CastMember::class, Metadata.CrewMember::class, Metadata.Genre::class, Metadata.Tag::class,
        Metadata.ReleaseDate::class, Metadata.Rating::class, Metadata.CanonicalCollectionRelation::class,
        OfflineVideo::class, OfflineSubtitle::class
    ],
    version = 13,
    exportSchema = false
)
/**
 * These converters apply to every entity and DAO in this database.
 */
@TypeConverters(DateTypeConverter::class, LinkTypeConverter::class, CollectionType.Converter::class, ThumbnailType.Converter::class)
abstract class VimeoOttDatabase : RoomDatabase() {

    abstract fun products(): ProductDao
    abstract fun purchases(): PurchaseDao
    abstract fun purchaseInfos(): PurchaseItemDao
    abstract fun collectionsEmbedded(): CollectionEmbeddedDao
    abstract fun videos(): VideoDao
    abstract fun videoFiles(): VideoFileDao
    abstract fun subtitles(): SubtitleDao
    abstract fun playStates(): PlayStateDao
    abstract fun metadata(): MetadataDao
    abstract fun items(): ItemRelationshipDao
    abstract fun offlineVideos(): OfflineVideoDao
    abstract fun offlineSubtitles(): OfflineSubtitleDao

    // The collections DAO is the checked-in CollectionDao_Impl, not one Room generates.
    private val collectionDao: CollectionDao by lazy { CollectionDao_Impl(this) }

    /**
     * Each call returns the same instance, which is built on the first call and bound to this
     * database.
     */
    fun collections(): CollectionDao = collectionDao

    /**
     * Each create call builds a new, separate Room instance.
     */
    companion object {
        /**
         * For example, when the preferences hold no database name, create opens "vimeo_ott.db".
         */
        private const val DEFAULT_NAME = "vimeo_ott.db"

        /** Opens the database named in the preferences (a default name when none is set). */
        fun create(context: Context): VimeoOttDatabase =
            Room.databaseBuilder(context, VimeoOttDatabase::class.java, Preferences.with(context).databaseName ?: DEFAULT_NAME)
                .addMigrations(Migration_12_to_13)
                .build()
    }
}

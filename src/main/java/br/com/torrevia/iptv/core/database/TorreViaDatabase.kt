/*
 * Declares the Room database for the catalog, category, EPG, watch progress, series episode and
 * favorite tables, and builds it through create. Each migration object moves an older on-disk
 * schema forward by one version. Room chains them when the database opens, so a version 2 file
 * runs 2→3, then 3→4, then 4→5. The version in the annotation must equal the end version of the
 * last migration.
 */
package br.com.torrevia.iptv.core.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Room checks each entity's table after a migration runs. Any column or index that a migration
 * creates must match the entity's declaration in name, type and nullability, or opening fails.
 */
@Database(
    entities = [
        CatalogItemEntity::class,
        CategoryEntity::class,
        EpgEntity::class,
        WatchProgressEntity::class,
        SeriesEpisodeEntity::class,
        FavoriteEntity::class
    ],
    version = 5,
    exportSchema = false
)
abstract class TorreViaDatabase : RoomDatabase() {
    abstract fun catalogDao(): CatalogDao
    abstract fun categoryDao(): CategoryDao
    abstract fun epgDao(): EpgDao
    abstract fun progressDao(): ProgressDao
    abstract fun seriesEpisodeDao(): SeriesEpisodeDao
    abstract fun favoriteDao(): FavoriteDao

    companion object {
        /**
         * Adds the new columns to watch_progress with NOT NULL defaults so existing rows stay
         * valid. Then it creates the series_episodes and favorites tables and their indices.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE watch_progress ADD COLUMN contentId TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE watch_progress ADD COLUMN categoryId TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE watch_progress ADD COLUMN containerExt TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE watch_progress ADD COLUMN seriesId TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE watch_progress ADD COLUMN seriesTitle TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE watch_progress ADD COLUMN seasonNumber TEXT NOT NULL DEFAULT '0'")
                db.execSQL("ALTER TABLE watch_progress ADD COLUMN episodeNumber TEXT NOT NULL DEFAULT '0'")
                db.execSQL("ALTER TABLE watch_progress ADD COLUMN isAdult INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE watch_progress ADD COLUMN completed INTEGER NOT NULL DEFAULT 0")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_watch_progress_updatedAt ON watch_progress(updatedAt)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_watch_progress_contentType_contentId ON watch_progress(contentType, contentId)")
                // IF NOT EXISTS lets this statement run on a file that already has the table. The
                // column list mirrors SeriesEpisodeEntity field for field. Kotlin default values
                // in the entity do not become SQL DEFAULT clauses, so none appear here.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS series_episodes (
                        `key` TEXT NOT NULL,
                        `id` TEXT NOT NULL,
                        `seriesId` TEXT NOT NULL,
                        `seriesTitle` TEXT NOT NULL,
                        `seasonNumber` INTEGER NOT NULL,
                        `episodeNumber` INTEGER NOT NULL,
                        `title` TEXT NOT NULL,
                        `poster` TEXT NOT NULL,
                        `containerExt` TEXT NOT NULL,
                        `plot` TEXT NOT NULL,
                        `rating` TEXT NOT NULL,
                        `releaseDate` TEXT NOT NULL,
                        `durationText` TEXT NOT NULL,
                        `updatedAt` INTEGER NOT NULL,
                        PRIMARY KEY(`key`)
                    )
                """.trim())
                // The name follows Room's pattern of index_, then the table, then the columns
                // joined by underscores. That is the name Room expects for the entity's Index on
                // seriesId, seasonNumber and episodeNumber.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_series_episodes_seriesId_seasonNumber_episodeNumber ON series_episodes(seriesId, seasonNumber, episodeNumber)")
                // contentKey is the primary key of favorites. The two indices below serve ordering
                // by updatedAt and lookups by content type plus id.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS favorites (
                    `contentKey` TEXT NOT NULL,
                    `contentType` TEXT NOT NULL,
                    `contentId` TEXT NOT NULL,
                    `title` TEXT NOT NULL,
                    `poster` TEXT NOT NULL,
                    `categoryId` TEXT NOT NULL,
                    `containerExt` TEXT NOT NULL,
                    `isAdult` INTEGER NOT NULL,
                    `updatedAt` INTEGER NOT NULL,
                    PRIMARY KEY(`contentKey`)
                )
                """.trim())
                db.execSQL("CREATE INDEX IF NOT EXISTS index_favorites_updatedAt ON favorites(updatedAt)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_favorites_contentType_contentId ON favorites(contentType, contentId)")
            }
        }
        /**
         * Only adds indices to catalog_items and changes no data. One serves filtering by type and
         * category sorted by title; the other serves lookups by type and id.
         */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_catalog_items_type_categoryId_title ON catalog_items(type, categoryId, title)"
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_catalog_items_type_id ON catalog_items(type, id)"
                )
            }
        }
        /**
         * The new catalog_items columns get empty-string or zero defaults, so rows written before
         * version 4 read back with empty text and zero flags.
         */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE catalog_items ADD COLUMN originalTitle TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE catalog_items ADD COLUMN genre TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE catalog_items ADD COLUMN productionCountries TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE catalog_items ADD COLUMN specialFlags INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE catalog_items ADD COLUMN classificationVersion INTEGER NOT NULL DEFAULT 0")
            }
        }
        /**
         * Adds providerOrder and copies channelNumber into it only where channelNumber is
         * positive. A row with channelNumber 12 gets providerOrder 12, while 0 or a negative
         * number leaves the default 0. The new index covers listing one category of one type in
         * provider order.
         */
        private val MIGRATION_4_5=object:Migration(4,5){override fun migrate(db:SupportSQLiteDatabase){db.execSQL("ALTER TABLE catalog_items ADD COLUMN providerOrder INTEGER NOT NULL DEFAULT 0");db.execSQL("UPDATE catalog_items SET providerOrder=channelNumber WHERE channelNumber>0");db.execSQL("CREATE INDEX IF NOT EXISTS index_catalog_items_type_categoryId_providerOrder ON catalog_items(type,categoryId,providerOrder)")}}
        /**
         * Builds on the application context so the database holds no reference to a shorter-lived
         * context. Write-ahead logging lets reads proceed while a write is in progress.
         */
        fun create(context: Context, databaseName: String = "torrevia.db"): TorreViaDatabase =
            Room.databaseBuilder(context.applicationContext, TorreViaDatabase::class.java, databaseName)
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5)
                .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                .build()
    }
}

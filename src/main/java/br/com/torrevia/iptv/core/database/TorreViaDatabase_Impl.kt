/*
 * Defines the Room database for six tables: categories, catalog items, watch progress, series
 * episodes, favorites and EPG programmes. When Room opens the database, it asks createOpenDelegate
 * for a delegate. On a fresh file the delegate builds the schema with createAllTables. After
 * opening or migrating, onValidateSchema checks each table on disk against the expected columns
 * and indexes, and the first mismatch fails the open. The same six table names appear in
 * createAllTables, dropAllTables, onValidateSchema, createInvalidationTracker and clearAllTables,
 * so they must all change together. Every DAO is built on first use around this database instance,
 * and later calls return the same object.
 */
package br.com.torrevia.iptv.core.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

/**
 * Implements the abstract DAO accessors of TorreViaDatabase and supplies the schema hooks Room
 * calls while opening, migrating and clearing the database.
 */
public class TorreViaDatabase_Impl : TorreViaDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so threads that race on the first categoryDao() call
   * still share one CategoryDao_Impl. Passing this ties that DAO to this database's connections.
   * The other five DAO fields follow the same pattern.
   */
  private val _categoryDao: Lazy<CategoryDao> = lazy {
    CategoryDao_Impl(this)
  }

  private val _catalogDao: Lazy<CatalogDao> = lazy {
    CatalogDao_Impl(this)
  }

  private val _progressDao: Lazy<ProgressDao> = lazy {
    ProgressDao_Impl(this)
  }

  private val _seriesEpisodeDao: Lazy<SeriesEpisodeDao> = lazy {
    SeriesEpisodeDao_Impl(this)
  }

  private val _favoriteDao: Lazy<FavoriteDao> = lazy {
    FavoriteDao_Impl(this)
  }

  private val _epgDao: Lazy<EpgDao> = lazy {
    EpgDao_Impl(this)
  }

  /**
   * Room calls this once while opening the database. The returned delegate holds the schema
   * version (5) and the schema hashes, and Room routes create, open, migrate and validate events
   * through it.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Room compares the hash stored in room_master_table with these two strings. If neither
    // matches, it refuses to open the database instead of running queries against an unknown
    // schema.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(5, "37b39a8be0e7637c50aea436616413b6", "0102889e34003a1e7352e9743751439d") {
      // Runs only when the database file has no schema yet. IF NOT EXISTS makes each statement
      // harmless if the object already exists. None of the tables declare foreign keys, so the
      // order of the CREATE statements does not matter.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Rows are keyed by `key`, not by `id`, so two rows may share an id if their keys differ.
        // The (type, sortOrder) index lets lookups filtered by type read rows already ordered by
        // sortOrder.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `categories` (`key` TEXT NOT NULL, `id` TEXT NOT NULL, `type` TEXT NOT NULL, `name` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL, PRIMARY KEY(`key`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_categories_type_sortOrder` ON `categories` (`type`, `sortOrder`)")
        // The last six columns have DEFAULT values, so an INSERT that leaves them out stores '' or
        // 0 instead of failing NOT NULL. onValidateSchema expects these exact defaults, so
        // changing one here without changing it there makes every open fail validation.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `catalog_items` (`key` TEXT NOT NULL, `id` TEXT NOT NULL, `type` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `title` TEXT NOT NULL, `poster` TEXT NOT NULL, `backdrop` TEXT NOT NULL, `containerExt` TEXT NOT NULL, `rating` TEXT NOT NULL, `releaseYear` TEXT NOT NULL, `channelNumber` INTEGER NOT NULL, `epgChannelId` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, `originalTitle` TEXT NOT NULL DEFAULT '', `genre` TEXT NOT NULL DEFAULT '', `productionCountries` TEXT NOT NULL DEFAULT '', `specialFlags` INTEGER NOT NULL DEFAULT 0, `classificationVersion` INTEGER NOT NULL DEFAULT 0, `providerOrder` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`key`))")
        // The (type, categoryId) pair is also the leading prefix of the title and providerOrder
        // indexes. Those longer indexes serve lookups filtered by type and category that also
        // order by title or by providerOrder.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_catalog_items_type_categoryId` ON `catalog_items` (`type`, `categoryId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_catalog_items_type_categoryId_title` ON `catalog_items` (`type`, `categoryId`, `title`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_catalog_items_type_id` ON `catalog_items` (`type`, `id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_catalog_items_type_updatedAt` ON `catalog_items` (`type`, `updatedAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_catalog_items_type_categoryId_providerOrder` ON `catalog_items` (`type`, `categoryId`, `providerOrder`)")
        // Keyed by contentKey, so each piece of content has at most one progress row and a later
        // write for the same key needs an update or replace. Here seasonNumber and episodeNumber
        // are TEXT with default '0', while series_episodes stores them as INTEGER.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `watch_progress` (`contentKey` TEXT NOT NULL, `contentType` TEXT NOT NULL, `title` TEXT NOT NULL, `poster` TEXT NOT NULL, `positionMs` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `contentId` TEXT NOT NULL DEFAULT '', `categoryId` TEXT NOT NULL DEFAULT '', `containerExt` TEXT NOT NULL DEFAULT '', `seriesId` TEXT NOT NULL DEFAULT '', `seriesTitle` TEXT NOT NULL DEFAULT '', `seasonNumber` TEXT NOT NULL DEFAULT '0', `episodeNumber` TEXT NOT NULL DEFAULT '0', `isAdult` INTEGER NOT NULL DEFAULT 0, `completed` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`contentKey`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_watch_progress_updatedAt` ON `watch_progress` (`updatedAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_watch_progress_contentType_contentId` ON `watch_progress` (`contentType`, `contentId`)")
        // Episode numbers are INTEGER here, so ordering by them is numeric: for example, episode
        // 10 sorts after episode 9. The composite index covers lookups by seriesId alone or by
        // seriesId plus season.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `series_episodes` (`key` TEXT NOT NULL, `id` TEXT NOT NULL, `seriesId` TEXT NOT NULL, `seriesTitle` TEXT NOT NULL, `seasonNumber` INTEGER NOT NULL, `episodeNumber` INTEGER NOT NULL, `title` TEXT NOT NULL, `poster` TEXT NOT NULL, `containerExt` TEXT NOT NULL, `plot` TEXT NOT NULL, `rating` TEXT NOT NULL, `releaseDate` TEXT NOT NULL, `durationText` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`key`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_series_episodes_seriesId_seasonNumber_episodeNumber` ON `series_episodes` (`seriesId`, `seasonNumber`, `episodeNumber`)")
        // No column here has a DEFAULT, so every insert must supply all nine values. The
        // contentType and contentId index matches the one on watch_progress, which allows lookups
        // by the same pair in both tables.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `favorites` (`contentKey` TEXT NOT NULL, `contentType` TEXT NOT NULL, `contentId` TEXT NOT NULL, `title` TEXT NOT NULL, `poster` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `containerExt` TEXT NOT NULL, `isAdult` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`contentKey`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_favorites_updatedAt` ON `favorites` (`updatedAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_favorites_contentType_contentId` ON `favorites` (`contentType`, `contentId`)")
        // The composite primary key (channelId, startMs) permits only one programme per channel
        // per start time. Inserting a second entry with the same channel and startMs conflicts
        // with the existing row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `epg` (`channelId` TEXT NOT NULL, `startMs` INTEGER NOT NULL, `endMs` INTEGER NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, PRIMARY KEY(`channelId`, `startMs`))")
        // The index leads with the primary-key columns and adds endMs. A query filtering one
        // channel by a time range can then read start and end bounds from the index alone.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_epg_channelId_startMs_endMs` ON `epg` (`channelId`, `startMs`, `endMs`)")
        // room_master_table keeps a single row with a fixed id. INSERT OR REPLACE overwrites it,
        // so the stored hash always equals the identity hash passed to the delegate above.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '37b39a8be0e7637c50aea436616413b6')")
      }

      // SQLite drops each table's indexes together with the table. room_master_table is left alone
      // because createAllTables rewrites its row when the schema is rebuilt.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `categories`")
        connection.execSQL("DROP TABLE IF EXISTS `catalog_items`")
        connection.execSQL("DROP TABLE IF EXISTS `watch_progress`")
        connection.execSQL("DROP TABLE IF EXISTS `series_episodes`")
        connection.execSQL("DROP TABLE IF EXISTS `favorites`")
        connection.execSQL("DROP TABLE IF EXISTS `epg`")
      }

      // Left empty, so a new database starts with no seed rows.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // This must run on every open, not only on creation. Without it, the invalidation tracker
      // would not see writes to the six observed tables, and observers would not be notified.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step. With no FTS tables in this schema, the call finds no sync
      // triggers to drop.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table, builds the expected TableInfo from columns, foreign keys and indexes, then
      // compares it with what read() finds on the connection. It returns a failure naming the
      // table and its entity class, with Expected and Found dumps, at the first mismatch. It
      // returns success only when all six tables match.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsCategories: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are name, SQL type, notNull, primary-key position (1 means first key
        // column, 0 means not part of the key), default value and origin.
        _columnsCategories.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("id", TableInfo.Column("id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCategories: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCategories: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCategories.add(TableInfo.Index("index_categories_type_sortOrder", false, listOf("type", "sortOrder"), listOf("ASC", "ASC")))
        val _infoCategories: TableInfo = TableInfo("categories", _columnsCategories, _foreignKeysCategories, _indicesCategories)
        val _existingCategories: TableInfo = read(connection, "categories")
        if (!_infoCategories.equals(_existingCategories)) {
          // trimMargin strips everything up to and including each leading "|". The message
          // therefore reads as the table name with its entity class, then "Expected:" and "Found:"
          // blocks.
          return RoomOpenDelegate.ValidationResult(false, """
              |categories(br.com.torrevia.iptv.core.database.CategoryEntity).
              | Expected:
              |""".trimMargin() + _infoCategories + """
              |
              | Found:
              |""".trimMargin() + _existingCategories)
        }
        val _columnsCatalogItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCatalogItems.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("id", TableInfo.Column("id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("categoryId", TableInfo.Column("categoryId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("poster", TableInfo.Column("poster", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("backdrop", TableInfo.Column("backdrop", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("containerExt", TableInfo.Column("containerExt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("rating", TableInfo.Column("rating", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("releaseYear", TableInfo.Column("releaseYear", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("channelNumber", TableInfo.Column("channelNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("epgChannelId", TableInfo.Column("epgChannelId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("originalTitle", TableInfo.Column("originalTitle", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("genre", TableInfo.Column("genre", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("productionCountries", TableInfo.Column("productionCountries", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("specialFlags", TableInfo.Column("specialFlags", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("classificationVersion", TableInfo.Column("classificationVersion", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("providerOrder", TableInfo.Column("providerOrder", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCatalogItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCatalogItems: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCatalogItems.add(TableInfo.Index("index_catalog_items_type_categoryId", false, listOf("type", "categoryId"), listOf("ASC", "ASC")))
        _indicesCatalogItems.add(TableInfo.Index("index_catalog_items_type_categoryId_title", false, listOf("type", "categoryId", "title"), listOf("ASC", "ASC", "ASC")))
        _indicesCatalogItems.add(TableInfo.Index("index_catalog_items_type_id", false, listOf("type", "id"), listOf("ASC", "ASC")))
        _indicesCatalogItems.add(TableInfo.Index("index_catalog_items_type_updatedAt", false, listOf("type", "updatedAt"), listOf("ASC", "ASC")))
        _indicesCatalogItems.add(TableInfo.Index("index_catalog_items_type_categoryId_providerOrder", false, listOf("type", "categoryId", "providerOrder"), listOf("ASC", "ASC", "ASC")))
        val _infoCatalogItems: TableInfo = TableInfo("catalog_items", _columnsCatalogItems, _foreignKeysCatalogItems, _indicesCatalogItems)
        val _existingCatalogItems: TableInfo = read(connection, "catalog_items")
        if (!_infoCatalogItems.equals(_existingCatalogItems)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |catalog_items(br.com.torrevia.iptv.core.database.CatalogItemEntity).
              | Expected:
              |""".trimMargin() + _infoCatalogItems + """
              |
              | Found:
              |""".trimMargin() + _existingCatalogItems)
        }
        val _columnsWatchProgress: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWatchProgress.put("contentKey", TableInfo.Column("contentKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("contentType", TableInfo.Column("contentType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("poster", TableInfo.Column("poster", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("positionMs", TableInfo.Column("positionMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("durationMs", TableInfo.Column("durationMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("contentId", TableInfo.Column("contentId", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("categoryId", TableInfo.Column("categoryId", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("containerExt", TableInfo.Column("containerExt", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("seriesId", TableInfo.Column("seriesId", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("seriesTitle", TableInfo.Column("seriesTitle", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        // The quotes in "'0'" mark a text default, unlike "0" for the INTEGER columns. Writing 0
        // here while the table declares '0' would report a mismatch.
        _columnsWatchProgress.put("seasonNumber", TableInfo.Column("seasonNumber", "TEXT", true, 0, "'0'", TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("episodeNumber", TableInfo.Column("episodeNumber", "TEXT", true, 0, "'0'", TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("isAdult", TableInfo.Column("isAdult", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("completed", TableInfo.Column("completed", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWatchProgress: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWatchProgress: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesWatchProgress.add(TableInfo.Index("index_watch_progress_updatedAt", false, listOf("updatedAt"), listOf("ASC")))
        _indicesWatchProgress.add(TableInfo.Index("index_watch_progress_contentType_contentId", false, listOf("contentType", "contentId"), listOf("ASC", "ASC")))
        val _infoWatchProgress: TableInfo = TableInfo("watch_progress", _columnsWatchProgress, _foreignKeysWatchProgress, _indicesWatchProgress)
        val _existingWatchProgress: TableInfo = read(connection, "watch_progress")
        if (!_infoWatchProgress.equals(_existingWatchProgress)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |watch_progress(br.com.torrevia.iptv.core.database.WatchProgressEntity).
              | Expected:
              |""".trimMargin() + _infoWatchProgress + """
              |
              | Found:
              |""".trimMargin() + _existingWatchProgress)
        }
        val _columnsSeriesEpisodes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSeriesEpisodes.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesEpisodes.put("id", TableInfo.Column("id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesEpisodes.put("seriesId", TableInfo.Column("seriesId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesEpisodes.put("seriesTitle", TableInfo.Column("seriesTitle", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesEpisodes.put("seasonNumber", TableInfo.Column("seasonNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesEpisodes.put("episodeNumber", TableInfo.Column("episodeNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesEpisodes.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesEpisodes.put("poster", TableInfo.Column("poster", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesEpisodes.put("containerExt", TableInfo.Column("containerExt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesEpisodes.put("plot", TableInfo.Column("plot", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesEpisodes.put("rating", TableInfo.Column("rating", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesEpisodes.put("releaseDate", TableInfo.Column("releaseDate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesEpisodes.put("durationText", TableInfo.Column("durationText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesEpisodes.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSeriesEpisodes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSeriesEpisodes: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSeriesEpisodes.add(TableInfo.Index("index_series_episodes_seriesId_seasonNumber_episodeNumber", false, listOf("seriesId", "seasonNumber", "episodeNumber"), listOf("ASC", "ASC", "ASC")))
        val _infoSeriesEpisodes: TableInfo = TableInfo("series_episodes", _columnsSeriesEpisodes, _foreignKeysSeriesEpisodes, _indicesSeriesEpisodes)
        val _existingSeriesEpisodes: TableInfo = read(connection, "series_episodes")
        if (!_infoSeriesEpisodes.equals(_existingSeriesEpisodes)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |series_episodes(br.com.torrevia.iptv.core.database.SeriesEpisodeEntity).
              | Expected:
              |""".trimMargin() + _infoSeriesEpisodes + """
              |
              | Found:
              |""".trimMargin() + _existingSeriesEpisodes)
        }
        val _columnsFavorites: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFavorites.put("contentKey", TableInfo.Column("contentKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorites.put("contentType", TableInfo.Column("contentType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorites.put("contentId", TableInfo.Column("contentId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorites.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorites.put("poster", TableInfo.Column("poster", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorites.put("categoryId", TableInfo.Column("categoryId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorites.put("containerExt", TableInfo.Column("containerExt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorites.put("isAdult", TableInfo.Column("isAdult", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorites.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFavorites: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFavorites: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesFavorites.add(TableInfo.Index("index_favorites_updatedAt", false, listOf("updatedAt"), listOf("ASC")))
        _indicesFavorites.add(TableInfo.Index("index_favorites_contentType_contentId", false, listOf("contentType", "contentId"), listOf("ASC", "ASC")))
        val _infoFavorites: TableInfo = TableInfo("favorites", _columnsFavorites, _foreignKeysFavorites, _indicesFavorites)
        val _existingFavorites: TableInfo = read(connection, "favorites")
        if (!_infoFavorites.equals(_existingFavorites)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |favorites(br.com.torrevia.iptv.core.database.FavoriteEntity).
              | Expected:
              |""".trimMargin() + _infoFavorites + """
              |
              | Found:
              |""".trimMargin() + _existingFavorites)
        }
        val _columnsEpg: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEpg.put("channelId", TableInfo.Column("channelId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // Primary-key position 2 makes startMs the second column of the composite key after
        // channelId. Swapping the positions would no longer match PRIMARY KEY(`channelId`,
        // `startMs`).
        _columnsEpg.put("startMs", TableInfo.Column("startMs", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpg.put("endMs", TableInfo.Column("endMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpg.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpg.put("description", TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEpg: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEpg: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesEpg.add(TableInfo.Index("index_epg_channelId_startMs_endMs", false, listOf("channelId", "startMs", "endMs"), listOf("ASC", "ASC", "ASC")))
        val _infoEpg: TableInfo = TableInfo("epg", _columnsEpg, _foreignKeysEpg, _indicesEpg)
        val _existingEpg: TableInfo = read(connection, "epg")
        if (!_infoEpg.equals(_existingEpg)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |epg(br.com.torrevia.iptv.core.database.EpgEntity).
              | Expected:
              |""".trimMargin() + _infoEpg + """
              |
              | Found:
              |""".trimMargin() + _existingEpg)
        }
        // Reached only when all six tables matched their expected definitions.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * The shadow-table and view maps stay empty because the schema declares no FTS tables or views.
   * A table missing from this name list would not trigger observers when it changes.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "categories", "catalog_items", "watch_progress", "series_episodes", "favorites", "epg")
  }

  /**
   * The false argument tells Room that no foreign keys need handling while the listed tables are
   * emptied. Only the six entity tables are cleared, so room_master_table keeps its hash.
   */
  public override fun clearAllTables() {
    super.performClear(false, "categories", "catalog_items", "watch_progress", "series_episodes", "favorites", "epg")
  }

  /**
   * Room checks that a converter is supplied for each class listed for each DAO, keyed by the
   * DAO's interface class.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(CategoryDao::class, CategoryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CatalogDao::class, CatalogDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ProgressDao::class, ProgressDao_Impl.requiredConverters)
    _typeConvertersMap.put(SeriesEpisodeDao::class, SeriesEpisodeDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FavoriteDao::class, FavoriteDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(EpgDao::class, EpgDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so Room has no spec instances to create or require.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so this database adds no automatic migration steps between schema
   * versions.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each call returns the same instance, created on the first call.
   */
  public override fun categoryDao(): CategoryDao = _categoryDao.value

  public override fun catalogDao(): CatalogDao = _catalogDao.value

  public override fun progressDao(): ProgressDao = _progressDao.value

  public override fun seriesEpisodeDao(): SeriesEpisodeDao = _seriesEpisodeDao.value

  public override fun favoriteDao(): FavoriteDao = _favoriteDao.value

  public override fun epgDao(): EpgDao = _epgDao.value
}

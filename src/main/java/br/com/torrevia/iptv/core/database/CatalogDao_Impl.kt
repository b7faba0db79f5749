/*
 * Keeps the `catalog_items` table of a SQLite database in step with an in-memory catalog model by
 * turning each `CatalogDao` call into one prepared SQL statement run through Room's connection
 * helpers. Writes go through a shared insert adapter or an UPDATE/DELETE statement run inside a
 * write transaction. Reads run on a read-only connection and map each result row into a
 * `CatalogItemEntity` by looking up column positions by name. Two methods return a `Flow` that
 * runs its query again whenever `catalog_items` changes. A sync can write rows, prune stale ones
 * with `deleteOlder`, fill in classification fields row by row, and move staged rows to their
 * final type with `promoteType`.
 */
package br.com.torrevia.iptv.core.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

/**
 * Locals here start with an underscore (`_stmt`, `_argIndex`, `_result`), which breaks Kotlin's
 * naming convention, so that lint check is switched off for the whole class instead of at each
 * declaration.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
class CatalogDao_Impl(
  __db: RoomDatabase,
) : CatalogDao {
  /**
   * Every read, write and observed query in this class is run through this database.
   */
  private val __db: RoomDatabase

  /**
   * Built once in `init` and reused by `upsertAll`, so the INSERT text and the entity-to-parameter
   * mapping are defined in a single place.
   */
  private val __insertAdapterOfCatalogItemEntity: EntityInsertAdapter<CatalogItemEntity>
  /**
   * The constructor parameter and the property share the name `__db`, so the assignment needs
   * `this.` to reach the property. The adapter is created after it, in the same block, so both
   * fields are set before any DAO method can run.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfCatalogItemEntity = object : EntityInsertAdapter<CatalogItemEntity>() {
      // The conflict mode is REPLACE. When an incoming row clashes with an existing row on a
      // primary-key or unique column, SQLite deletes the old row and inserts the new one, so a
      // repeated sync overwrites entries instead of failing. Columns are listed explicitly, so the
      // 19 placeholders line up with the order written here, not with the table's declared column
      // order.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `catalog_items` (`key`,`id`,`type`,`categoryId`,`title`,`poster`,`backdrop`,`containerExt`,`rating`,`releaseYear`,`channelNumber`,`epgChannelId`,`updatedAt`,`originalTitle`,`genre`,`productionCountries`,`specialFlags`,`classificationVersion`,`providerOrder`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder numbers are 1-based and must match the column list in `createQuery` position
      // by position. Adding or reordering a column means changing both places together, or values
      // land in the wrong columns without any error.
      protected override fun bind(statement: SQLiteStatement, entity: CatalogItemEntity) {
        // `key` goes into the first slot, ahead of `id` and `type`; the `find*` and update methods
        // later match rows on this value.
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.id)
        statement.bindText(3, entity.type)
        statement.bindText(4, entity.categoryId)
        statement.bindText(5, entity.title)
        statement.bindText(6, entity.poster)
        statement.bindText(7, entity.backdrop)
        statement.bindText(8, entity.containerExt)
        statement.bindText(9, entity.rating)
        statement.bindText(10, entity.releaseYear)
        // SQLite has one integer storage class, so Int fields such as `channelNumber` are widened
        // to Long to bind them. The readers narrow them back with `toInt()`.
        statement.bindLong(11, entity.channelNumber.toLong())
        statement.bindText(12, entity.epgChannelId)
        // `updatedAt` is already a Long and is bound unchanged. `deleteOlder` compares it against
        // a sync start time, `observeRecent` sorts by it, and `updateClassification` matches on it
        // exactly.
        statement.bindLong(13, entity.updatedAt)
        statement.bindText(14, entity.originalTitle)
        statement.bindText(15, entity.genre)
        statement.bindText(16, entity.productionCountries)
        // `specialFlags` is stored as a whole integer. `specialItems` tests single bits of it with
        // a bitwise AND, so each flag value must keep its bit position across versions.
        statement.bindLong(17, entity.specialFlags.toLong())
        statement.bindLong(18, entity.classificationVersion.toLong())
        statement.bindLong(19, entity.providerOrder.toLong())
      }
    }
  }

  /**
   * In `performSuspending`, `false, true` means a writable connection with a transaction. The
   * whole list is inserted as one unit: if any row fails, none of the batch is kept. An empty list
   * runs no inserts.
   */
  public override suspend fun upsertAll(rows: List<CatalogItemEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCatalogItemEntity.insert(_connection, rows)
  }

  /**
   * Returns one page of items for a type and category. The ORDER BY on `providerOrder` then `key`
   * gives every row a fixed place, so consecutive pages neither overlap nor skip rows while the
   * table stays unchanged. For example, limit 20 and offset 40 return sorted rows 41 through 60.
   */
  public override suspend fun page(
    type: String,
    categoryId: String,
    limit: Int,
    offset: Int,
  ): List<CatalogItemEntity> {
    // `key` is the tie-breaker for rows with the same `providerOrder`. In SQLite a negative LIMIT
    // means no limit, so passing -1 returns every remaining row after the offset.
    val _sql: String = "SELECT * FROM catalog_items WHERE type=? AND categoryId=? ORDER BY providerOrder, key LIMIT ? OFFSET ?"
    // `true, false` means a read-only connection and no explicit transaction. The read methods
    // below use the same flags.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The statement is closed in `finally`, so it is released even when binding, stepping or row
      // mapping throws; the exception still reaches the caller.
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, type)
        _argIndex = 2
        _stmt.bindText(_argIndex, categoryId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 4
        _stmt.bindLong(_argIndex, offset.toLong())
        // Columns from `SELECT *` are looked up once by name before the row loop, so the mapping
        // keeps working if the table's column order changes. A missing column makes
        // `getColumnIndexOrThrow` throw before any row is read.
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfBackdrop: Int = getColumnIndexOrThrow(_stmt, "backdrop")
        val _columnIndexOfContainerExt: Int = getColumnIndexOrThrow(_stmt, "containerExt")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfReleaseYear: Int = getColumnIndexOrThrow(_stmt, "releaseYear")
        val _columnIndexOfChannelNumber: Int = getColumnIndexOrThrow(_stmt, "channelNumber")
        val _columnIndexOfEpgChannelId: Int = getColumnIndexOrThrow(_stmt, "epgChannelId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfOriginalTitle: Int = getColumnIndexOrThrow(_stmt, "originalTitle")
        val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _columnIndexOfProductionCountries: Int = getColumnIndexOrThrow(_stmt, "productionCountries")
        val _columnIndexOfSpecialFlags: Int = getColumnIndexOrThrow(_stmt, "specialFlags")
        val _columnIndexOfClassificationVersion: Int = getColumnIndexOrThrow(_stmt, "classificationVersion")
        val _columnIndexOfProviderOrder: Int = getColumnIndexOrThrow(_stmt, "providerOrder")
        // Starts empty and stays empty when nothing matches, so callers get an empty list rather
        // than null.
        val _result: MutableList<CatalogItemEntity> = mutableListOf()
        // `step()` moves to the next result row and returns false once the rows run out, so the
        // loop runs once per matching row in the order set by ORDER BY.
        while (_stmt.step()) {
          val _item: CatalogItemEntity
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPoster: String
          _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          val _tmpBackdrop: String
          _tmpBackdrop = _stmt.getText(_columnIndexOfBackdrop)
          val _tmpContainerExt: String
          _tmpContainerExt = _stmt.getText(_columnIndexOfContainerExt)
          val _tmpRating: String
          _tmpRating = _stmt.getText(_columnIndexOfRating)
          val _tmpReleaseYear: String
          _tmpReleaseYear = _stmt.getText(_columnIndexOfReleaseYear)
          val _tmpChannelNumber: Int
          // The stored 64-bit value is narrowed to Int. A value outside Int range would wrap
          // instead of failing, because `toInt()` keeps only the low 32 bits.
          _tmpChannelNumber = _stmt.getLong(_columnIndexOfChannelNumber).toInt()
          val _tmpEpgChannelId: String
          _tmpEpgChannelId = _stmt.getText(_columnIndexOfEpgChannelId)
          val _tmpUpdatedAt: Long
          // Read with `getLong` and kept as Long, matching how it was bound in the insert adapter,
          // so timestamps are not narrowed.
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpOriginalTitle: String
          _tmpOriginalTitle = _stmt.getText(_columnIndexOfOriginalTitle)
          val _tmpGenre: String
          _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          val _tmpProductionCountries: String
          _tmpProductionCountries = _stmt.getText(_columnIndexOfProductionCountries)
          val _tmpSpecialFlags: Int
          _tmpSpecialFlags = _stmt.getLong(_columnIndexOfSpecialFlags).toInt()
          val _tmpClassificationVersion: Int
          _tmpClassificationVersion = _stmt.getLong(_columnIndexOfClassificationVersion).toInt()
          val _tmpProviderOrder: Int
          _tmpProviderOrder = _stmt.getLong(_columnIndexOfProviderOrder).toInt()
          // Arguments are passed by position, in the same 19-column order as the insert adapter.
          // Reordering the entity's constructor parameters without changing this call would swap
          // fields silently wherever the types agree.
          _item = CatalogItemEntity(_tmpKey,_tmpId,_tmpType,_tmpCategoryId,_tmpTitle,_tmpPoster,_tmpBackdrop,_tmpContainerExt,_tmpRating,_tmpReleaseYear,_tmpChannelNumber,_tmpEpgChannelId,_tmpUpdatedAt,_tmpOriginalTitle,_tmpGenre,_tmpProductionCountries,_tmpSpecialFlags,_tmpClassificationVersion,_tmpProviderOrder)
          _result.add(_item)
        }
        // The list is the lambda's last expression, so it becomes the value `performSuspending`
        // returns from this method.
        _result
      } finally {
        // Each call prepares a fresh statement, so closing it here is what keeps open statements
        // from piling up across repeated page loads.
        _stmt.close()
      }
    }
  }

  /**
   * Returns every item of one type with at least one of the bits in `flag` set, in provider order,
   * with no limit. For example, `flag` 4 (binary 100) matches rows with flags 6 (110) or 4, but
   * not 3 (011). A `flag` of 0 matches nothing, because any value ANDed with 0 is 0.
   */
  public override suspend fun specialItems(type: String, flag: Int): List<CatalogItemEntity> {
    // `(specialFlags & ?) != 0` is true when any requested bit is present, so a multi-bit `flag`
    // such as 5 selects rows carrying either bit, not only rows carrying both.
    val _sql: String = "SELECT * FROM catalog_items WHERE type=? AND (specialFlags & ?) != 0 ORDER BY providerOrder, key"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, type)
        _argIndex = 2
        // The flag is bound as an integer so SQLite applies the bitwise AND to numbers and not to
        // text.
        _stmt.bindLong(_argIndex, flag.toLong())
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfBackdrop: Int = getColumnIndexOrThrow(_stmt, "backdrop")
        val _columnIndexOfContainerExt: Int = getColumnIndexOrThrow(_stmt, "containerExt")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfReleaseYear: Int = getColumnIndexOrThrow(_stmt, "releaseYear")
        val _columnIndexOfChannelNumber: Int = getColumnIndexOrThrow(_stmt, "channelNumber")
        val _columnIndexOfEpgChannelId: Int = getColumnIndexOrThrow(_stmt, "epgChannelId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfOriginalTitle: Int = getColumnIndexOrThrow(_stmt, "originalTitle")
        val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _columnIndexOfProductionCountries: Int = getColumnIndexOrThrow(_stmt, "productionCountries")
        val _columnIndexOfSpecialFlags: Int = getColumnIndexOrThrow(_stmt, "specialFlags")
        val _columnIndexOfClassificationVersion: Int = getColumnIndexOrThrow(_stmt, "classificationVersion")
        val _columnIndexOfProviderOrder: Int = getColumnIndexOrThrow(_stmt, "providerOrder")
        val _result: MutableList<CatalogItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CatalogItemEntity
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPoster: String
          _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          val _tmpBackdrop: String
          _tmpBackdrop = _stmt.getText(_columnIndexOfBackdrop)
          val _tmpContainerExt: String
          _tmpContainerExt = _stmt.getText(_columnIndexOfContainerExt)
          val _tmpRating: String
          _tmpRating = _stmt.getText(_columnIndexOfRating)
          val _tmpReleaseYear: String
          _tmpReleaseYear = _stmt.getText(_columnIndexOfReleaseYear)
          val _tmpChannelNumber: Int
          _tmpChannelNumber = _stmt.getLong(_columnIndexOfChannelNumber).toInt()
          val _tmpEpgChannelId: String
          _tmpEpgChannelId = _stmt.getText(_columnIndexOfEpgChannelId)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpOriginalTitle: String
          _tmpOriginalTitle = _stmt.getText(_columnIndexOfOriginalTitle)
          val _tmpGenre: String
          _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          val _tmpProductionCountries: String
          _tmpProductionCountries = _stmt.getText(_columnIndexOfProductionCountries)
          val _tmpSpecialFlags: Int
          _tmpSpecialFlags = _stmt.getLong(_columnIndexOfSpecialFlags).toInt()
          val _tmpClassificationVersion: Int
          _tmpClassificationVersion = _stmt.getLong(_columnIndexOfClassificationVersion).toInt()
          val _tmpProviderOrder: Int
          _tmpProviderOrder = _stmt.getLong(_columnIndexOfProviderOrder).toInt()
          _item = CatalogItemEntity(_tmpKey,_tmpId,_tmpType,_tmpCategoryId,_tmpTitle,_tmpPoster,_tmpBackdrop,_tmpContainerExt,_tmpRating,_tmpReleaseYear,_tmpChannelNumber,_tmpEpgChannelId,_tmpUpdatedAt,_tmpOriginalTitle,_tmpGenre,_tmpProductionCountries,_tmpSpecialFlags,_tmpClassificationVersion,_tmpProviderOrder)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to `limit` movie or series rows whose `classificationVersion` is below `version`.
   * For example, with version 3, rows at 0, 1 or 2 are returned and rows at 3 or higher are not.
   * After `updateClassification` raises a row to `version`, that row stops matching, so calling
   * again with the same arguments fetches the next batch without an offset.
   */
  public override suspend fun unclassified(version: Int, limit: Int): List<CatalogItemEntity> {
    // The type filter is written into the SQL, so live rows and any other types are never returned
    // here, whatever arguments are passed. Sorting by `key` makes each batch deterministic.
    val _sql: String = "SELECT * FROM catalog_items WHERE type IN ('movie', 'series') AND classificationVersion < ? ORDER BY key LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // `version` is bound first because its placeholder comes first in the SQL text; `limit`
        // fills the second.
        _stmt.bindLong(_argIndex, version.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfBackdrop: Int = getColumnIndexOrThrow(_stmt, "backdrop")
        val _columnIndexOfContainerExt: Int = getColumnIndexOrThrow(_stmt, "containerExt")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfReleaseYear: Int = getColumnIndexOrThrow(_stmt, "releaseYear")
        val _columnIndexOfChannelNumber: Int = getColumnIndexOrThrow(_stmt, "channelNumber")
        val _columnIndexOfEpgChannelId: Int = getColumnIndexOrThrow(_stmt, "epgChannelId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfOriginalTitle: Int = getColumnIndexOrThrow(_stmt, "originalTitle")
        val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _columnIndexOfProductionCountries: Int = getColumnIndexOrThrow(_stmt, "productionCountries")
        val _columnIndexOfSpecialFlags: Int = getColumnIndexOrThrow(_stmt, "specialFlags")
        val _columnIndexOfClassificationVersion: Int = getColumnIndexOrThrow(_stmt, "classificationVersion")
        val _columnIndexOfProviderOrder: Int = getColumnIndexOrThrow(_stmt, "providerOrder")
        val _result: MutableList<CatalogItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CatalogItemEntity
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPoster: String
          _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          val _tmpBackdrop: String
          _tmpBackdrop = _stmt.getText(_columnIndexOfBackdrop)
          val _tmpContainerExt: String
          _tmpContainerExt = _stmt.getText(_columnIndexOfContainerExt)
          val _tmpRating: String
          _tmpRating = _stmt.getText(_columnIndexOfRating)
          val _tmpReleaseYear: String
          _tmpReleaseYear = _stmt.getText(_columnIndexOfReleaseYear)
          val _tmpChannelNumber: Int
          _tmpChannelNumber = _stmt.getLong(_columnIndexOfChannelNumber).toInt()
          val _tmpEpgChannelId: String
          _tmpEpgChannelId = _stmt.getText(_columnIndexOfEpgChannelId)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpOriginalTitle: String
          _tmpOriginalTitle = _stmt.getText(_columnIndexOfOriginalTitle)
          val _tmpGenre: String
          _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          val _tmpProductionCountries: String
          _tmpProductionCountries = _stmt.getText(_columnIndexOfProductionCountries)
          val _tmpSpecialFlags: Int
          _tmpSpecialFlags = _stmt.getLong(_columnIndexOfSpecialFlags).toInt()
          val _tmpClassificationVersion: Int
          _tmpClassificationVersion = _stmt.getLong(_columnIndexOfClassificationVersion).toInt()
          val _tmpProviderOrder: Int
          _tmpProviderOrder = _stmt.getLong(_columnIndexOfProviderOrder).toInt()
          _item = CatalogItemEntity(_tmpKey,_tmpId,_tmpType,_tmpCategoryId,_tmpTitle,_tmpPoster,_tmpBackdrop,_tmpContainerExt,_tmpRating,_tmpReleaseYear,_tmpChannelNumber,_tmpEpgChannelId,_tmpUpdatedAt,_tmpOriginalTitle,_tmpGenre,_tmpProductionCountries,_tmpSpecialFlags,_tmpClassificationVersion,_tmpProviderOrder)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Observes the newest items of a type by `updatedAt`. Rows with equal timestamps have no
   * secondary sort, so their relative order is not fixed by the query. The returned Flow runs
   * nothing until it is collected.
   */
  public override fun observeRecent(type: String, limit: Int): Flow<List<CatalogItemEntity>> {
    // DESC puts the largest `updatedAt` first; LIMIT then keeps only that many of the most recent
    // rows.
    val _sql: String = "SELECT * FROM catalog_items WHERE type=? ORDER BY updatedAt DESC LIMIT ?"
    // The table array names what Room watches. Any write to `catalog_items`, including writes to
    // other types, runs the query again and emits a fresh list, possibly identical to the previous
    // one. `false` means the query runs without a transaction.
    return createFlow(__db, false, arrayOf("catalog_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, type)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfBackdrop: Int = getColumnIndexOrThrow(_stmt, "backdrop")
        val _columnIndexOfContainerExt: Int = getColumnIndexOrThrow(_stmt, "containerExt")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfReleaseYear: Int = getColumnIndexOrThrow(_stmt, "releaseYear")
        val _columnIndexOfChannelNumber: Int = getColumnIndexOrThrow(_stmt, "channelNumber")
        val _columnIndexOfEpgChannelId: Int = getColumnIndexOrThrow(_stmt, "epgChannelId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfOriginalTitle: Int = getColumnIndexOrThrow(_stmt, "originalTitle")
        val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _columnIndexOfProductionCountries: Int = getColumnIndexOrThrow(_stmt, "productionCountries")
        val _columnIndexOfSpecialFlags: Int = getColumnIndexOrThrow(_stmt, "specialFlags")
        val _columnIndexOfClassificationVersion: Int = getColumnIndexOrThrow(_stmt, "classificationVersion")
        val _columnIndexOfProviderOrder: Int = getColumnIndexOrThrow(_stmt, "providerOrder")
        val _result: MutableList<CatalogItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CatalogItemEntity
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPoster: String
          _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          val _tmpBackdrop: String
          _tmpBackdrop = _stmt.getText(_columnIndexOfBackdrop)
          val _tmpContainerExt: String
          _tmpContainerExt = _stmt.getText(_columnIndexOfContainerExt)
          val _tmpRating: String
          _tmpRating = _stmt.getText(_columnIndexOfRating)
          val _tmpReleaseYear: String
          _tmpReleaseYear = _stmt.getText(_columnIndexOfReleaseYear)
          val _tmpChannelNumber: Int
          _tmpChannelNumber = _stmt.getLong(_columnIndexOfChannelNumber).toInt()
          val _tmpEpgChannelId: String
          _tmpEpgChannelId = _stmt.getText(_columnIndexOfEpgChannelId)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpOriginalTitle: String
          _tmpOriginalTitle = _stmt.getText(_columnIndexOfOriginalTitle)
          val _tmpGenre: String
          _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          val _tmpProductionCountries: String
          _tmpProductionCountries = _stmt.getText(_columnIndexOfProductionCountries)
          val _tmpSpecialFlags: Int
          _tmpSpecialFlags = _stmt.getLong(_columnIndexOfSpecialFlags).toInt()
          val _tmpClassificationVersion: Int
          _tmpClassificationVersion = _stmt.getLong(_columnIndexOfClassificationVersion).toInt()
          val _tmpProviderOrder: Int
          _tmpProviderOrder = _stmt.getLong(_columnIndexOfProviderOrder).toInt()
          _item = CatalogItemEntity(_tmpKey,_tmpId,_tmpType,_tmpCategoryId,_tmpTitle,_tmpPoster,_tmpBackdrop,_tmpContainerExt,_tmpRating,_tmpReleaseYear,_tmpChannelNumber,_tmpEpgChannelId,_tmpUpdatedAt,_tmpOriginalTitle,_tmpGenre,_tmpProductionCountries,_tmpSpecialFlags,_tmpClassificationVersion,_tmpProviderOrder)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Observes the first `limit` items of a category in the same order `page` uses. Its output
   * therefore equals `page(type, categoryId, limit, 0)` and stays current as the table changes.
   */
  public override fun observeFirstPage(
    type: String,
    categoryId: String,
    limit: Int,
  ): Flow<List<CatalogItemEntity>> {
    // The sort and filter match `page` exactly but without OFFSET, so a screen can pair this live
    // first page with later `page` calls without duplicating or skipping rows.
    val _sql: String = "SELECT * FROM catalog_items WHERE type=? AND categoryId=? ORDER BY providerOrder, key LIMIT ?"
    // Runs again after every change to `catalog_items`, so upserts from a background sync show up
    // in collectors without being requested.
    return createFlow(__db, false, arrayOf("catalog_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, type)
        _argIndex = 2
        _stmt.bindText(_argIndex, categoryId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfBackdrop: Int = getColumnIndexOrThrow(_stmt, "backdrop")
        val _columnIndexOfContainerExt: Int = getColumnIndexOrThrow(_stmt, "containerExt")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfReleaseYear: Int = getColumnIndexOrThrow(_stmt, "releaseYear")
        val _columnIndexOfChannelNumber: Int = getColumnIndexOrThrow(_stmt, "channelNumber")
        val _columnIndexOfEpgChannelId: Int = getColumnIndexOrThrow(_stmt, "epgChannelId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfOriginalTitle: Int = getColumnIndexOrThrow(_stmt, "originalTitle")
        val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _columnIndexOfProductionCountries: Int = getColumnIndexOrThrow(_stmt, "productionCountries")
        val _columnIndexOfSpecialFlags: Int = getColumnIndexOrThrow(_stmt, "specialFlags")
        val _columnIndexOfClassificationVersion: Int = getColumnIndexOrThrow(_stmt, "classificationVersion")
        val _columnIndexOfProviderOrder: Int = getColumnIndexOrThrow(_stmt, "providerOrder")
        val _result: MutableList<CatalogItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CatalogItemEntity
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPoster: String
          _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          val _tmpBackdrop: String
          _tmpBackdrop = _stmt.getText(_columnIndexOfBackdrop)
          val _tmpContainerExt: String
          _tmpContainerExt = _stmt.getText(_columnIndexOfContainerExt)
          val _tmpRating: String
          _tmpRating = _stmt.getText(_columnIndexOfRating)
          val _tmpReleaseYear: String
          _tmpReleaseYear = _stmt.getText(_columnIndexOfReleaseYear)
          val _tmpChannelNumber: Int
          _tmpChannelNumber = _stmt.getLong(_columnIndexOfChannelNumber).toInt()
          val _tmpEpgChannelId: String
          _tmpEpgChannelId = _stmt.getText(_columnIndexOfEpgChannelId)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpOriginalTitle: String
          _tmpOriginalTitle = _stmt.getText(_columnIndexOfOriginalTitle)
          val _tmpGenre: String
          _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          val _tmpProductionCountries: String
          _tmpProductionCountries = _stmt.getText(_columnIndexOfProductionCountries)
          val _tmpSpecialFlags: Int
          _tmpSpecialFlags = _stmt.getLong(_columnIndexOfSpecialFlags).toInt()
          val _tmpClassificationVersion: Int
          _tmpClassificationVersion = _stmt.getLong(_columnIndexOfClassificationVersion).toInt()
          val _tmpProviderOrder: Int
          _tmpProviderOrder = _stmt.getLong(_columnIndexOfProviderOrder).toInt()
          _item = CatalogItemEntity(_tmpKey,_tmpId,_tmpType,_tmpCategoryId,_tmpTitle,_tmpPoster,_tmpBackdrop,_tmpContainerExt,_tmpRating,_tmpReleaseYear,_tmpChannelNumber,_tmpEpgChannelId,_tmpUpdatedAt,_tmpOriginalTitle,_tmpGenre,_tmpProductionCountries,_tmpSpecialFlags,_tmpClassificationVersion,_tmpProviderOrder)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the rows of one type. An unknown type gives 0.
   */
  public override suspend fun count(type: String): Int {
    // An aggregate COUNT always returns exactly one row, even when no rows match, so the value
    // read below is 0 in that case, not missing.
    val _sql: String = "SELECT COUNT(*) FROM catalog_items WHERE type=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, type)
        val _result: Int
        // Reads column 0 by position, because the query returns one unnamed aggregate column. The
        // count is narrowed to Int the same way as the other integer fields.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          // Reached only if no result row came back, which a COUNT query does not produce; it
          // gives callers 0 instead of an exception.
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one item by its type and provider id. Returns null when nothing matches. The same id
   * may exist under different types, so the type is part of the match.
   */
  public override suspend fun findById(type: String, id: String): CatalogItemEntity? {
    // LIMIT 1 with no ORDER BY means that if several rows share this type and id, which one is
    // returned is not defined by the query.
    val _sql: String = "SELECT * FROM catalog_items WHERE type=? AND id=? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, type)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfBackdrop: Int = getColumnIndexOrThrow(_stmt, "backdrop")
        val _columnIndexOfContainerExt: Int = getColumnIndexOrThrow(_stmt, "containerExt")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfReleaseYear: Int = getColumnIndexOrThrow(_stmt, "releaseYear")
        val _columnIndexOfChannelNumber: Int = getColumnIndexOrThrow(_stmt, "channelNumber")
        val _columnIndexOfEpgChannelId: Int = getColumnIndexOrThrow(_stmt, "epgChannelId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfOriginalTitle: Int = getColumnIndexOrThrow(_stmt, "originalTitle")
        val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _columnIndexOfProductionCountries: Int = getColumnIndexOrThrow(_stmt, "productionCountries")
        val _columnIndexOfSpecialFlags: Int = getColumnIndexOrThrow(_stmt, "specialFlags")
        val _columnIndexOfClassificationVersion: Int = getColumnIndexOrThrow(_stmt, "classificationVersion")
        val _columnIndexOfProviderOrder: Int = getColumnIndexOrThrow(_stmt, "providerOrder")
        // Nullable because the lookup returns either one mapped row or nothing; a single `step()`
        // decides which.
        val _result: CatalogItemEntity?
        if (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPoster: String
          _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          val _tmpBackdrop: String
          _tmpBackdrop = _stmt.getText(_columnIndexOfBackdrop)
          val _tmpContainerExt: String
          _tmpContainerExt = _stmt.getText(_columnIndexOfContainerExt)
          val _tmpRating: String
          _tmpRating = _stmt.getText(_columnIndexOfRating)
          val _tmpReleaseYear: String
          _tmpReleaseYear = _stmt.getText(_columnIndexOfReleaseYear)
          val _tmpChannelNumber: Int
          _tmpChannelNumber = _stmt.getLong(_columnIndexOfChannelNumber).toInt()
          val _tmpEpgChannelId: String
          _tmpEpgChannelId = _stmt.getText(_columnIndexOfEpgChannelId)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpOriginalTitle: String
          _tmpOriginalTitle = _stmt.getText(_columnIndexOfOriginalTitle)
          val _tmpGenre: String
          _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          val _tmpProductionCountries: String
          _tmpProductionCountries = _stmt.getText(_columnIndexOfProductionCountries)
          val _tmpSpecialFlags: Int
          _tmpSpecialFlags = _stmt.getLong(_columnIndexOfSpecialFlags).toInt()
          val _tmpClassificationVersion: Int
          _tmpClassificationVersion = _stmt.getLong(_columnIndexOfClassificationVersion).toInt()
          val _tmpProviderOrder: Int
          _tmpProviderOrder = _stmt.getLong(_columnIndexOfProviderOrder).toInt()
          _result = CatalogItemEntity(_tmpKey,_tmpId,_tmpType,_tmpCategoryId,_tmpTitle,_tmpPoster,_tmpBackdrop,_tmpContainerExt,_tmpRating,_tmpReleaseYear,_tmpChannelNumber,_tmpEpgChannelId,_tmpUpdatedAt,_tmpOriginalTitle,_tmpGenre,_tmpProductionCountries,_tmpSpecialFlags,_tmpClassificationVersion,_tmpProviderOrder)
        } else {
          // No matching row, so the method returns null to the caller instead of throwing.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one item by `key`, the first column bound by the insert adapter. Returns null when
   * the key is absent.
   */
  public override suspend fun findByKey(key: String): CatalogItemEntity? {
    // The query has no type filter: `key` alone identifies the row, regardless of type.
    val _sql: String = "SELECT * FROM catalog_items WHERE key=? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfBackdrop: Int = getColumnIndexOrThrow(_stmt, "backdrop")
        val _columnIndexOfContainerExt: Int = getColumnIndexOrThrow(_stmt, "containerExt")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfReleaseYear: Int = getColumnIndexOrThrow(_stmt, "releaseYear")
        val _columnIndexOfChannelNumber: Int = getColumnIndexOrThrow(_stmt, "channelNumber")
        val _columnIndexOfEpgChannelId: Int = getColumnIndexOrThrow(_stmt, "epgChannelId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfOriginalTitle: Int = getColumnIndexOrThrow(_stmt, "originalTitle")
        val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _columnIndexOfProductionCountries: Int = getColumnIndexOrThrow(_stmt, "productionCountries")
        val _columnIndexOfSpecialFlags: Int = getColumnIndexOrThrow(_stmt, "specialFlags")
        val _columnIndexOfClassificationVersion: Int = getColumnIndexOrThrow(_stmt, "classificationVersion")
        val _columnIndexOfProviderOrder: Int = getColumnIndexOrThrow(_stmt, "providerOrder")
        val _result: CatalogItemEntity?
        if (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPoster: String
          _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          val _tmpBackdrop: String
          _tmpBackdrop = _stmt.getText(_columnIndexOfBackdrop)
          val _tmpContainerExt: String
          _tmpContainerExt = _stmt.getText(_columnIndexOfContainerExt)
          val _tmpRating: String
          _tmpRating = _stmt.getText(_columnIndexOfRating)
          val _tmpReleaseYear: String
          _tmpReleaseYear = _stmt.getText(_columnIndexOfReleaseYear)
          val _tmpChannelNumber: Int
          _tmpChannelNumber = _stmt.getLong(_columnIndexOfChannelNumber).toInt()
          val _tmpEpgChannelId: String
          _tmpEpgChannelId = _stmt.getText(_columnIndexOfEpgChannelId)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpOriginalTitle: String
          _tmpOriginalTitle = _stmt.getText(_columnIndexOfOriginalTitle)
          val _tmpGenre: String
          _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          val _tmpProductionCountries: String
          _tmpProductionCountries = _stmt.getText(_columnIndexOfProductionCountries)
          val _tmpSpecialFlags: Int
          _tmpSpecialFlags = _stmt.getLong(_columnIndexOfSpecialFlags).toInt()
          val _tmpClassificationVersion: Int
          _tmpClassificationVersion = _stmt.getLong(_columnIndexOfClassificationVersion).toInt()
          val _tmpProviderOrder: Int
          _tmpProviderOrder = _stmt.getLong(_columnIndexOfProviderOrder).toInt()
          _result = CatalogItemEntity(_tmpKey,_tmpId,_tmpType,_tmpCategoryId,_tmpTitle,_tmpPoster,_tmpBackdrop,_tmpContainerExt,_tmpRating,_tmpReleaseYear,_tmpChannelNumber,_tmpEpgChannelId,_tmpUpdatedAt,_tmpOriginalTitle,_tmpGenre,_tmpProductionCountries,_tmpSpecialFlags,_tmpClassificationVersion,_tmpProviderOrder)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches the items for a list of keys in one query. Keys not present are skipped. Duplicate
   * keys do not duplicate rows, because IN tests membership. Rows come back in whatever order
   * SQLite produces, not the order of `keys`, since there is no ORDER BY.
   */
  public override suspend fun findByKeys(keys: List<String>): List<CatalogItemEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    // The SQL has to be assembled at call time, because the number of placeholders depends on the
    // size of the list.
    _stringBuilder.append("SELECT * FROM catalog_items WHERE key IN (")
    val _inputSize: Int = keys.size
    // Appends one `?` per key, separated by commas. For example, three keys give `... key IN
    // (?,?,?)`. An empty list gives `IN ()`, which SQLite evaluates as false, so no rows are
    // returned. Each key becomes one bound parameter, so a very large list can exceed SQLite's
    // limit on bound parameters and make `prepare` fail.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Parameters are numbered from 1, and this query has no other parameters before the IN
        // list, so the first key takes slot 1.
        var _argIndex: Int = 1
        // Binds keys in list order, incrementing the index after each one, so key n goes into
        // placeholder n.
        for (_item: String in keys) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfBackdrop: Int = getColumnIndexOrThrow(_stmt, "backdrop")
        val _columnIndexOfContainerExt: Int = getColumnIndexOrThrow(_stmt, "containerExt")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfReleaseYear: Int = getColumnIndexOrThrow(_stmt, "releaseYear")
        val _columnIndexOfChannelNumber: Int = getColumnIndexOrThrow(_stmt, "channelNumber")
        val _columnIndexOfEpgChannelId: Int = getColumnIndexOrThrow(_stmt, "epgChannelId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfOriginalTitle: Int = getColumnIndexOrThrow(_stmt, "originalTitle")
        val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _columnIndexOfProductionCountries: Int = getColumnIndexOrThrow(_stmt, "productionCountries")
        val _columnIndexOfSpecialFlags: Int = getColumnIndexOrThrow(_stmt, "specialFlags")
        val _columnIndexOfClassificationVersion: Int = getColumnIndexOrThrow(_stmt, "classificationVersion")
        val _columnIndexOfProviderOrder: Int = getColumnIndexOrThrow(_stmt, "providerOrder")
        val _result: MutableList<CatalogItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: CatalogItemEntity
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPoster: String
          _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          val _tmpBackdrop: String
          _tmpBackdrop = _stmt.getText(_columnIndexOfBackdrop)
          val _tmpContainerExt: String
          _tmpContainerExt = _stmt.getText(_columnIndexOfContainerExt)
          val _tmpRating: String
          _tmpRating = _stmt.getText(_columnIndexOfRating)
          val _tmpReleaseYear: String
          _tmpReleaseYear = _stmt.getText(_columnIndexOfReleaseYear)
          val _tmpChannelNumber: Int
          _tmpChannelNumber = _stmt.getLong(_columnIndexOfChannelNumber).toInt()
          val _tmpEpgChannelId: String
          _tmpEpgChannelId = _stmt.getText(_columnIndexOfEpgChannelId)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpOriginalTitle: String
          _tmpOriginalTitle = _stmt.getText(_columnIndexOfOriginalTitle)
          val _tmpGenre: String
          _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          val _tmpProductionCountries: String
          _tmpProductionCountries = _stmt.getText(_columnIndexOfProductionCountries)
          val _tmpSpecialFlags: Int
          _tmpSpecialFlags = _stmt.getLong(_columnIndexOfSpecialFlags).toInt()
          val _tmpClassificationVersion: Int
          _tmpClassificationVersion = _stmt.getLong(_columnIndexOfClassificationVersion).toInt()
          val _tmpProviderOrder: Int
          _tmpProviderOrder = _stmt.getLong(_columnIndexOfProviderOrder).toInt()
          _item_1 = CatalogItemEntity(_tmpKey,_tmpId,_tmpType,_tmpCategoryId,_tmpTitle,_tmpPoster,_tmpBackdrop,_tmpContainerExt,_tmpRating,_tmpReleaseYear,_tmpChannelNumber,_tmpEpgChannelId,_tmpUpdatedAt,_tmpOriginalTitle,_tmpGenre,_tmpProductionCountries,_tmpSpecialFlags,_tmpClassificationVersion,_tmpProviderOrder)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches the items of one type whose ids are in `ids`. Missing ids are skipped and the result
   * order is not tied to the input order. An empty list returns no rows, as in `findByKeys`.
   */
  public override suspend fun findByIds(type: String, ids: List<String>): List<CatalogItemEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    // The single type placeholder comes before the IN list, which shifts every id placeholder up
    // by one.
    _stringBuilder.append("SELECT * FROM catalog_items WHERE type=? AND id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, type)
        // Ids start at slot 2 because slot 1 holds the type. For example, ids `["7", "9"]` give
        // the type in 1, "7" in 2 and "9" in 3.
        _argIndex = 2
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfBackdrop: Int = getColumnIndexOrThrow(_stmt, "backdrop")
        val _columnIndexOfContainerExt: Int = getColumnIndexOrThrow(_stmt, "containerExt")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfReleaseYear: Int = getColumnIndexOrThrow(_stmt, "releaseYear")
        val _columnIndexOfChannelNumber: Int = getColumnIndexOrThrow(_stmt, "channelNumber")
        val _columnIndexOfEpgChannelId: Int = getColumnIndexOrThrow(_stmt, "epgChannelId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfOriginalTitle: Int = getColumnIndexOrThrow(_stmt, "originalTitle")
        val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _columnIndexOfProductionCountries: Int = getColumnIndexOrThrow(_stmt, "productionCountries")
        val _columnIndexOfSpecialFlags: Int = getColumnIndexOrThrow(_stmt, "specialFlags")
        val _columnIndexOfClassificationVersion: Int = getColumnIndexOrThrow(_stmt, "classificationVersion")
        val _columnIndexOfProviderOrder: Int = getColumnIndexOrThrow(_stmt, "providerOrder")
        val _result: MutableList<CatalogItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: CatalogItemEntity
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPoster: String
          _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          val _tmpBackdrop: String
          _tmpBackdrop = _stmt.getText(_columnIndexOfBackdrop)
          val _tmpContainerExt: String
          _tmpContainerExt = _stmt.getText(_columnIndexOfContainerExt)
          val _tmpRating: String
          _tmpRating = _stmt.getText(_columnIndexOfRating)
          val _tmpReleaseYear: String
          _tmpReleaseYear = _stmt.getText(_columnIndexOfReleaseYear)
          val _tmpChannelNumber: Int
          _tmpChannelNumber = _stmt.getLong(_columnIndexOfChannelNumber).toInt()
          val _tmpEpgChannelId: String
          _tmpEpgChannelId = _stmt.getText(_columnIndexOfEpgChannelId)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpOriginalTitle: String
          _tmpOriginalTitle = _stmt.getText(_columnIndexOfOriginalTitle)
          val _tmpGenre: String
          _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          val _tmpProductionCountries: String
          _tmpProductionCountries = _stmt.getText(_columnIndexOfProductionCountries)
          val _tmpSpecialFlags: Int
          _tmpSpecialFlags = _stmt.getLong(_columnIndexOfSpecialFlags).toInt()
          val _tmpClassificationVersion: Int
          _tmpClassificationVersion = _stmt.getLong(_columnIndexOfClassificationVersion).toInt()
          val _tmpProviderOrder: Int
          _tmpProviderOrder = _stmt.getLong(_columnIndexOfProviderOrder).toInt()
          _item_1 = CatalogItemEntity(_tmpKey,_tmpId,_tmpType,_tmpCategoryId,_tmpTitle,_tmpPoster,_tmpBackdrop,_tmpContainerExt,_tmpRating,_tmpReleaseYear,_tmpChannelNumber,_tmpEpgChannelId,_tmpUpdatedAt,_tmpOriginalTitle,_tmpGenre,_tmpProductionCountries,_tmpSpecialFlags,_tmpClassificationVersion,_tmpProviderOrder)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Searches movie and series titles for a substring, sorted by title and capped at `limit`
   * results.
   */
  public override suspend fun searchVod(query: String, limit: Int): List<CatalogItemEntity> {
    // `'%' || ? || '%'` wraps the bound text in wildcards inside SQL. For example, "star" becomes
    // `%star%` and matches it anywhere in the title. An empty query becomes `%%` and matches every
    // movie and series title. There is no ESCAPE clause, so `%` or `_` typed in the query also act
    // as wildcards. SQLite's LIKE ignores case only for ASCII letters by default.
    val _sql: String = "SELECT * FROM catalog_items WHERE (type='movie' OR type='series') AND title LIKE '%' || ? || '%' ORDER BY title LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The query text is bound as a parameter rather than spliced into the SQL, so quotes in
        // user input cannot change the statement.
        _stmt.bindText(_argIndex, query)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfBackdrop: Int = getColumnIndexOrThrow(_stmt, "backdrop")
        val _columnIndexOfContainerExt: Int = getColumnIndexOrThrow(_stmt, "containerExt")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfReleaseYear: Int = getColumnIndexOrThrow(_stmt, "releaseYear")
        val _columnIndexOfChannelNumber: Int = getColumnIndexOrThrow(_stmt, "channelNumber")
        val _columnIndexOfEpgChannelId: Int = getColumnIndexOrThrow(_stmt, "epgChannelId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfOriginalTitle: Int = getColumnIndexOrThrow(_stmt, "originalTitle")
        val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _columnIndexOfProductionCountries: Int = getColumnIndexOrThrow(_stmt, "productionCountries")
        val _columnIndexOfSpecialFlags: Int = getColumnIndexOrThrow(_stmt, "specialFlags")
        val _columnIndexOfClassificationVersion: Int = getColumnIndexOrThrow(_stmt, "classificationVersion")
        val _columnIndexOfProviderOrder: Int = getColumnIndexOrThrow(_stmt, "providerOrder")
        val _result: MutableList<CatalogItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CatalogItemEntity
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPoster: String
          _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          val _tmpBackdrop: String
          _tmpBackdrop = _stmt.getText(_columnIndexOfBackdrop)
          val _tmpContainerExt: String
          _tmpContainerExt = _stmt.getText(_columnIndexOfContainerExt)
          val _tmpRating: String
          _tmpRating = _stmt.getText(_columnIndexOfRating)
          val _tmpReleaseYear: String
          _tmpReleaseYear = _stmt.getText(_columnIndexOfReleaseYear)
          val _tmpChannelNumber: Int
          _tmpChannelNumber = _stmt.getLong(_columnIndexOfChannelNumber).toInt()
          val _tmpEpgChannelId: String
          _tmpEpgChannelId = _stmt.getText(_columnIndexOfEpgChannelId)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpOriginalTitle: String
          _tmpOriginalTitle = _stmt.getText(_columnIndexOfOriginalTitle)
          val _tmpGenre: String
          _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          val _tmpProductionCountries: String
          _tmpProductionCountries = _stmt.getText(_columnIndexOfProductionCountries)
          val _tmpSpecialFlags: Int
          _tmpSpecialFlags = _stmt.getLong(_columnIndexOfSpecialFlags).toInt()
          val _tmpClassificationVersion: Int
          _tmpClassificationVersion = _stmt.getLong(_columnIndexOfClassificationVersion).toInt()
          val _tmpProviderOrder: Int
          _tmpProviderOrder = _stmt.getLong(_columnIndexOfProviderOrder).toInt()
          _item = CatalogItemEntity(_tmpKey,_tmpId,_tmpType,_tmpCategoryId,_tmpTitle,_tmpPoster,_tmpBackdrop,_tmpContainerExt,_tmpRating,_tmpReleaseYear,_tmpChannelNumber,_tmpEpgChannelId,_tmpUpdatedAt,_tmpOriginalTitle,_tmpGenre,_tmpProductionCountries,_tmpSpecialFlags,_tmpClassificationVersion,_tmpProviderOrder)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every live item with no limit, sorted for a channel list.
   */
  public override suspend fun allLiveChannels(): List<CatalogItemEntity> {
    // Sorted by `channelNumber` first and then `title`, so channels with the same number,
    // including those all stored as 0, are listed alphabetically.
    val _sql: String = "SELECT * FROM catalog_items WHERE type='live' ORDER BY channelNumber, title"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfBackdrop: Int = getColumnIndexOrThrow(_stmt, "backdrop")
        val _columnIndexOfContainerExt: Int = getColumnIndexOrThrow(_stmt, "containerExt")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfReleaseYear: Int = getColumnIndexOrThrow(_stmt, "releaseYear")
        val _columnIndexOfChannelNumber: Int = getColumnIndexOrThrow(_stmt, "channelNumber")
        val _columnIndexOfEpgChannelId: Int = getColumnIndexOrThrow(_stmt, "epgChannelId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfOriginalTitle: Int = getColumnIndexOrThrow(_stmt, "originalTitle")
        val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _columnIndexOfProductionCountries: Int = getColumnIndexOrThrow(_stmt, "productionCountries")
        val _columnIndexOfSpecialFlags: Int = getColumnIndexOrThrow(_stmt, "specialFlags")
        val _columnIndexOfClassificationVersion: Int = getColumnIndexOrThrow(_stmt, "classificationVersion")
        val _columnIndexOfProviderOrder: Int = getColumnIndexOrThrow(_stmt, "providerOrder")
        val _result: MutableList<CatalogItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CatalogItemEntity
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPoster: String
          _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          val _tmpBackdrop: String
          _tmpBackdrop = _stmt.getText(_columnIndexOfBackdrop)
          val _tmpContainerExt: String
          _tmpContainerExt = _stmt.getText(_columnIndexOfContainerExt)
          val _tmpRating: String
          _tmpRating = _stmt.getText(_columnIndexOfRating)
          val _tmpReleaseYear: String
          _tmpReleaseYear = _stmt.getText(_columnIndexOfReleaseYear)
          val _tmpChannelNumber: Int
          _tmpChannelNumber = _stmt.getLong(_columnIndexOfChannelNumber).toInt()
          val _tmpEpgChannelId: String
          _tmpEpgChannelId = _stmt.getText(_columnIndexOfEpgChannelId)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpOriginalTitle: String
          _tmpOriginalTitle = _stmt.getText(_columnIndexOfOriginalTitle)
          val _tmpGenre: String
          _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          val _tmpProductionCountries: String
          _tmpProductionCountries = _stmt.getText(_columnIndexOfProductionCountries)
          val _tmpSpecialFlags: Int
          _tmpSpecialFlags = _stmt.getLong(_columnIndexOfSpecialFlags).toInt()
          val _tmpClassificationVersion: Int
          _tmpClassificationVersion = _stmt.getLong(_columnIndexOfClassificationVersion).toInt()
          val _tmpProviderOrder: Int
          _tmpProviderOrder = _stmt.getLong(_columnIndexOfProviderOrder).toInt()
          _item = CatalogItemEntity(_tmpKey,_tmpId,_tmpType,_tmpCategoryId,_tmpTitle,_tmpPoster,_tmpBackdrop,_tmpContainerExt,_tmpRating,_tmpReleaseYear,_tmpChannelNumber,_tmpEpgChannelId,_tmpUpdatedAt,_tmpOriginalTitle,_tmpGenre,_tmpProductionCountries,_tmpSpecialFlags,_tmpClassificationVersion,_tmpProviderOrder)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every movie row with no limit and no category filter, in provider order. On a large
   * catalog this builds one list holding all movie rows at once.
   */
  public override suspend fun allMovies(): List<CatalogItemEntity> {
    // The sort matches `page` and `specialItems`, so movies appear in the same relative order on
    // every screen that lists them.
    val _sql: String = "SELECT * FROM catalog_items WHERE type='movie' ORDER BY providerOrder, key"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfBackdrop: Int = getColumnIndexOrThrow(_stmt, "backdrop")
        val _columnIndexOfContainerExt: Int = getColumnIndexOrThrow(_stmt, "containerExt")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfReleaseYear: Int = getColumnIndexOrThrow(_stmt, "releaseYear")
        val _columnIndexOfChannelNumber: Int = getColumnIndexOrThrow(_stmt, "channelNumber")
        val _columnIndexOfEpgChannelId: Int = getColumnIndexOrThrow(_stmt, "epgChannelId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfOriginalTitle: Int = getColumnIndexOrThrow(_stmt, "originalTitle")
        val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _columnIndexOfProductionCountries: Int = getColumnIndexOrThrow(_stmt, "productionCountries")
        val _columnIndexOfSpecialFlags: Int = getColumnIndexOrThrow(_stmt, "specialFlags")
        val _columnIndexOfClassificationVersion: Int = getColumnIndexOrThrow(_stmt, "classificationVersion")
        val _columnIndexOfProviderOrder: Int = getColumnIndexOrThrow(_stmt, "providerOrder")
        val _result: MutableList<CatalogItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CatalogItemEntity
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPoster: String
          _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          val _tmpBackdrop: String
          _tmpBackdrop = _stmt.getText(_columnIndexOfBackdrop)
          val _tmpContainerExt: String
          _tmpContainerExt = _stmt.getText(_columnIndexOfContainerExt)
          val _tmpRating: String
          _tmpRating = _stmt.getText(_columnIndexOfRating)
          val _tmpReleaseYear: String
          _tmpReleaseYear = _stmt.getText(_columnIndexOfReleaseYear)
          val _tmpChannelNumber: Int
          _tmpChannelNumber = _stmt.getLong(_columnIndexOfChannelNumber).toInt()
          val _tmpEpgChannelId: String
          _tmpEpgChannelId = _stmt.getText(_columnIndexOfEpgChannelId)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpOriginalTitle: String
          _tmpOriginalTitle = _stmt.getText(_columnIndexOfOriginalTitle)
          val _tmpGenre: String
          _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          val _tmpProductionCountries: String
          _tmpProductionCountries = _stmt.getText(_columnIndexOfProductionCountries)
          val _tmpSpecialFlags: Int
          _tmpSpecialFlags = _stmt.getLong(_columnIndexOfSpecialFlags).toInt()
          val _tmpClassificationVersion: Int
          _tmpClassificationVersion = _stmt.getLong(_columnIndexOfClassificationVersion).toInt()
          val _tmpProviderOrder: Int
          _tmpProviderOrder = _stmt.getLong(_columnIndexOfProviderOrder).toInt()
          _item = CatalogItemEntity(_tmpKey,_tmpId,_tmpType,_tmpCategoryId,_tmpTitle,_tmpPoster,_tmpBackdrop,_tmpContainerExt,_tmpRating,_tmpReleaseYear,_tmpChannelNumber,_tmpEpgChannelId,_tmpUpdatedAt,_tmpOriginalTitle,_tmpGenre,_tmpProductionCountries,_tmpSpecialFlags,_tmpClassificationVersion,_tmpProviderOrder)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes the classification fields of one row, but only if the row's `updatedAt` still equals
   * `stamp`. If the row was rewritten in the meantime with a new timestamp, zero rows match and
   * nothing changes, with no error raised. For example, with stamp 1000 and a stored value of
   * 2000, the update does nothing and the row keeps its earlier classification.
   */
  public override suspend fun updateClassification(
    key: String,
    stamp: Long,
    originalTitle: String,
    genre: String,
    countries: String,
    flags: Int,
    version: Int,
  ): Unit {
    // `trimMargin` removes everything up to and including each `|`, leaving a three-line
    // statement; the extra whitespace does not affect SQLite. Comparing `updatedAt` in the WHERE
    // clause turns the update into a check that the row is still the version that was read.
    val _sql: String = """
        |UPDATE catalog_items SET originalTitle=?, genre=?,
        |        productionCountries=?, specialFlags=?, classificationVersion=?
        |        WHERE key=? AND updatedAt=?
    """.trimMargin()
    // Runs as a write in its own transaction. Each call handles a single row, so classifying a
    // batch means one transaction per item.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Parameters are bound in SQL order (the five SET values, then key, then stamp), which
        // differs from the method's parameter order. Swapping two of the text arguments here would
        // store them in the wrong columns without any error.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, originalTitle)
        _argIndex = 2
        _stmt.bindText(_argIndex, genre)
        _argIndex = 3
        _stmt.bindText(_argIndex, countries)
        _argIndex = 4
        _stmt.bindLong(_argIndex, flags.toLong())
        _argIndex = 5
        _stmt.bindLong(_argIndex, version.toLong())
        _argIndex = 6
        _stmt.bindText(_argIndex, key)
        _argIndex = 7
        // The stamp goes in last, for the `updatedAt=?` test, and must be the exact value read
        // with the row; any difference makes the update a no-op.
        _stmt.bindLong(_argIndex, stamp)
        // A single `step()` carries out the UPDATE; it returns no rows, and the number of rows
        // changed is not reported to the caller.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Overwrites the rating of the row with this key. An unknown key changes nothing and raises no
   * error. A later `upsertAll` of the same item replaces the row and so overwrites this value too.
   */
  public override suspend fun updateRating(key: String, rating: String): Unit {
    // Unlike `updateClassification`, there is no `updatedAt` check, so the new rating is written
    // regardless of when the row was last rewritten.
    val _sql: String = "UPDATE catalog_items SET rating=? WHERE key=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, rating)
        _argIndex = 2
        _stmt.bindText(_argIndex, key)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes rows of a type that a sync did not rewrite. The comparison is strict, so rows stamped
   * exactly at `syncStartedAt` are kept. For example, with 5000, rows at 4999 are deleted while
   * rows at 5000 and 6000 stay.
   */
  public override suspend fun deleteOlder(type: String, syncStartedAt: Long): Unit {
    // The type filter limits the deletion to one type, so pruning movies leaves live and series
    // rows untouched whatever their timestamps.
    val _sql: String = "DELETE FROM catalog_items WHERE type=? AND updatedAt < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, type)
        _argIndex = 2
        _stmt.bindLong(_argIndex, syncStartedAt)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every row of one type; other types are unaffected, and a type with no rows is a no-op.
   */
  public override suspend fun clearType(type: String): Unit {
    // With no other condition, all rows of the type are removed in one statement inside the write
    // transaction.
    val _sql: String = "DELETE FROM catalog_items WHERE type=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, type)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves every row of `stagingType` to `targetType` and rebuilds each key as the target type, a
   * colon and the row's id. For example, with target "movie" and id "42", the key becomes
   * "movie:42". If the new key already belongs to another row and keys must be unique, the UPDATE
   * fails and the transaction leaves every row unchanged.
   */
  public override suspend fun promoteType(stagingType: String, targetType: String): Unit {
    // `key` and `type` are both set from the same target value in one statement, so they cannot
    // end up naming different types. `id` stays as it was and provides the suffix.
    val _sql: String = """
        |
        |        UPDATE catalog_items
        |        SET key = ? || ':' || id,
        |            type = ?
        |        WHERE type = ?
        |    
    """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // `targetType` is bound twice, to slot 1 for the key prefix and slot 2 for the new type,
        // because each `?` is a separate positional parameter. `stagingType` fills slot 3 in the
        // WHERE clause.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, targetType)
        _argIndex = 2
        _stmt.bindText(_argIndex, targetType)
        _argIndex = 3
        _stmt.bindText(_argIndex, stagingType)
        // One `step()` updates every matching row together; when no row has the staging type,
        // nothing changes.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Gives Room the list of type converters this DAO needs, through `getRequiredConverters`.
   */
  public companion object {
    /**
     * The list is empty because every column maps directly to a String, Long or Int without
     * conversion.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

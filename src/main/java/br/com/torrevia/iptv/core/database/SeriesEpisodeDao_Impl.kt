/*
 * Persists and queries episode rows of the series_episodes table through a Room database. The
 * class keeps one RoomDatabase and one insert adapter that is built once in init. Writes run
 * through performSuspending as non-read-only calls inside a transaction. Reads run as read-only
 * calls, and observeSeason wraps its query in a Flow that re-runs whenever the series_episodes
 * table is invalidated. Each read prepares a statement, binds its arguments starting at index 1,
 * looks up the column indexes by name once, and then steps through the rows to build
 * SeriesEpisodeEntity objects, closing the statement in a finally block.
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
 * The constructor parameter has the same name as the private field, so init must assign it through
 * this; otherwise the field would stay unset.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class SeriesEpisodeDao_Impl(
  __db: RoomDatabase,
) : SeriesEpisodeDao {
  private val __db: RoomDatabase

  /**
   * Holds the upsert SQL and the per-entity binding, and is reused for every upsertAll call
   * instead of being rebuilt each time.
   */
  private val __insertAdapterOfSeriesEpisodeEntity: EntityInsertAdapter<SeriesEpisodeEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSeriesEpisodeEntity = object : EntityInsertAdapter<SeriesEpisodeEntity>() {
      // INSERT OR REPLACE deletes any existing row that conflicts on a primary-key or unique
      // constraint and writes the new one, so upserting the same episode twice overwrites it
      // instead of failing.
      override fun createQuery(): String =
          "INSERT OR REPLACE INTO `series_episodes` (`key`,`id`,`seriesId`,`seriesTitle`,`seasonNumber`,`episodeNumber`,`title`,`poster`,`containerExt`,`plot`,`rating`,`releaseDate`,`durationText`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder positions are 1-based and follow the column list in createQuery, so adding or
      // reordering a column means changing both places together. The Int fields are widened with
      // toLong because SQLite binds integers as 64-bit values.
      override fun bind(statement: SQLiteStatement, entity: SeriesEpisodeEntity) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.id)
        statement.bindText(3, entity.seriesId)
        statement.bindText(4, entity.seriesTitle)
        statement.bindLong(5, entity.seasonNumber.toLong())
        statement.bindLong(6, entity.episodeNumber.toLong())
        statement.bindText(7, entity.title)
        statement.bindText(8, entity.poster)
        statement.bindText(9, entity.containerExt)
        statement.bindText(10, entity.plot)
        statement.bindText(11, entity.rating)
        statement.bindText(12, entity.releaseDate)
        statement.bindText(13, entity.durationText)
        statement.bindLong(14, entity.updatedAt)
      }
    }
  }

  /**
   * The whole list is written inside one write transaction, so observers see a single change
   * instead of one per row. An empty list inserts nothing.
   */
  public override suspend fun upsertAll(rows: List<SeriesEpisodeEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSeriesEpisodeEntity.insert(_connection, rows)
  }

  /**
   * Returns every episode of one series, ordered by season and then by episode. For example, rows
   * with (season, episode) values (2,1), (1,2) and (1,1) come back as (1,1), (1,2), (2,1).
   */
  public override suspend fun bySeries(seriesId: String): List<SeriesEpisodeEntity> {
    val _sql: String = "SELECT * FROM series_episodes WHERE seriesId=? ORDER BY seasonNumber, episodeNumber"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, seriesId)
        // Column positions are resolved by name once per query, not once per row.
        // getColumnIndexOrThrow throws if the result set lacks a column, for example when the
        // table schema and this mapping disagree.
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeriesId: Int = getColumnIndexOrThrow(_stmt, "seriesId")
        val _columnIndexOfSeriesTitle: Int = getColumnIndexOrThrow(_stmt, "seriesTitle")
        val _columnIndexOfSeasonNumber: Int = getColumnIndexOrThrow(_stmt, "seasonNumber")
        val _columnIndexOfEpisodeNumber: Int = getColumnIndexOrThrow(_stmt, "episodeNumber")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfContainerExt: Int = getColumnIndexOrThrow(_stmt, "containerExt")
        val _columnIndexOfPlot: Int = getColumnIndexOrThrow(_stmt, "plot")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(_stmt, "releaseDate")
        val _columnIndexOfDurationText: Int = getColumnIndexOrThrow(_stmt, "durationText")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<SeriesEpisodeEntity> = mutableListOf()
        // step returns false after the last row, so a series with no stored episodes yields an
        // empty list, not null.
        while (_stmt.step()) {
          val _item: SeriesEpisodeEntity
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeriesId: String
          _tmpSeriesId = _stmt.getText(_columnIndexOfSeriesId)
          val _tmpSeriesTitle: String
          _tmpSeriesTitle = _stmt.getText(_columnIndexOfSeriesTitle)
          val _tmpSeasonNumber: Int
          // Season and episode numbers are read as 64-bit integers and narrowed with toInt to
          // match the entity's Int fields.
          _tmpSeasonNumber = _stmt.getLong(_columnIndexOfSeasonNumber).toInt()
          val _tmpEpisodeNumber: Int
          _tmpEpisodeNumber = _stmt.getLong(_columnIndexOfEpisodeNumber).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPoster: String
          _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          val _tmpContainerExt: String
          _tmpContainerExt = _stmt.getText(_columnIndexOfContainerExt)
          val _tmpPlot: String
          _tmpPlot = _stmt.getText(_columnIndexOfPlot)
          val _tmpRating: String
          _tmpRating = _stmt.getText(_columnIndexOfRating)
          val _tmpReleaseDate: String
          _tmpReleaseDate = _stmt.getText(_columnIndexOfReleaseDate)
          val _tmpDurationText: String
          _tmpDurationText = _stmt.getText(_columnIndexOfDurationText)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // The constructor arguments are positional and must follow the declared order of
          // SeriesEpisodeEntity's parameters.
          _item = SeriesEpisodeEntity(_tmpKey,_tmpId,_tmpSeriesId,_tmpSeriesTitle,_tmpSeasonNumber,_tmpEpisodeNumber,_tmpTitle,_tmpPoster,_tmpContainerExt,_tmpPlot,_tmpRating,_tmpReleaseDate,_tmpDurationText,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches the rows whose key is in the given list. A key with no stored row simply contributes
   * nothing, and the rows come back in the order SQLite returns them, not in the order of keys.
   */
  public override suspend fun findByKeys(keys: List<String>): List<SeriesEpisodeEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM series_episodes WHERE key IN (")
    val _inputSize: Int = keys.size
    // Appends one comma-separated placeholder per key, so three keys produce "IN (?,?,?)". This
    // count must equal the number of values bound in the loop below.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds the keys to consecutive positions 1..n in list order. If a key is listed twice,
        // the matching row still appears only once, because IN is a membership test.
        for (_item: String in keys) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeriesId: Int = getColumnIndexOrThrow(_stmt, "seriesId")
        val _columnIndexOfSeriesTitle: Int = getColumnIndexOrThrow(_stmt, "seriesTitle")
        val _columnIndexOfSeasonNumber: Int = getColumnIndexOrThrow(_stmt, "seasonNumber")
        val _columnIndexOfEpisodeNumber: Int = getColumnIndexOrThrow(_stmt, "episodeNumber")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfContainerExt: Int = getColumnIndexOrThrow(_stmt, "containerExt")
        val _columnIndexOfPlot: Int = getColumnIndexOrThrow(_stmt, "plot")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(_stmt, "releaseDate")
        val _columnIndexOfDurationText: Int = getColumnIndexOrThrow(_stmt, "durationText")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<SeriesEpisodeEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: SeriesEpisodeEntity
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeriesId: String
          _tmpSeriesId = _stmt.getText(_columnIndexOfSeriesId)
          val _tmpSeriesTitle: String
          _tmpSeriesTitle = _stmt.getText(_columnIndexOfSeriesTitle)
          val _tmpSeasonNumber: Int
          _tmpSeasonNumber = _stmt.getLong(_columnIndexOfSeasonNumber).toInt()
          val _tmpEpisodeNumber: Int
          _tmpEpisodeNumber = _stmt.getLong(_columnIndexOfEpisodeNumber).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPoster: String
          _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          val _tmpContainerExt: String
          _tmpContainerExt = _stmt.getText(_columnIndexOfContainerExt)
          val _tmpPlot: String
          _tmpPlot = _stmt.getText(_columnIndexOfPlot)
          val _tmpRating: String
          _tmpRating = _stmt.getText(_columnIndexOfRating)
          val _tmpReleaseDate: String
          _tmpReleaseDate = _stmt.getText(_columnIndexOfReleaseDate)
          val _tmpDurationText: String
          _tmpDurationText = _stmt.getText(_columnIndexOfDurationText)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item_1 = SeriesEpisodeEntity(_tmpKey,_tmpId,_tmpSeriesId,_tmpSeriesTitle,_tmpSeasonNumber,_tmpEpisodeNumber,_tmpTitle,_tmpPoster,_tmpContainerExt,_tmpPlot,_tmpRating,_tmpReleaseDate,_tmpDurationText,_tmpUpdatedAt)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Not a suspend function: the query runs only when the Flow is collected. It runs again each
   * time series_episodes changes, for example after upsertAll or clearSeries, and then emits the
   * fresh list.
   */
  public override fun observeSeason(seriesId: String, season: Int): Flow<List<SeriesEpisodeEntity>> {
    val _sql: String = "SELECT * FROM series_episodes WHERE seriesId=? AND seasonNumber=? ORDER BY episodeNumber"
    // The false argument runs each re-query without wrapping it in a transaction, and the
    // table-name array sets which invalidations trigger a new emission.
    return createFlow(__db, false, arrayOf("series_episodes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, seriesId)
        // The season is bound to the second placeholder after the series id. It is widened to Long
        // because SQLite stores integers as 64-bit values.
        _argIndex = 2
        _stmt.bindLong(_argIndex, season.toLong())
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeriesId: Int = getColumnIndexOrThrow(_stmt, "seriesId")
        val _columnIndexOfSeriesTitle: Int = getColumnIndexOrThrow(_stmt, "seriesTitle")
        val _columnIndexOfSeasonNumber: Int = getColumnIndexOrThrow(_stmt, "seasonNumber")
        val _columnIndexOfEpisodeNumber: Int = getColumnIndexOrThrow(_stmt, "episodeNumber")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfContainerExt: Int = getColumnIndexOrThrow(_stmt, "containerExt")
        val _columnIndexOfPlot: Int = getColumnIndexOrThrow(_stmt, "plot")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(_stmt, "releaseDate")
        val _columnIndexOfDurationText: Int = getColumnIndexOrThrow(_stmt, "durationText")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<SeriesEpisodeEntity> = mutableListOf()
        // Rows come back ordered by episodeNumber alone, since the WHERE clause already fixes one
        // season.
        while (_stmt.step()) {
          val _item: SeriesEpisodeEntity
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeriesId: String
          _tmpSeriesId = _stmt.getText(_columnIndexOfSeriesId)
          val _tmpSeriesTitle: String
          _tmpSeriesTitle = _stmt.getText(_columnIndexOfSeriesTitle)
          val _tmpSeasonNumber: Int
          _tmpSeasonNumber = _stmt.getLong(_columnIndexOfSeasonNumber).toInt()
          val _tmpEpisodeNumber: Int
          _tmpEpisodeNumber = _stmt.getLong(_columnIndexOfEpisodeNumber).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPoster: String
          _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          val _tmpContainerExt: String
          _tmpContainerExt = _stmt.getText(_columnIndexOfContainerExt)
          val _tmpPlot: String
          _tmpPlot = _stmt.getText(_columnIndexOfPlot)
          val _tmpRating: String
          _tmpRating = _stmt.getText(_columnIndexOfRating)
          val _tmpReleaseDate: String
          _tmpReleaseDate = _stmt.getText(_columnIndexOfReleaseDate)
          val _tmpDurationText: String
          _tmpDurationText = _stmt.getText(_columnIndexOfDurationText)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = SeriesEpisodeEntity(_tmpKey,_tmpId,_tmpSeriesId,_tmpSeriesTitle,_tmpSeasonNumber,_tmpEpisodeNumber,_tmpTitle,_tmpPoster,_tmpContainerExt,_tmpPlot,_tmpRating,_tmpReleaseDate,_tmpDurationText,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the newest updatedAt among a series' episodes, or null when the series has no rows.
   */
  public override suspend fun lastUpdated(seriesId: String): Long? {
    val _sql: String = "SELECT MAX(updatedAt) FROM series_episodes WHERE seriesId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, seriesId)
        // MAX without GROUP BY produces one row even when nothing matches. In that case its single
        // column is NULL, which maps to null here.
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            // Index 0 is the only result column, the MAX aggregate.
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          // Takes this branch only if the statement yields no row at all.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every episode of the series inside a write transaction. A series with no rows is a
   * no-op, and the resulting table invalidation makes active observeSeason flows re-query.
   */
  public override suspend fun clearSeries(seriesId: String): Unit {
    val _sql: String = "DELETE FROM series_episodes WHERE seriesId=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, seriesId)
        // A DELETE returns no rows, so a single step executes it and the return value is not
        // needed.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns an empty list because every column maps directly to text or integer storage, so no
   * type converters are needed.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

/*
 * Implements ProgressDao over the watch_progress table, turning each row into a
 * WatchProgressEntity and back. Writes go through an INSERT OR REPLACE adapter or plain DELETE
 * statements and run in a write transaction via performSuspending. One-shot reads run on a
 * read-only connection. The two observe methods return Flows from createFlow, which re-run their
 * query whenever Room marks watch_progress as changed, so any upsert or delete made here causes
 * new emissions. Every prepared statement is closed in a finally block, so a mapping exception
 * does not leak the statement.
 */
package br.com.torrevia.iptv.core.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("ktlint:standard:max-line-length", "ktlint:standard:trailing-comma-on-call-site", "ktlint:standard:trailing-comma-on-declaration-site")
public class ProgressDao_Impl(
  private val __db: RoomDatabase,
) : ProgressDao {
  /**
   * Reusable insert adapter behind upsert. OR REPLACE makes SQLite delete any existing row that
   * clashes on a unique or primary key before it inserts the new one, so the whole row is
   * overwritten, not merged. The column list here must keep the same order as the indexes used in
   * bind.
   */
  private val __insertAdapterOfWatchProgressEntity: EntityInsertAdapter<WatchProgressEntity> = object : EntityInsertAdapter<WatchProgressEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `watch_progress` (`contentKey`,`contentType`,`title`,`poster`,`positionMs`,`durationMs`,`updatedAt`,`contentId`,`categoryId`,`containerExt`,`seriesId`,`seriesTitle`,`seasonNumber`,`episodeNumber`,`isAdult`,`completed`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Binds all sixteen fields at positions 1 to 16, matching the column list in createQuery.
    // Every text field goes through bindText and every number through bindLong, so the entity's
    // values arrive here as non-null. SQLite has no boolean type, so the two flags are stored as 1
    // or 0. For example, isAdult = true is written as 1.
    protected override fun bind(statement: SQLiteStatement, entity: WatchProgressEntity) {
      statement.bindText(1, entity.contentKey)
      statement.bindText(2, entity.contentType)
      statement.bindText(3, entity.title)
      statement.bindText(4, entity.poster)
      statement.bindLong(5, entity.positionMs)
      statement.bindLong(6, entity.durationMs)
      statement.bindLong(7, entity.updatedAt)
      statement.bindText(8, entity.contentId)
      statement.bindText(9, entity.categoryId)
      statement.bindText(10, entity.containerExt)
      statement.bindText(11, entity.seriesId)
      statement.bindText(12, entity.seriesTitle)
      statement.bindText(13, entity.seasonNumber)
      statement.bindText(14, entity.episodeNumber)
      val _tmp: Int = if (entity.isAdult) 1 else 0
      statement.bindLong(15, _tmp.toLong())
      val _tmp_1: Int = if (entity.completed) 1 else 0
      statement.bindLong(16, _tmp_1.toLong())
    }
  }

  /**
   * Replaces the full row for this entity inside a write transaction. A caller that only wants to
   * move positionMs must still pass every other field with its current value, because the replace
   * rewrites all sixteen columns.
   */
  public override suspend fun upsert(row: WatchProgressEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWatchProgressEntity.insert(_connection, row)
  }

  /**
   * Looks up a single row by contentKey. LIMIT 1 stops the scan at the first match, and the method
   * returns null when no row has that key.
   */
  public override suspend fun find(key: String): WatchProgressEntity? {
    val _sql: String = "SELECT * FROM watch_progress WHERE contentKey=? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        // Column positions are looked up by name rather than assumed from SELECT *, so the mapping
        // does not depend on the table's column order. getColumnIndexOrThrow throws if a column is
        // missing.
        val _columnIndexOfContentKey: Int = getColumnIndexOrThrow(_stmt, "contentKey")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfContainerExt: Int = getColumnIndexOrThrow(_stmt, "containerExt")
        val _columnIndexOfSeriesId: Int = getColumnIndexOrThrow(_stmt, "seriesId")
        val _columnIndexOfSeriesTitle: Int = getColumnIndexOrThrow(_stmt, "seriesTitle")
        val _columnIndexOfSeasonNumber: Int = getColumnIndexOrThrow(_stmt, "seasonNumber")
        val _columnIndexOfEpisodeNumber: Int = getColumnIndexOrThrow(_stmt, "episodeNumber")
        val _columnIndexOfIsAdult: Int = getColumnIndexOrThrow(_stmt, "isAdult")
        val _columnIndexOfCompleted: Int = getColumnIndexOrThrow(_stmt, "completed")
        val _result: WatchProgressEntity?
        if (_stmt.step()) {
          val _tmpContentKey: String
          _tmpContentKey = _stmt.getText(_columnIndexOfContentKey)
          val _tmpContentType: String
          _tmpContentType = _stmt.getText(_columnIndexOfContentType)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPoster: String
          _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          val _tmpPositionMs: Long
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpContentId: String
          _tmpContentId = _stmt.getText(_columnIndexOfContentId)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpContainerExt: String
          _tmpContainerExt = _stmt.getText(_columnIndexOfContainerExt)
          val _tmpSeriesId: String
          _tmpSeriesId = _stmt.getText(_columnIndexOfSeriesId)
          val _tmpSeriesTitle: String
          _tmpSeriesTitle = _stmt.getText(_columnIndexOfSeriesTitle)
          val _tmpSeasonNumber: String
          _tmpSeasonNumber = _stmt.getText(_columnIndexOfSeasonNumber)
          val _tmpEpisodeNumber: String
          _tmpEpisodeNumber = _stmt.getText(_columnIndexOfEpisodeNumber)
          val _tmpIsAdult: Boolean
          val _tmp: Int
          // The flag is read back as an integer, and any nonzero value counts as true. For
          // example, a stored 1 or 2 becomes true, and only 0 becomes false.
          _tmp = _stmt.getLong(_columnIndexOfIsAdult).toInt()
          _tmpIsAdult = _tmp != 0
          val _tmpCompleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCompleted).toInt()
          _tmpCompleted = _tmp_1 != 0
          _result = WatchProgressEntity(_tmpContentKey,_tmpContentType,_tmpTitle,_tmpPoster,_tmpPositionMs,_tmpDurationMs,_tmpUpdatedAt,_tmpContentId,_tmpCategoryId,_tmpContainerExt,_tmpSeriesId,_tmpSeriesTitle,_tmpSeasonNumber,_tmpEpisodeNumber,_tmpIsAdult,_tmpCompleted)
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
   * Fetches the rows for several keys in one query. The SQL text is built before a connection is
   * taken because the number of placeholders depends on keys.size. There is no ORDER BY, so the
   * result order is not tied to the order of keys. Keys with no row are simply absent from the
   * result, and a key repeated in the list still yields its row only once.
   */
  public override suspend fun findAll(keys: List<String>): List<WatchProgressEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM watch_progress WHERE contentKey IN (")
    val _inputSize: Int = keys.size
    // Appends one comma-separated "?" per key. For example, 3 keys produce "IN (?,?,?)".
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds the keys at positions 1 to n in list order, one per placeholder appended above.
        // The count must match exactly, or the statement would have unbound or out-of-range
        // parameters.
        for (_item: String in keys) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfContentKey: Int = getColumnIndexOrThrow(_stmt, "contentKey")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfContainerExt: Int = getColumnIndexOrThrow(_stmt, "containerExt")
        val _columnIndexOfSeriesId: Int = getColumnIndexOrThrow(_stmt, "seriesId")
        val _columnIndexOfSeriesTitle: Int = getColumnIndexOrThrow(_stmt, "seriesTitle")
        val _columnIndexOfSeasonNumber: Int = getColumnIndexOrThrow(_stmt, "seasonNumber")
        val _columnIndexOfEpisodeNumber: Int = getColumnIndexOrThrow(_stmt, "episodeNumber")
        val _columnIndexOfIsAdult: Int = getColumnIndexOrThrow(_stmt, "isAdult")
        val _columnIndexOfCompleted: Int = getColumnIndexOrThrow(_stmt, "completed")
        val _result: MutableList<WatchProgressEntity> = mutableListOf()
        // Collects every matching row. The list stays empty when none match.
        while (_stmt.step()) {
          val _item_1: WatchProgressEntity
          val _tmpContentKey: String
          _tmpContentKey = _stmt.getText(_columnIndexOfContentKey)
          val _tmpContentType: String
          _tmpContentType = _stmt.getText(_columnIndexOfContentType)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPoster: String
          _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          val _tmpPositionMs: Long
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpContentId: String
          _tmpContentId = _stmt.getText(_columnIndexOfContentId)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpContainerExt: String
          _tmpContainerExt = _stmt.getText(_columnIndexOfContainerExt)
          val _tmpSeriesId: String
          _tmpSeriesId = _stmt.getText(_columnIndexOfSeriesId)
          val _tmpSeriesTitle: String
          _tmpSeriesTitle = _stmt.getText(_columnIndexOfSeriesTitle)
          val _tmpSeasonNumber: String
          _tmpSeasonNumber = _stmt.getText(_columnIndexOfSeasonNumber)
          val _tmpEpisodeNumber: String
          _tmpEpisodeNumber = _stmt.getText(_columnIndexOfEpisodeNumber)
          val _tmpIsAdult: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsAdult).toInt()
          _tmpIsAdult = _tmp != 0
          val _tmpCompleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCompleted).toInt()
          _tmpCompleted = _tmp_1 != 0
          _item_1 = WatchProgressEntity(_tmpContentKey,_tmpContentType,_tmpTitle,_tmpPoster,_tmpPositionMs,_tmpDurationMs,_tmpUpdatedAt,_tmpContentId,_tmpCategoryId,_tmpContainerExt,_tmpSeriesId,_tmpSeriesTitle,_tmpSeasonNumber,_tmpEpisodeNumber,_tmpIsAdult,_tmpCompleted)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the rows that are worth resuming, with the most recent updatedAt first, and re-emits
   * whenever watch_progress changes. A row qualifies only if all of the following hold: its type
   * is movie or episode, its key does not start with "live:", it is not completed, it is not
   * adult, it is more than 10,000 ms in, and its duration is unknown (0 or less) or more than
   * 30,000 ms of it remain.
   */
  public override fun observeContinueWatchingCandidates(): Flow<List<WatchProgressEntity>> {
    // Worked example: with durationMs = 3,600,000, the cutoff is 3,570,000. A row at positionMs =
    // 3,580,000 is dropped as nearly finished, while one at 60,000 is kept. A row at 8,000 is
    // dropped because it is not past 10,000. With durationMs = 0, any position above 10,000 is
    // kept.
    val _sql: String = "SELECT * FROM watch_progress WHERE contentType IN ('movie','episode') AND contentKey NOT LIKE 'live:%' AND completed=0 AND isAdult=0 AND positionMs > 10000 AND (durationMs <= 0 OR positionMs < durationMs - 30000) ORDER BY updatedAt DESC"
    // The array names the table whose invalidation re-runs this block. No parameters are bound
    // here, so each run prepares and executes the same fixed query.
    return createFlow(__db, false, arrayOf("watch_progress")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfContentKey: Int = getColumnIndexOrThrow(_stmt, "contentKey")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfContainerExt: Int = getColumnIndexOrThrow(_stmt, "containerExt")
        val _columnIndexOfSeriesId: Int = getColumnIndexOrThrow(_stmt, "seriesId")
        val _columnIndexOfSeriesTitle: Int = getColumnIndexOrThrow(_stmt, "seriesTitle")
        val _columnIndexOfSeasonNumber: Int = getColumnIndexOrThrow(_stmt, "seasonNumber")
        val _columnIndexOfEpisodeNumber: Int = getColumnIndexOrThrow(_stmt, "episodeNumber")
        val _columnIndexOfIsAdult: Int = getColumnIndexOrThrow(_stmt, "isAdult")
        val _columnIndexOfCompleted: Int = getColumnIndexOrThrow(_stmt, "completed")
        val _result: MutableList<WatchProgressEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WatchProgressEntity
          val _tmpContentKey: String
          _tmpContentKey = _stmt.getText(_columnIndexOfContentKey)
          val _tmpContentType: String
          _tmpContentType = _stmt.getText(_columnIndexOfContentType)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPoster: String
          _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          val _tmpPositionMs: Long
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpContentId: String
          _tmpContentId = _stmt.getText(_columnIndexOfContentId)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpContainerExt: String
          _tmpContainerExt = _stmt.getText(_columnIndexOfContainerExt)
          val _tmpSeriesId: String
          _tmpSeriesId = _stmt.getText(_columnIndexOfSeriesId)
          val _tmpSeriesTitle: String
          _tmpSeriesTitle = _stmt.getText(_columnIndexOfSeriesTitle)
          val _tmpSeasonNumber: String
          _tmpSeasonNumber = _stmt.getText(_columnIndexOfSeasonNumber)
          val _tmpEpisodeNumber: String
          _tmpEpisodeNumber = _stmt.getText(_columnIndexOfEpisodeNumber)
          val _tmpIsAdult: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsAdult).toInt()
          _tmpIsAdult = _tmp != 0
          val _tmpCompleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCompleted).toInt()
          _tmpCompleted = _tmp_1 != 0
          _item = WatchProgressEntity(_tmpContentKey,_tmpContentType,_tmpTitle,_tmpPoster,_tmpPositionMs,_tmpDurationMs,_tmpUpdatedAt,_tmpContentId,_tmpCategoryId,_tmpContainerExt,_tmpSeriesId,_tmpSeriesTitle,_tmpSeasonNumber,_tmpEpisodeNumber,_tmpIsAdult,_tmpCompleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Recent viewing history with the same type, live-key and adult filters as the continue-watching
   * query. Unlike that query, it keeps completed rows and rows at any position, orders them newest
   * first and returns at most limit rows. It re-emits on every change to watch_progress.
   */
  public override fun observeHistory(limit: Int): Flow<List<WatchProgressEntity>> {
    val _sql: String = "SELECT * FROM watch_progress WHERE contentType IN ('movie','episode') AND contentKey NOT LIKE 'live:%' AND isAdult=0 ORDER BY updatedAt DESC LIMIT ?"
    return createFlow(__db, false, arrayOf("watch_progress")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The limit is bound as a parameter rather than spliced into the SQL text. Under SQLite
        // rules, 0 yields an empty list and a negative value removes the upper bound.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfContentKey: Int = getColumnIndexOrThrow(_stmt, "contentKey")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfContainerExt: Int = getColumnIndexOrThrow(_stmt, "containerExt")
        val _columnIndexOfSeriesId: Int = getColumnIndexOrThrow(_stmt, "seriesId")
        val _columnIndexOfSeriesTitle: Int = getColumnIndexOrThrow(_stmt, "seriesTitle")
        val _columnIndexOfSeasonNumber: Int = getColumnIndexOrThrow(_stmt, "seasonNumber")
        val _columnIndexOfEpisodeNumber: Int = getColumnIndexOrThrow(_stmt, "episodeNumber")
        val _columnIndexOfIsAdult: Int = getColumnIndexOrThrow(_stmt, "isAdult")
        val _columnIndexOfCompleted: Int = getColumnIndexOrThrow(_stmt, "completed")
        val _result: MutableList<WatchProgressEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WatchProgressEntity
          val _tmpContentKey: String
          _tmpContentKey = _stmt.getText(_columnIndexOfContentKey)
          val _tmpContentType: String
          _tmpContentType = _stmt.getText(_columnIndexOfContentType)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPoster: String
          _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          val _tmpPositionMs: Long
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpContentId: String
          _tmpContentId = _stmt.getText(_columnIndexOfContentId)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpContainerExt: String
          _tmpContainerExt = _stmt.getText(_columnIndexOfContainerExt)
          val _tmpSeriesId: String
          _tmpSeriesId = _stmt.getText(_columnIndexOfSeriesId)
          val _tmpSeriesTitle: String
          _tmpSeriesTitle = _stmt.getText(_columnIndexOfSeriesTitle)
          val _tmpSeasonNumber: String
          _tmpSeasonNumber = _stmt.getText(_columnIndexOfSeasonNumber)
          val _tmpEpisodeNumber: String
          _tmpEpisodeNumber = _stmt.getText(_columnIndexOfEpisodeNumber)
          val _tmpIsAdult: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsAdult).toInt()
          _tmpIsAdult = _tmp != 0
          val _tmpCompleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCompleted).toInt()
          _tmpCompleted = _tmp_1 != 0
          _item = WatchProgressEntity(_tmpContentKey,_tmpContentType,_tmpTitle,_tmpPoster,_tmpPositionMs,_tmpDurationMs,_tmpUpdatedAt,_tmpContentId,_tmpCategoryId,_tmpContainerExt,_tmpSeriesId,_tmpSeriesTitle,_tmpSeasonNumber,_tmpEpisodeNumber,_tmpIsAdult,_tmpCompleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes live-stream rows. A row goes if either its contentType is 'live' or its key starts
   * with "live:", so rows marked in only one of those two ways are still caught. Both observe
   * queries already hide such rows. Deleting them also invalidates watch_progress, so both Flows
   * re-emit.
   */
  public override suspend fun deleteLiveRows(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM watch_progress WHERE contentType='live' OR contentKey LIKE 'live:%'"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // A single step runs the DELETE. It returns no rows, so the result of step is not needed.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every row in watch_progress in a write transaction. Both observe Flows then re-emit an
   * empty list.
   */
  public override suspend fun clearAll(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM watch_progress"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Lists no type converters. Every column maps directly to text or an integer, and the booleans
   * are converted inline in bind and in the read loops.
   */
  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}

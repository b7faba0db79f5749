/*
 * Implements EpgDao. upsertAll writes guide rows through a replacing insert adapter inside a
 * transaction. Both reads share one helper that binds the channel id first, binds the remaining
 * numbers as longs from position 2 onward, and maps each row to an EpgEntity.
 */
package br.com.torrevia.iptv.core.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

public class EpgDao_Impl(
  private val __db: RoomDatabase,
) : EpgDao {
  /**
   * The primary key is channelId plus startMs, so a programme fetched again for the same channel
   * and start time replaces the old row instead of duplicating it.
   */
  private val __insertAdapterOfEpgEntity: EntityInsertAdapter<EpgEntity> = object : EntityInsertAdapter<EpgEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `epg` (`channelId`,`startMs`,`endMs`,`title`,`description`) VALUES (?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: EpgEntity) {
      statement.bindText(1, entity.channelId)
      statement.bindLong(2, entity.startMs)
      statement.bindLong(3, entity.endMs)
      statement.bindText(4, entity.title)
      statement.bindText(5, entity.description)
    }
  }

  public override suspend fun upsertAll(rows: List<EpgEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfEpgEntity.insert(_connection, rows)
  }

  /**
   * limit is widened to Long because the helper binds every number with bindLong; here now goes to
   * slot 2 and limit to slot 3.
   */
  public override suspend fun schedule(channelId: String, now: Long, limit: Int): List<EpgEntity> =
      query("SELECT * FROM epg WHERE channelId = ? AND endMs > ? ORDER BY startMs ASC LIMIT ?", channelId, now, limit.toLong())

  /**
   * now is passed twice because the SQL has two placeholders for it. When overlapping rows both
   * cover now, the latest start wins: at 10:45, a row from 10:30 to 11:30 is chosen over one from
   * 10:00 to 11:00.
   */
  public override suspend fun now(channelId: String, now: Long): EpgEntity? =
      query("SELECT * FROM epg WHERE channelId = ? AND startMs <= ? AND endMs > ? ORDER BY startMs DESC LIMIT 1", channelId, now, now).firstOrNull()

  private suspend fun query(_sql: String, channelId: String, vararg numbers: Long): List<EpgEntity> =
      performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.bindText(1, channelId)
      // Slot 1 holds the channel id, so the numbers start at slot 2.
      numbers.forEachIndexed { index, value -> _stmt.bindLong(index + 2, value) }
      val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
      val _columnIndexOfStartMs: Int = getColumnIndexOrThrow(_stmt, "startMs")
      val _columnIndexOfEndMs: Int = getColumnIndexOrThrow(_stmt, "endMs")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
      val _result: MutableList<EpgEntity> = mutableListOf()
      while (_stmt.step()) {
        _result.add(EpgEntity(_stmt.getText(_columnIndexOfChannelId), _stmt.getLong(_columnIndexOfStartMs),
            _stmt.getLong(_columnIndexOfEndMs), _stmt.getText(_columnIndexOfTitle), _stmt.getText(_columnIndexOfDescription)))
      }
      // The lambda's last expression is the result; the finally block still closes the statement
      // first.
      _result
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

/*
 * Implements the favorites DAO on a RoomDatabase by preparing SQLite statements directly. Writes
 * go through one insert adapter or a prepared DELETE, each run by performSuspending. observeSafe
 * wraps its query in a Flow that reruns whenever the favorites table changes. Each prepared
 * statement is closed in a finally block, even when binding or stepping throws.
 */
package br.com.torrevia.iptv.core.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class FavoriteDao_Impl(
  __db: RoomDatabase,
) : FavoriteDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfFavoriteEntity: EntityInsertAdapter<FavoriteEntity>
  init {
    this.__db = __db
    // Built once per DAO instance and reused by every upsert. With INSERT OR REPLACE, a row with
    // an existing contentKey is replaced, so all nine columns, including updatedAt, take the new
    // values.
    this.__insertAdapterOfFavoriteEntity = object : EntityInsertAdapter<FavoriteEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `favorites` (`contentKey`,`contentType`,`contentId`,`title`,`poster`,`categoryId`,`containerExt`,`isAdult`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?)"

      // Placeholders are 1-based and follow the column list in createQuery, so both orders must
      // change together.
      protected override fun bind(statement: SQLiteStatement, entity: FavoriteEntity) {
        statement.bindText(1, entity.contentKey)
        statement.bindText(2, entity.contentType)
        statement.bindText(3, entity.contentId)
        statement.bindText(4, entity.title)
        statement.bindText(5, entity.poster)
        statement.bindText(6, entity.categoryId)
        statement.bindText(7, entity.containerExt)
        // SQLite has no boolean type, so the flag is stored as 1 or 0, which observeSafe's
        // isAdult=0 filter relies on.
        val _tmp: Int = if (entity.isAdult) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        statement.bindLong(9, entity.updatedAt)
      }
    }
  }

  /**
   * The flags request a writable connection inside a transaction; the adapter binds the row and
   * executes the insert.
   */
  public override suspend fun upsert(row: FavoriteEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfFavoriteEntity.insert(_connection, row)
  }

  public override suspend fun exists(key: String): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM favorites WHERE contentKey=?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _result: Boolean
        // EXISTS returns one row holding 1 or 0. For example, a missing key gives 0, which maps to
        // false.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeSafe(): Flow<List<FavoriteEntity>> {
    val _sql: String = "SELECT * FROM favorites WHERE isAdult=0 ORDER BY updatedAt DESC"
    // Room reruns this block and emits a new list each time the favorites table is invalidated,
    // such as after upsert or delete.
    return createFlow(__db, false, arrayOf("favorites")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are resolved by name once per run, not once per row, so the mapping does not
        // depend on the column order of SELECT *. A missing column throws.
        val _columnIndexOfContentKey: Int = getColumnIndexOrThrow(_stmt, "contentKey")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfContainerExt: Int = getColumnIndexOrThrow(_stmt, "containerExt")
        val _columnIndexOfIsAdult: Int = getColumnIndexOrThrow(_stmt, "isAdult")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<FavoriteEntity> = mutableListOf()
        // An empty table yields an empty list, not null.
        while (_stmt.step()) {
          val _item: FavoriteEntity
          val _tmpContentKey: String
          _tmpContentKey = _stmt.getText(_columnIndexOfContentKey)
          val _tmpContentType: String
          _tmpContentType = _stmt.getText(_columnIndexOfContentType)
          val _tmpContentId: String
          _tmpContentId = _stmt.getText(_columnIndexOfContentId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPoster: String
          _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpContainerExt: String
          _tmpContainerExt = _stmt.getText(_columnIndexOfContainerExt)
          val _tmpIsAdult: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsAdult).toInt()
          _tmpIsAdult = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              FavoriteEntity(_tmpContentKey,_tmpContentType,_tmpContentId,_tmpTitle,_tmpPoster,_tmpCategoryId,_tmpContainerExt,_tmpIsAdult,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(key: String): Unit {
    val _sql: String = "DELETE FROM favorites WHERE contentKey=?"
    // If no row has this key, nothing is deleted and the call completes normally.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * This DAO registers no type converters; each column maps directly to text or an integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

/*
 * Implements CategoryDao over Room's connection API. Writes go through an insert adapter inside a
 * write transaction. Every read shares one helper that binds string arguments in order and maps
 * each row to a CategoryEntity. observe wraps the same query in a Room flow that runs it again
 * whenever the categories table changes. Each prepared statement is closed in a finally block.
 */
package br.com.torrevia.iptv.core.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

public class CategoryDao_Impl(
  private val __db: RoomDatabase,
) : CategoryDao {
  /**
   * INSERT OR REPLACE means a row whose key already exists is overwritten, so saving the same
   * category again updates its name and sortOrder instead of failing.
   */
  private val __insertAdapterOfCategoryEntity: EntityInsertAdapter<CategoryEntity> = object : EntityInsertAdapter<CategoryEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `categories` (`key`,`id`,`type`,`name`,`sortOrder`) VALUES (?,?,?,?,?)"

    // Bind positions are 1-based and follow the column order written in createQuery.
    protected override fun bind(statement: SQLiteStatement, entity: CategoryEntity) {
      statement.bindText(1, entity.key)
      statement.bindText(2, entity.id)
      statement.bindText(3, entity.type)
      statement.bindText(4, entity.name)
      statement.bindLong(5, entity.sortOrder.toLong())
    }
  }

  /**
   * Not read-only and in a transaction, so the whole list is written as one unit; an empty list
   * writes nothing.
   */
  public override suspend fun upsertAll(rows: List<CategoryEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCategoryEntity.insert(_connection, rows)
  }

  /**
   * Ties in sortOrder come out by name, so two categories at 0 named "Filmes" and "Ação" list
   * "Ação" first.
   */
  public override suspend fun all(type: String): List<CategoryEntity> = performSuspending(__db, true, false) { _connection ->
    read(_connection, "SELECT * FROM categories WHERE type = ? ORDER BY sortOrder ASC, name ASC", type)
  }

  /**
   * Every change to the table, for any type, runs the query again and emits the full list.
   */
  public override fun observe(type: String): Flow<List<CategoryEntity>> = createFlow(__db, false, arrayOf("categories")) { _connection ->
    read(_connection, "SELECT * FROM categories WHERE type = ? ORDER BY sortOrder ASC, name ASC", type)
  }

  public override suspend fun find(type: String, id: String): CategoryEntity? = performSuspending(__db, true, false) { _connection ->
    read(_connection, "SELECT * FROM categories WHERE type = ? AND id = ? LIMIT 1", type, id).firstOrNull()
  }

  /**
   * Only rows of the given type are deleted.
   */
  public override suspend fun clear(type: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM categories WHERE type = ?")
    try {
      _stmt.bindText(1, type)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  private fun read(_connection: SQLiteConnection, _sql: String, vararg args: String): List<CategoryEntity> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // Placeholders are numbered from 1, so argument 0 binds to slot 1.
      args.forEachIndexed { index, value -> _stmt.bindText(index + 1, value) }
      // Columns are looked up by name, so SELECT * maps correctly whatever the column order; a
      // missing column throws.
      val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
      val _result: MutableList<CategoryEntity> = mutableListOf()
      while (_stmt.step()) {
        // sortOrder is stored as an integer and read back as Long, then narrowed to Int.
        _result.add(CategoryEntity(_stmt.getText(_columnIndexOfKey), _stmt.getText(_columnIndexOfId), _stmt.getText(_columnIndexOfType),
            _stmt.getText(_columnIndexOfName), _stmt.getLong(_columnIndexOfSortOrder).toInt()))
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

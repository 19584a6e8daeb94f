/*
 * Implements MetaDao. put runs an INSERT OR REPLACE of the key and value inside a write
 * transaction. get prepares a one-column SELECT, reads the first row if there is one and closes
 * the statement.
 */
package cn.drarozo.paopao.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "ArrayInDataClass", "REDUNDANT_PROJECTION")
public class MetaDao_Impl(
  __db: RoomDatabase,
) : MetaDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfLocalMetaEntity: EntityInsertAdapter<LocalMetaEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfLocalMetaEntity = object : EntityInsertAdapter<LocalMetaEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `local_meta` (`key`,`value`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LocalMetaEntity) {
        // Bind indices start at 1 and follow the order of the two placeholders.
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.value)
      }
    }
  }

  public override suspend fun put(e: LocalMetaEntity): Unit = performSuspending(__db, false, true) {
      _connection ->
    __insertAdapterOfLocalMetaEntity.insert(_connection, e)
  }

  public override suspend fun get(key: String): String? {
    val _sql: String = "SELECT value FROM local_meta WHERE `key`=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _result: String?
        if (_stmt.step()) {
          // Column 0 is value, the only selected column. A stored NULL and an absent key both come
          // back as null, so a caller cannot tell them apart.
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getText(0)
          }
        } else {
          _result = null
        }
        _result
      } finally {
        // This runs even if binding or stepping throws, so the prepared statement is released on
        // failure too.
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

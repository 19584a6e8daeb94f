/*
 * Implements CursorDao over a RoomDatabase by reading and writing SyncCursorEntity rows in the
 * sync_cursor table. put goes through a reusable insert adapter inside a write transaction. get
 * and all prepare a SELECT, map each stepped row into an entity by column name, and always close
 * the statement. All three methods suspend and run through performSuspending against the same
 * database.
 */
package cn.drarozo.paopao.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class CursorDao_Impl(
  __db: RoomDatabase,
) : CursorDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSyncCursorEntity: EntityInsertAdapter<SyncCursorEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSyncCursorEntity = object : EntityInsertAdapter<SyncCursorEntity>() {
      // INSERT OR REPLACE deletes any row that clashes on a key or unique column and inserts the
      // new one, so put acts as an upsert; bind below fills the three placeholders in this column
      // order.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `sync_cursor` (`scope`,`last_seq`,`paging_upper_bound`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SyncCursorEntity) {
        // Placeholder indexes are 1-based and must follow the column list in createQuery.
        statement.bindText(1, entity.scope)
        statement.bindLong(2, entity.last_seq)
        statement.bindLong(3, entity.paging_upper_bound)
      }
    }
  }

  /**
   * The arguments mark this as a write (not read-only) that runs inside a transaction.
   */
  public override suspend fun put(e: SyncCursorEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSyncCursorEntity.insert(_connection, e)
  }

  public override suspend fun get(scope: String): SyncCursorEntity? {
    val _sql: String = "SELECT * FROM sync_cursor WHERE scope=?"
    // This runs read-only and without a transaction; the lambda's return value becomes the
    // method's result.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        // Indexes are found by name in the SELECT * result, so a missing column throws rather than
        // reading the wrong field.
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfLastSeq: Int = getColumnIndexOrThrow(_stmt, "last_seq")
        val _columnIndexOfPagingUpperBound: Int = getColumnIndexOrThrow(_stmt, "paging_upper_bound")
        // Only the first row is read: no match gives null, and any further rows with the same
        // scope are ignored.
        val _result: SyncCursorEntity?
        if (_stmt.step()) {
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpLastSeq: Long
          _tmpLastSeq = _stmt.getLong(_columnIndexOfLastSeq)
          val _tmpPagingUpperBound: Long
          _tmpPagingUpperBound = _stmt.getLong(_columnIndexOfPagingUpperBound)
          _result = SyncCursorEntity(_tmpScope,_tmpLastSeq,_tmpPagingUpperBound)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        // Closing in finally releases the statement even when a lookup or step throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun all(): List<SyncCursorEntity> {
    val _sql: String = "SELECT * FROM sync_cursor"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfLastSeq: Int = getColumnIndexOrThrow(_stmt, "last_seq")
        val _columnIndexOfPagingUpperBound: Int = getColumnIndexOrThrow(_stmt, "paging_upper_bound")
        val _result: MutableList<SyncCursorEntity> = mutableListOf()
        // Each step advances one row, so an empty table yields an empty list, not null.
        while (_stmt.step()) {
          val _item: SyncCursorEntity
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpLastSeq: Long
          _tmpLastSeq = _stmt.getLong(_columnIndexOfLastSeq)
          val _tmpPagingUpperBound: Long
          _tmpPagingUpperBound = _stmt.getLong(_columnIndexOfPagingUpperBound)
          _item = SyncCursorEntity(_tmpScope,_tmpLastSeq,_tmpPagingUpperBound)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed because every column is read and written directly as text or
     * long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

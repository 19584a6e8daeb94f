/*
 * Implements FavoriteDao over a RoomDatabase by mapping FavoriteEntity to the favorite table's six
 * columns. The Kotlin Boolean on_state is stored as the integer 1 or 0 and turned back into a
 * Boolean on read. upsert writes through a reusable insert adapter inside a transaction. allOn and
 * byUid share the same column-by-name row mapping and differ only in their WHERE clause and in
 * returning a list or a single nullable row.
 */
package cn.drarozo.paopao.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class FavoriteDao_Impl(
  __db: RoomDatabase,
) : FavoriteDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfFavoriteEntity: EntityInsertAdapter<FavoriteEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfFavoriteEntity = object : EntityInsertAdapter<FavoriteEntity>() {
      // Because of OR REPLACE, a second upsert for the same key replaces the earlier row instead
      // of failing.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `favorite` (`question_uid`,`added_at`,`on_state`,`pending_op`,`hlc_ms`,`seq`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FavoriteEntity) {
        statement.bindText(1, entity.question_uid)
        statement.bindLong(2, entity.added_at)
        // on_state is written only as 0 or 1, and the reads map any nonzero value to true. allOn's
        // on_state=1 filter matches every true row only because of this 0-or-1 rule.
        val _tmp: Int = if (entity.on_state) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        statement.bindText(4, entity.pending_op)
        statement.bindLong(5, entity.hlc_ms)
        statement.bindLong(6, entity.seq)
      }
    }
  }

  /**
   * The call runs as a write inside a transaction, so the insert is applied whole or not at all.
   */
  public override suspend fun upsert(e: FavoriteEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFavoriteEntity.insert(_connection, e)
  }

  public override suspend fun allOn(): List<FavoriteEntity> {
    val _sql: String = "SELECT * FROM favorite WHERE on_state=1"
    // This is a read-only query with no transaction and no bound arguments, since the filter value
    // is fixed in the SQL.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfQuestionUid: Int = getColumnIndexOrThrow(_stmt, "question_uid")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "added_at")
        // Column positions come from names in the SELECT * result, so a reordered schema still
        // maps correctly, while a missing column throws.
        val _columnIndexOfOnState: Int = getColumnIndexOrThrow(_stmt, "on_state")
        val _columnIndexOfPendingOp: Int = getColumnIndexOrThrow(_stmt, "pending_op")
        val _columnIndexOfHlcMs: Int = getColumnIndexOrThrow(_stmt, "hlc_ms")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _result: MutableList<FavoriteEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FavoriteEntity
          val _tmpQuestionUid: String
          _tmpQuestionUid = _stmt.getText(_columnIndexOfQuestionUid)
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          val _tmpOnState: Boolean
          val _tmp: Int
          // The stored integer is read as a long and compared with zero: for example, 1 gives true
          // and 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfOnState).toInt()
          _tmpOnState = _tmp != 0
          val _tmpPendingOp: String
          _tmpPendingOp = _stmt.getText(_columnIndexOfPendingOp)
          val _tmpHlcMs: Long
          _tmpHlcMs = _stmt.getLong(_columnIndexOfHlcMs)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          _item = FavoriteEntity(_tmpQuestionUid,_tmpAddedAt,_tmpOnState,_tmpPendingOp,_tmpHlcMs,_tmpSeq)
          _result.add(_item)
        }
        // No matching rows yields an empty list.
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun byUid(uid: String): FavoriteEntity? {
    val _sql: String = "SELECT * FROM favorite WHERE question_uid=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single uid argument binds to placeholder 1.
        _stmt.bindText(_argIndex, uid)
        val _columnIndexOfQuestionUid: Int = getColumnIndexOrThrow(_stmt, "question_uid")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "added_at")
        val _columnIndexOfOnState: Int = getColumnIndexOrThrow(_stmt, "on_state")
        val _columnIndexOfPendingOp: Int = getColumnIndexOrThrow(_stmt, "pending_op")
        val _columnIndexOfHlcMs: Int = getColumnIndexOrThrow(_stmt, "hlc_ms")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        // Only the first matching row is mapped. No match returns null, and any extra rows are
        // skipped.
        val _result: FavoriteEntity?
        if (_stmt.step()) {
          val _tmpQuestionUid: String
          _tmpQuestionUid = _stmt.getText(_columnIndexOfQuestionUid)
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          val _tmpOnState: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfOnState).toInt()
          _tmpOnState = _tmp != 0
          val _tmpPendingOp: String
          _tmpPendingOp = _stmt.getText(_columnIndexOfPendingOp)
          val _tmpHlcMs: Long
          _tmpHlcMs = _stmt.getLong(_columnIndexOfHlcMs)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          _result = FavoriteEntity(_tmpQuestionUid,_tmpAddedAt,_tmpOnState,_tmpPendingOp,_tmpHlcMs,_tmpSeq)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        // The statement is closed in finally whether mapping succeeds or throws.
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * This list is empty because Boolean and the other column types are converted inline, with no
     * converter classes.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

/*
 * Implements AttemptDao over a RoomDatabase for the paper_attempt table. Writes go through one
 * insert adapter built in init, which binds a PaperAttemptEntity's fourteen fields to numbered
 * placeholders. Reads prepare a SELECT, bind its arguments, look up column indexes by name and
 * turn the stepped row into an entity. Both methods run inside performSuspending: insert as a
 * write transaction, latest as a read-only call.
 */
package cn.drarozo.paopao.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "RedundantVisibilityModifier", "UNUSED_ANONYMOUS_PARAMETER", "REMOVAL", "DEPRECATION", "ACTUAL_ANNOTATIONS_NOT_MATCH_EXPECT", "FunctionName")
public class AttemptDao_Impl(
  __db: RoomDatabase,
) : AttemptDao {
  /**
   * Set in init from the constructor parameter of the same name, and passed to every
   * performSuspending call.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by each insert call, so the SQL text and bind logic are defined
   * in one place.
   */
  private val __insertAdapterOfPaperAttemptEntity: EntityInsertAdapter<PaperAttemptEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfPaperAttemptEntity = object : EntityInsertAdapter<PaperAttemptEntity>() {
      // INSERT OR REPLACE means a row that hits an existing key replaces the stored one.
      // Sending the same event_id twice leaves the second row in place.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `paper_attempt` (`event_id`,`user_id`,`bank_id`,`paper_uid`,`mode`,`score`,`correct_count`,`wrong_count`,`total_count`,`used_seconds`,`at_ms`,`hlc_ms`,`seq`,`sync_state`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder numbers 1 to 14 follow the column order in createQuery; if either order
      // changes without the other, values are stored in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: PaperAttemptEntity) {
        statement.bindText(1, entity.event_id)
        statement.bindLong(2, entity.user_id)
        statement.bindLong(3, entity.bank_id)
        statement.bindText(4, entity.paper_uid)
        statement.bindText(5, entity.mode)
        // Int fields are widened with toLong for binding, and latest narrows them back with toInt.
        statement.bindLong(6, entity.score.toLong())
        statement.bindLong(7, entity.correct_count.toLong())
        statement.bindLong(8, entity.wrong_count.toLong())
        statement.bindLong(9, entity.total_count.toLong())
        statement.bindLong(10, entity.used_seconds.toLong())
        statement.bindLong(11, entity.at_ms)
        statement.bindLong(12, entity.hlc_ms)
        statement.bindLong(13, entity.seq)
        statement.bindText(14, entity.sync_state)
      }
    }
  }

  /**
   * Runs as a write transaction. A row with an existing event_id is replaced, and the new rowid
   * is returned.
   */
  public override suspend fun insert(e: PaperAttemptEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfPaperAttemptEntity.insertAndReturnId(_connection, e)
    _result
  }

  /**
   * Returns the attempt with the latest at_ms (when it was finished) for this bank and paper, or
   * null when none exists. When several rows share the top at_ms, which one comes back is
   * unspecified.
   */
  public override suspend fun latest(bankId: Long, paperUid: String): PaperAttemptEntity? {
    // Only the newest row is needed, so LIMIT 1 stops after it; bankId fills the first ? and
    // paperUid the second.
    val _sql: String = "SELECT * FROM paper_attempt WHERE bank_id=? AND paper_uid=? ORDER BY at_ms DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, bankId)
        _argIndex = 2
        _stmt.bindText(_argIndex, paperUid)
        // SELECT * gives no fixed column order, so each index is found by name; a missing column
        // throws instead of reading a wrong value.
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "event_id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfBankId: Int = getColumnIndexOrThrow(_stmt, "bank_id")
        val _columnIndexOfPaperUid: Int = getColumnIndexOrThrow(_stmt, "paper_uid")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfScore: Int = getColumnIndexOrThrow(_stmt, "score")
        val _columnIndexOfCorrectCount: Int = getColumnIndexOrThrow(_stmt, "correct_count")
        val _columnIndexOfWrongCount: Int = getColumnIndexOrThrow(_stmt, "wrong_count")
        val _columnIndexOfTotalCount: Int = getColumnIndexOrThrow(_stmt, "total_count")
        val _columnIndexOfUsedSeconds: Int = getColumnIndexOrThrow(_stmt, "used_seconds")
        val _columnIndexOfAtMs: Int = getColumnIndexOrThrow(_stmt, "at_ms")
        val _columnIndexOfHlcMs: Int = getColumnIndexOrThrow(_stmt, "hlc_ms")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "sync_state")
        val _result: PaperAttemptEntity?
        if (_stmt.step()) {
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpUserId: Long
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
          val _tmpBankId: Long
          _tmpBankId = _stmt.getLong(_columnIndexOfBankId)
          val _tmpPaperUid: String
          _tmpPaperUid = _stmt.getText(_columnIndexOfPaperUid)
          val _tmpMode: String
          _tmpMode = _stmt.getText(_columnIndexOfMode)
          val _tmpScore: Int
          // toInt keeps only the low 32 bits, but values written by insert started as Int and come
          // back unchanged.
          _tmpScore = _stmt.getLong(_columnIndexOfScore).toInt()
          val _tmpCorrectCount: Int
          _tmpCorrectCount = _stmt.getLong(_columnIndexOfCorrectCount).toInt()
          val _tmpWrongCount: Int
          _tmpWrongCount = _stmt.getLong(_columnIndexOfWrongCount).toInt()
          val _tmpTotalCount: Int
          _tmpTotalCount = _stmt.getLong(_columnIndexOfTotalCount).toInt()
          val _tmpUsedSeconds: Int
          _tmpUsedSeconds = _stmt.getLong(_columnIndexOfUsedSeconds).toInt()
          val _tmpAtMs: Long
          _tmpAtMs = _stmt.getLong(_columnIndexOfAtMs)
          val _tmpHlcMs: Long
          _tmpHlcMs = _stmt.getLong(_columnIndexOfHlcMs)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          // Arguments are passed by position, in the same order as the insert's column list.
          _result = PaperAttemptEntity(_tmpEventId,_tmpUserId,_tmpBankId,_tmpPaperUid,_tmpMode,_tmpScore,_tmpCorrectCount,_tmpWrongCount,_tmpTotalCount,_tmpUsedSeconds,_tmpAtMs,_tmpHlcMs,_tmpSeq,_tmpSyncState)
        } else {
          _result = null
        }
        _result
      } finally {
        // Runs in finally, so the statement is released even when binding, a column lookup or
        // building the entity throws.
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed, because every column is bound and read as plain text or
     * integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

/*
 * Implements SessionDao on a RoomDatabase: two insert adapters write practice_session and
 * session_answer rows, and two queries read them back. Every method runs its SQL inside
 * performSuspending, which hands the block a connection; writes pass isReadOnly=false and
 * inTransaction=true, reads pass the reverse. Reads bind arguments by position, resolve column
 * indexes by name, then build each entity field by field, turning stored integers back into Int,
 * Boolean and nullable values. Sessions and answers are linked only by session_id, which answers()
 * filters on.
 */
package cn.drarozo.paopao.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("ktlint", "detekt")
class SessionDao_Impl(
  __db: RoomDatabase,
) : SessionDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every upsert call; it owns the INSERT text and the mapping
   * from entity fields to placeholders.
   */
  private val __insertAdapterOfPracticeSessionEntity: EntityInsertAdapter<PracticeSessionEntity>

  /**
   * Same role as the session adapter, for session_answer rows written by upsertAnswer.
   */
  private val __insertAdapterOfSessionAnswerEntity: EntityInsertAdapter<SessionAnswerEntity>
  init {
    this.__db = __db
    // The column list in createQuery and the bind positions 1 to 16 below must stay in the same
    // order; a field added to PracticeSessionEntity needs both changed.
    this.__insertAdapterOfPracticeSessionEntity = object : EntityInsertAdapter<PracticeSessionEntity>() {
      // OR REPLACE makes a write that conflicts on a unique key delete the old row and insert this
      // one, so calling upsert twice with the same key leaves one row holding the second values.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `practice_session` (`session_id`,`user_id`,`bank_id`,`mode`,`scope`,`epoch`,`sheet_uids`,`sheet_hash`,`order_seed`,`last_index`,`remaining_seconds`,`deleted`,`hlc_ms`,`hlc_counter`,`seq`,`sync_state`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PracticeSessionEntity) {
        statement.bindText(1, entity.session_id)
        statement.bindLong(2, entity.user_id)
        statement.bindLong(3, entity.bank_id)
        statement.bindText(4, entity.mode)
        statement.bindText(5, entity.scope)
        // SQLite binds integers as 64-bit, so Int fields such as epoch and last_index are widened
        // here and narrowed with toInt() when active() reads them.
        statement.bindLong(6, entity.epoch.toLong())
        statement.bindText(7, entity.sheet_uids)
        statement.bindText(8, entity.sheet_hash)
        statement.bindLong(9, entity.order_seed)
        statement.bindLong(10, entity.last_index.toLong())
        // A null remaining_seconds is stored as SQL NULL rather than 0, so active() returns it as
        // null instead of zero.
        val _tmpremaining_seconds: Int? = entity.remaining_seconds
        if (_tmpremaining_seconds == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpremaining_seconds.toLong())
        }
        // Booleans are stored as 1 or 0; both read paths treat any nonzero value as true.
        val _tmp: Int = if (entity.deleted) 1 else 0
        statement.bindLong(12, _tmp.toLong())
        statement.bindLong(13, entity.hlc_ms)
        statement.bindLong(14, entity.hlc_counter.toLong())
        statement.bindLong(15, entity.seq)
        statement.bindText(16, entity.sync_state)
      }
    }
    this.__insertAdapterOfSessionAnswerEntity = object : EntityInsertAdapter<SessionAnswerEntity>() {
      // Column order here must match bind positions 1 to 6 in bind below.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `session_answer` (`session_id`,`question_uid`,`epoch`,`answer`,`cleared`,`answer_hlc_ms`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SessionAnswerEntity) {
        statement.bindText(1, entity.session_id)
        statement.bindText(2, entity.question_uid)
        statement.bindLong(3, entity.epoch.toLong())
        // A null answer is written as SQL NULL, and answers() maps NULL back to null.
        val _tmpanswer: String? = entity.answer
        if (_tmpanswer == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpanswer)
        }
        val _tmp: Int = if (entity.cleared) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        statement.bindLong(6, entity.answer_hlc_ms)
      }
    }
  }

  /**
   * Runs as a write in a transaction; if the insert throws, the exception propagates out of this
   * suspend call.
   */
  public override suspend fun upsert(e: PracticeSessionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPracticeSessionEntity.insert(_connection, e)
  }

  public override suspend fun upsertAnswer(e: SessionAnswerEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSessionAnswerEntity.insert(_connection, e)
  }

  /**
   * Returns the most recently updated (highest hlc_ms) non-deleted session for this user, bank,
   * mode and scope, or null when none matches.
   */
  public override suspend fun active(
    userId: Long,
    bankId: Long,
    mode: String,
    scope: String,
  ): PracticeSessionEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM practice_session WHERE user_id=? AND bank_id=? AND mode=? AND scope=? AND deleted=0 ORDER BY hlc_ms DESC LIMIT 1"
    // use closes the prepared statement even if binding or reading throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, userId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, bankId)
      _argIndex = 3
      _stmt.bindText(_argIndex, mode)
      _argIndex = 4
      _stmt.bindText(_argIndex, scope)
      // Looking up indexes by name lets SELECT * return columns in any order; a column absent from
      // the result throws here rather than reading the wrong field.
      val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
      val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
      val _columnIndexOfBankId: Int = getColumnIndexOrThrow(_stmt, "bank_id")
      val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
      val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
      val _columnIndexOfEpoch: Int = getColumnIndexOrThrow(_stmt, "epoch")
      val _columnIndexOfSheetUids: Int = getColumnIndexOrThrow(_stmt, "sheet_uids")
      val _columnIndexOfSheetHash: Int = getColumnIndexOrThrow(_stmt, "sheet_hash")
      val _columnIndexOfOrderSeed: Int = getColumnIndexOrThrow(_stmt, "order_seed")
      val _columnIndexOfLastIndex: Int = getColumnIndexOrThrow(_stmt, "last_index")
      val _columnIndexOfRemainingSeconds: Int = getColumnIndexOrThrow(_stmt, "remaining_seconds")
      val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
      val _columnIndexOfHlcMs: Int = getColumnIndexOrThrow(_stmt, "hlc_ms")
      val _columnIndexOfHlcCounter: Int = getColumnIndexOrThrow(_stmt, "hlc_counter")
      val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
      val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "sync_state")
      val _result: PracticeSessionEntity?
      if (_stmt.step()) {
        val _tmpSession_id: String
        _tmpSession_id = _stmt.getText(_columnIndexOfSessionId)
        val _tmpUser_id: Long
        _tmpUser_id = _stmt.getLong(_columnIndexOfUserId)
        val _tmpBank_id: Long
        _tmpBank_id = _stmt.getLong(_columnIndexOfBankId)
        val _tmpMode: String
        _tmpMode = _stmt.getText(_columnIndexOfMode)
        val _tmpScope: String
        _tmpScope = _stmt.getText(_columnIndexOfScope)
        val _tmpEpoch: Int
        // toInt() keeps the low 32 bits, so any value first written from an Int field comes back
        // unchanged.
        _tmpEpoch = _stmt.getLong(_columnIndexOfEpoch).toInt()
        val _tmpSheet_uids: String
        _tmpSheet_uids = _stmt.getText(_columnIndexOfSheetUids)
        val _tmpSheet_hash: String
        _tmpSheet_hash = _stmt.getText(_columnIndexOfSheetHash)
        val _tmpOrder_seed: Long
        _tmpOrder_seed = _stmt.getLong(_columnIndexOfOrderSeed)
        val _tmpLast_index: Int
        _tmpLast_index = _stmt.getLong(_columnIndexOfLastIndex).toInt()
        val _tmpRemaining_seconds: Int?
        if (_stmt.isNull(_columnIndexOfRemainingSeconds)) {
          _tmpRemaining_seconds = null
        } else {
          _tmpRemaining_seconds = _stmt.getLong(_columnIndexOfRemainingSeconds).toInt()
        }
        val _tmpDeleted: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
        // For example a stored 1 gives true and 0 gives false.
        _tmpDeleted = _tmp != 0
        val _tmpHlc_ms: Long
        _tmpHlc_ms = _stmt.getLong(_columnIndexOfHlcMs)
        val _tmpHlc_counter: Int
        _tmpHlc_counter = _stmt.getLong(_columnIndexOfHlcCounter).toInt()
        val _tmpSeq: Long
        _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
        val _tmpSync_state: String
        _tmpSync_state = _stmt.getText(_columnIndexOfSyncState)
        _result = PracticeSessionEntity(_tmpSession_id, _tmpUser_id, _tmpBank_id, _tmpMode, _tmpScope, _tmpEpoch, _tmpSheet_uids, _tmpSheet_hash, _tmpOrder_seed, _tmpLast_index, _tmpRemaining_seconds, _tmpDeleted, _tmpHlc_ms, _tmpHlc_counter, _tmpSeq, _tmpSync_state)
      } else {
        // No matching non-deleted session yields null, not an exception.
        _result = null
      }
      _result
    }
  }

  /**
   * Returns every answer row for the session in whatever order SQLite yields, as the query has no
   * ORDER BY; an unknown sessionId gives an empty list.
   */
  public override suspend fun answers(sessionId: String): List<SessionAnswerEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM session_answer WHERE session_id=?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, sessionId)
      val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
      val _columnIndexOfQuestionUid: Int = getColumnIndexOrThrow(_stmt, "question_uid")
      val _columnIndexOfEpoch: Int = getColumnIndexOrThrow(_stmt, "epoch")
      val _columnIndexOfAnswer: Int = getColumnIndexOrThrow(_stmt, "answer")
      val _columnIndexOfCleared: Int = getColumnIndexOrThrow(_stmt, "cleared")
      val _columnIndexOfAnswerHlcMs: Int = getColumnIndexOrThrow(_stmt, "answer_hlc_ms")
      val _result: MutableList<SessionAnswerEntity> = mutableListOf()
      // Each step advances one row; the loop ends when step returns false after the last row.
      while (_stmt.step()) {
        val _item: SessionAnswerEntity
        val _tmpSession_id: String
        _tmpSession_id = _stmt.getText(_columnIndexOfSessionId)
        val _tmpQuestion_uid: String
        _tmpQuestion_uid = _stmt.getText(_columnIndexOfQuestionUid)
        val _tmpEpoch: Int
        _tmpEpoch = _stmt.getLong(_columnIndexOfEpoch).toInt()
        val _tmpAnswer: String?
        if (_stmt.isNull(_columnIndexOfAnswer)) {
          _tmpAnswer = null
        } else {
          _tmpAnswer = _stmt.getText(_columnIndexOfAnswer)
        }
        val _tmpCleared: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfCleared).toInt()
        _tmpCleared = _tmp != 0
        val _tmpAnswer_hlc_ms: Long
        _tmpAnswer_hlc_ms = _stmt.getLong(_columnIndexOfAnswerHlcMs)
        _item = SessionAnswerEntity(_tmpSession_id, _tmpQuestion_uid, _tmpEpoch, _tmpAnswer, _tmpCleared, _tmpAnswer_hlc_ms)
        _result.add(_item)
      }
      _result
    }
  }

  public companion object {
    /**
     * Empty because every entity field here maps straight to TEXT or INTEGER without a type
     * converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

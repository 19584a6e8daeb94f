/*
 * Implements AnswerDao by running each query through Room's performSuspending on a database
 * connection. Reads pass true for read-only and false for transaction; writes pass false and true.
 * Each method prepares one statement, binds its arguments by 1-based position, steps it, maps the
 * result columns and closes the statement in a finally block, so a failing step still releases it.
 * Booleans are stored as the integers 1 and 0, with NULL kept for "not known". The insert adapter
 * built in init is reused by every insert call.
 */
package cn.drarozo.paopao.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "REDUNDANT_PROJECTION", "REMOVAL")
public class AnswerDao_Impl(
  __db: RoomDatabase,
) : AnswerDao {
  /**
   * The single database handle that every method hands to performSuspending; the class keeps no
   * other per-call state.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init so that the INSERT SQL and the binding logic are shared across all calls to
   * insert.
   */
  private val __insertAdapterOfAnswerRecordEntity: EntityInsertAdapter<AnswerRecordEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfAnswerRecordEntity = object : EntityInsertAdapter<AnswerRecordEntity>() {
      // INSERT OR IGNORE carries out the IGNORE conflict strategy declared on AnswerDao.insert.
      // The sixteen column names here must stay in the same order as the bind positions 1 to 16
      // below.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `answer_record` (`event_id`,`user_id`,`bank_id`,`question_uid`,`question_version`,`session_id`,`mode`,`answer`,`is_correct`,`judge_state`,`used_seconds`,`answered_at`,`hlc_ms`,`hlc_counter`,`seq`,`sync_state`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Each field goes to a fixed position that matches the column list in createQuery. Int
      // fields such as question_version, used_seconds and hlc_counter are widened to Long because
      // SQLite binds integers as 64-bit values.
      protected override fun bind(statement: SQLiteStatement, entity: AnswerRecordEntity) {
        statement.bindText(1, entity.event_id)
        statement.bindLong(2, entity.user_id)
        statement.bindLong(3, entity.bank_id)
        statement.bindText(4, entity.question_uid)
        statement.bindLong(5, entity.question_version.toLong())
        statement.bindText(6, entity.session_id)
        statement.bindText(7, entity.mode)
        statement.bindText(8, entity.answer)
        // The nullable Boolean becomes true → 1, false → 0 and null → NULL. wrongUids later
        // depends on this when it matches is_correct=0, which only a false answer satisfies.
        val _tmpis_correct: Int? = entity.is_correct?.let { if (it) 1 else 0 }
        if (_tmpis_correct == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpis_correct.toLong())
        }
        statement.bindText(10, entity.judge_state)
        statement.bindLong(11, entity.used_seconds.toLong())
        statement.bindLong(12, entity.answered_at)
        statement.bindLong(13, entity.hlc_ms)
        statement.bindLong(14, entity.hlc_counter.toLong())
        statement.bindLong(15, entity.seq)
        statement.bindText(16, entity.sync_state)
      }
    }
  }

  /**
   * Runs as a write inside a transaction. The returned Long is the new row id; Room reports -1
   * when the conflict rule skipped the row, so a caller can tell a duplicate event from a new one.
   */
  public override suspend fun insert(e: AnswerRecordEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfAnswerRecordEntity.insertAndReturnId(_connection, e)
    _result
  }

  /**
   * Reads at most one row for the given event_id, or returns null when no row has it.
   */
  public override suspend fun byEventId(eventId: String): AnswerRecordEntity? {
    val _sql: String = "SELECT * FROM answer_record WHERE event_id=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, eventId)
        // Columns are looked up by name because SELECT * fixes no column order in the SQL text. A
        // column missing from the table throws here, before any row is read.
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "event_id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfBankId: Int = getColumnIndexOrThrow(_stmt, "bank_id")
        val _columnIndexOfQuestionUid: Int = getColumnIndexOrThrow(_stmt, "question_uid")
        val _columnIndexOfQuestionVersion: Int = getColumnIndexOrThrow(_stmt, "question_version")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfAnswer: Int = getColumnIndexOrThrow(_stmt, "answer")
        val _columnIndexOfIsCorrect: Int = getColumnIndexOrThrow(_stmt, "is_correct")
        val _columnIndexOfJudgeState: Int = getColumnIndexOrThrow(_stmt, "judge_state")
        val _columnIndexOfUsedSeconds: Int = getColumnIndexOrThrow(_stmt, "used_seconds")
        val _columnIndexOfAnsweredAt: Int = getColumnIndexOrThrow(_stmt, "answered_at")
        val _columnIndexOfHlcMs: Int = getColumnIndexOrThrow(_stmt, "hlc_ms")
        val _columnIndexOfHlcCounter: Int = getColumnIndexOrThrow(_stmt, "hlc_counter")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "sync_state")
        val _result: AnswerRecordEntity?
        if (_stmt.step()) {
          val _tmpevent_id: String
          _tmpevent_id = _stmt.getText(_columnIndexOfEventId)
          val _tmpuser_id: Long
          _tmpuser_id = _stmt.getLong(_columnIndexOfUserId)
          val _tmpbank_id: Long
          _tmpbank_id = _stmt.getLong(_columnIndexOfBankId)
          val _tmpquestion_uid: String
          _tmpquestion_uid = _stmt.getText(_columnIndexOfQuestionUid)
          val _tmpquestion_version: Int
          // INTEGER columns are read as Long and narrowed with toInt, so a stored value outside
          // the Int range would not keep its value.
          _tmpquestion_version = _stmt.getLong(_columnIndexOfQuestionVersion).toInt()
          val _tmpsession_id: String
          _tmpsession_id = _stmt.getText(_columnIndexOfSessionId)
          val _tmpmode: String
          _tmpmode = _stmt.getText(_columnIndexOfMode)
          val _tmpanswer: String
          _tmpanswer = _stmt.getText(_columnIndexOfAnswer)
          val _tmpis_correct: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfIsCorrect)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfIsCorrect).toInt()
          }
          // Any nonzero value maps to true. For example, 1 gives true, 0 gives false, and NULL
          // stays null.
          _tmpis_correct = _tmp?.let { it != 0 }
          val _tmpjudge_state: String
          _tmpjudge_state = _stmt.getText(_columnIndexOfJudgeState)
          val _tmpused_seconds: Int
          _tmpused_seconds = _stmt.getLong(_columnIndexOfUsedSeconds).toInt()
          val _tmpanswered_at: Long
          _tmpanswered_at = _stmt.getLong(_columnIndexOfAnsweredAt)
          val _tmphlc_ms: Long
          _tmphlc_ms = _stmt.getLong(_columnIndexOfHlcMs)
          val _tmphlc_counter: Int
          _tmphlc_counter = _stmt.getLong(_columnIndexOfHlcCounter).toInt()
          val _tmpseq: Long
          _tmpseq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpsync_state: String
          _tmpsync_state = _stmt.getText(_columnIndexOfSyncState)
          // The constructor arguments are positional, so their order must match the parameter
          // order of AnswerRecordEntity.
          _result =
              AnswerRecordEntity(_tmpevent_id,_tmpuser_id,_tmpbank_id,_tmpquestion_uid,_tmpquestion_version,_tmpsession_id,_tmpmode,_tmpanswer,_tmpis_correct,_tmpjudge_state,_tmpused_seconds,_tmpanswered_at,_tmphlc_ms,_tmphlc_counter,_tmpseq,_tmpsync_state)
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
   * Counts distinct question_uid values for the user and bank. For example, rows for questions A,
   * A and B give 2.
   */
  public override suspend fun answeredCount(userId: Long, bankId: Long): Int {
    val _sql: String =
        "SELECT COUNT(DISTINCT question_uid) FROM answer_record WHERE user_id=? AND bank_id=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, bankId)
        val _result: Int
        // COUNT returns one row even when nothing matches, so the value is 0 then. The else branch
        // only covers a statement that yields no row at all.
        if (_stmt.step()) {
          val _tmp: Int
          // The count is the only selected column, so it is read from index 0.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns each question_uid the user has any record for in the bank, each at most once because
   * of DISTINCT.
   */
  public override suspend fun answeredUids(userId: Long, bankId: Long): List<String> {
    val _sql: String =
        "SELECT DISTINCT question_uid FROM answer_record WHERE user_id=? AND bank_id=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, bankId)
        val _result: MutableList<String> = mutableListOf()
        // Every row is collected. If the user has no records in the bank, the result is an empty
        // list.
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun wrongUids(userId: Long, bankId: Long): List<String> {
    // trimMargin strips the leading "|" margins, which leaves the same SQL text as the query on
    // the interface.
    val _sql: String = """
        |
        |        SELECT a.question_uid FROM answer_record a
        |        JOIN (SELECT question_uid, MAX(hlc_ms) AS m FROM answer_record
        |              WHERE user_id=? AND bank_id=? GROUP BY question_uid) t
        |          ON a.question_uid=t.question_uid AND a.hlc_ms=t.m
        |        WHERE a.is_correct=0
        |    
        """.trimMargin()
    // Both placeholders sit inside the grouping subquery, so userId and bankId are bound to
    // positions 1 and 2 there.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, bankId)
        val _result: MutableList<String> = mutableListOf()
        // A question appears once for each of its rows that sits at the latest hlc_ms and has
        // is_correct 0.
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the single most recent answer to one question for the user, across all banks.
   */
  public override suspend fun latestByQuestion(userId: Long, questionUid: String):
      AnswerRecordEntity? {
    val _sql: String =
        "SELECT * FROM answer_record WHERE user_id=? AND question_uid=? ORDER BY hlc_ms DESC, event_id DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId)
        _argIndex = 2
        // questionUid is text, so it is bound with bindText rather than bindLong like userId.
        _stmt.bindText(_argIndex, questionUid)
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "event_id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfBankId: Int = getColumnIndexOrThrow(_stmt, "bank_id")
        val _columnIndexOfQuestionUid: Int = getColumnIndexOrThrow(_stmt, "question_uid")
        val _columnIndexOfQuestionVersion: Int = getColumnIndexOrThrow(_stmt, "question_version")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfAnswer: Int = getColumnIndexOrThrow(_stmt, "answer")
        val _columnIndexOfIsCorrect: Int = getColumnIndexOrThrow(_stmt, "is_correct")
        val _columnIndexOfJudgeState: Int = getColumnIndexOrThrow(_stmt, "judge_state")
        val _columnIndexOfUsedSeconds: Int = getColumnIndexOrThrow(_stmt, "used_seconds")
        val _columnIndexOfAnsweredAt: Int = getColumnIndexOrThrow(_stmt, "answered_at")
        val _columnIndexOfHlcMs: Int = getColumnIndexOrThrow(_stmt, "hlc_ms")
        val _columnIndexOfHlcCounter: Int = getColumnIndexOrThrow(_stmt, "hlc_counter")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "sync_state")
        val _result: AnswerRecordEntity?
        if (_stmt.step()) {
          val _tmpevent_id: String
          _tmpevent_id = _stmt.getText(_columnIndexOfEventId)
          val _tmpuser_id: Long
          _tmpuser_id = _stmt.getLong(_columnIndexOfUserId)
          val _tmpbank_id: Long
          _tmpbank_id = _stmt.getLong(_columnIndexOfBankId)
          val _tmpquestion_uid: String
          _tmpquestion_uid = _stmt.getText(_columnIndexOfQuestionUid)
          val _tmpquestion_version: Int
          _tmpquestion_version = _stmt.getLong(_columnIndexOfQuestionVersion).toInt()
          val _tmpsession_id: String
          _tmpsession_id = _stmt.getText(_columnIndexOfSessionId)
          val _tmpmode: String
          _tmpmode = _stmt.getText(_columnIndexOfMode)
          val _tmpanswer: String
          _tmpanswer = _stmt.getText(_columnIndexOfAnswer)
          val _tmpis_correct: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfIsCorrect)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfIsCorrect).toInt()
          }
          _tmpis_correct = _tmp?.let { it != 0 }
          val _tmpjudge_state: String
          _tmpjudge_state = _stmt.getText(_columnIndexOfJudgeState)
          val _tmpused_seconds: Int
          _tmpused_seconds = _stmt.getLong(_columnIndexOfUsedSeconds).toInt()
          val _tmpanswered_at: Long
          _tmpanswered_at = _stmt.getLong(_columnIndexOfAnsweredAt)
          val _tmphlc_ms: Long
          _tmphlc_ms = _stmt.getLong(_columnIndexOfHlcMs)
          val _tmphlc_counter: Int
          _tmphlc_counter = _stmt.getLong(_columnIndexOfHlcCounter).toInt()
          val _tmpseq: Long
          _tmpseq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpsync_state: String
          _tmpsync_state = _stmt.getText(_columnIndexOfSyncState)
          _result =
              AnswerRecordEntity(_tmpevent_id,_tmpuser_id,_tmpbank_id,_tmpquestion_uid,_tmpquestion_version,_tmpsession_id,_tmpmode,_tmpanswer,_tmpis_correct,_tmpjudge_state,_tmpused_seconds,_tmpanswered_at,_tmphlc_ms,_tmphlc_counter,_tmpseq,_tmpsync_state)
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
   * The default state "synced" is declared on AnswerDao.markSynced, so callers that omit state
   * arrive here with that value.
   */
  public override suspend fun markSynced(
    eventId: String,
    seq: Long,
    state: String,
  ) {
    val _sql: String = "UPDATE answer_record SET sync_state=?, seq=? WHERE event_id=?"
    // The update runs inside a transaction. If no row has the event_id, nothing changes and no
    // error is raised.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, state)
        _argIndex = 2
        _stmt.bindLong(_argIndex, seq)
        _argIndex = 3
        _stmt.bindText(_argIndex, eventId)
        // The step result and the number of changed rows are dropped, so the caller cannot tell
        // whether a row was updated.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets only sync_state to 'failed'; seq keeps whatever value it had.
   */
  public override suspend fun markFailed(eventId: String) {
    val _sql: String = "UPDATE answer_record SET sync_state='failed' WHERE event_id=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, eventId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Records the result of judging for one event. Passing null for isCorrect stores NULL, which
   * keeps the question out of wrongUids until it is judged again.
   */
  public override suspend fun updateJudged(
    eventId: String,
    isCorrect: Boolean?,
    judgeState: String,
  ) {
    val _sql: String = "UPDATE answer_record SET is_correct=?, judge_state=? WHERE event_id=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // null binds NULL, true binds 1 and false binds 0, the same encoding that the insert
        // adapter uses.
        if (isCorrect == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, if (isCorrect) 1L else 0L)
        }
        _argIndex = 2
        _stmt.bindText(_argIndex, judgeState)
        _argIndex = 3
        _stmt.bindText(_argIndex, eventId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every column maps to a String, Long, Int or nullable Boolean, so no type converter classes are
   * needed and the list is empty.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

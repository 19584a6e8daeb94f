/*
 * Implements JudgeDao over a RoomDatabase using explicitly bound SQL. upsert passes the entity to
 * an insert adapter built once in init, whose INSERT OR REPLACE runs in a write transaction.
 * latestOf prepares its own SELECT, binds the entity id, maps at most one row back to an
 * AnswerJudgedEntity and closes the statement. is_correct and score are written as SQL NULL when
 * they are absent.
 */
package cn.drarozo.paopao.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "ArrayInDataClass", "REDUNDANT_PROJECTION")
public class JudgeDao_Impl(
  __db: RoomDatabase,
) : JudgeDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfAnswerJudgedEntity: EntityInsertAdapter<AnswerJudgedEntity>
  init {
    this.__db = __db
    // The order of the placeholders in this query must match the bind indices below, 1 through 11;
    // changing the column order in one place but not the other writes values into the wrong
    // columns.
    this.__insertAdapterOfAnswerJudgedEntity = object : EntityInsertAdapter<AnswerJudgedEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `answer_judged` (`event_id`,`entity_id`,`question_uid`,`is_correct`,`score`,`judge_state`,`source`,`origin_device`,`hlc_ms`,`seq`,`sync_state`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AnswerJudgedEntity) {
        statement.bindText(1, entity.event_id)
        statement.bindText(2, entity.entity_id)
        statement.bindText(3, entity.question_uid)
        // Booleans are stored as integers: true becomes 1 and false becomes 0. Null stays null, so
        // it binds as SQL NULL rather than as 0.
        val _tmp: Int? = entity.is_correct?.let { if (it) 1 else 0 }
        if (_tmp == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmp.toLong())
        }
        val _tmpScore: Int? = entity.score
        if (_tmpScore == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpScore.toLong())
        }
        statement.bindText(6, entity.judge_state)
        statement.bindText(7, entity.source)
        statement.bindText(8, entity.origin_device)
        statement.bindLong(9, entity.hlc_ms)
        statement.bindLong(10, entity.seq)
        statement.bindText(11, entity.sync_state)
      }
    }
  }

  /**
   * The flags request a writable connection inside a transaction. INSERT OR REPLACE first deletes
   * any row whose key clashes, so an upsert of an existing row overwrites the whole row.
   */
  public override suspend fun upsert(e: AnswerJudgedEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfAnswerJudgedEntity.insert(_connection, e)
  }

  public override suspend fun latestOf(entityId: String): AnswerJudgedEntity? {
    val _sql: String = "SELECT * FROM answer_judged WHERE entity_id=? ORDER BY hlc_ms DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, entityId)
        // Column positions are looked up by name instead of assumed, so the mapping does not
        // depend on the column order of SELECT *. A missing column throws rather than reading the
        // wrong field.
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "event_id")
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entity_id")
        val _columnIndexOfQuestionUid: Int = getColumnIndexOrThrow(_stmt, "question_uid")
        val _columnIndexOfIsCorrect: Int = getColumnIndexOrThrow(_stmt, "is_correct")
        val _columnIndexOfScore: Int = getColumnIndexOrThrow(_stmt, "score")
        val _columnIndexOfJudgeState: Int = getColumnIndexOrThrow(_stmt, "judge_state")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfOriginDevice: Int = getColumnIndexOrThrow(_stmt, "origin_device")
        val _columnIndexOfHlcMs: Int = getColumnIndexOrThrow(_stmt, "hlc_ms")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "sync_state")
        val _result: AnswerJudgedEntity?
        if (_stmt.step()) {
          _result = AnswerJudgedEntity(_stmt.getText(_columnIndexOfEventId),
              _stmt.getText(_columnIndexOfEntityId),
              _stmt.getText(_columnIndexOfQuestionUid),
              if (_stmt.isNull(_columnIndexOfIsCorrect)) null else (_stmt.getLong(_columnIndexOfIsCorrect).toInt() != 0),
              if (_stmt.isNull(_columnIndexOfScore)) null else _stmt.getLong(_columnIndexOfScore).toInt(),
              _stmt.getText(_columnIndexOfJudgeState), _stmt.getText(_columnIndexOfSource),
              _stmt.getText(_columnIndexOfOriginDevice), _stmt.getLong(_columnIndexOfHlcMs),
              _stmt.getLong(_columnIndexOfSeq), _stmt.getText(_columnIndexOfSyncState))
        } else {
          _result = null
        }
        _result
      } finally {
        // This runs in finally, so the prepared statement is released even when binding or a
        // column lookup throws.
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

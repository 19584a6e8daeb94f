/*
 * Implements QuestionDao on a Room database: it writes question_cache rows, replacing any row that
 * clashes on a key or unique constraint, and reads them back by chapter, by page or as a count.
 * Every method runs its SQL inside performSuspending, which supplies a connection; writes ask for
 * a writable connection inside a transaction, and reads ask for a read-only connection with no
 * transaction. All writes go through one insert adapter built in init, which binds the thirteen
 * entity fields in column order. Each query binds its arguments, finds column positions by name,
 * steps through the rows and rebuilds QuestionCacheEntity values in constructor order.
 */
package cn.drarozo.paopao.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class QuestionDao_Impl(
  __db: RoomDatabase,
) : QuestionDao {
  /**
   * Database handle passed to every performSuspending call; it is set once in init and never
   * reassigned.
   */
  private val __db: RoomDatabase

  /**
   * Shared by upsert and upsertAll, so single and bulk writes use the same SQL and the same
   * binding order.
   */
  private val __insertAdapterOfQuestionCacheEntity: EntityInsertAdapter<QuestionCacheEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfQuestionCacheEntity = object : EntityInsertAdapter<QuestionCacheEntity>() {
      // The thirteen placeholders must match, in order, the thirteen bindings below. OR REPLACE
      // means a second write with a clashing key deletes the old row and stores the new one, with
      // no error.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `question_cache` (`uid`,`bank_id`,`phys_id`,`version`,`type`,`stem`,`image_url`,`options`,`answer`,`analysis`,`difficulty`,`chapter_uid`,`updated_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter indexes start at 1, so index n fills the nth column listed in the INSERT
      // statement.
      protected override fun bind(statement: SQLiteStatement, entity: QuestionCacheEntity) {
        statement.bindText(1, entity.uid)
        statement.bindLong(2, entity.bank_id)
        statement.bindLong(3, entity.phys_id)
        // The Int version is widened to Long because SQLite integer binding takes a Long.
        statement.bindLong(4, entity.version.toLong())
        statement.bindText(5, entity.type)
        statement.bindText(6, entity.stem)
        statement.bindText(7, entity.image_url)
        statement.bindText(8, entity.options)
        statement.bindText(9, entity.answer)
        statement.bindText(10, entity.analysis)
        statement.bindText(11, entity.difficulty)
        statement.bindText(12, entity.chapter_uid)
        statement.bindLong(13, entity.updated_at)
      }
    }
  }

  /**
   * Not read-only and in a transaction, so the single write either fully applies or does not apply
   * at all.
   */
  public override suspend fun upsert(e: QuestionCacheEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfQuestionCacheEntity.insert(_connection, e)
  }

  /**
   * The whole list is inserted inside one transaction, so a failure partway through leaves none of
   * the list stored. An empty list writes nothing.
   */
  public override suspend fun upsertAll(list: List<QuestionCacheEntity>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfQuestionCacheEntity.insert(_connection, list)
  }

  public override suspend fun byChapter(bankId: Long, chapterUid: String): List<QuestionCacheEntity> {
    // Rows come back in ascending phys_id order. A chapter with no questions yields an empty list,
    // not null.
    val _sql: String = "SELECT * FROM question_cache WHERE bank_id=? AND chapter_uid=? ORDER BY phys_id"
    // Read-only with no transaction, because this query only reads.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, bankId)
        _argIndex = 2
        _stmt.bindText(_argIndex, chapterUid)
        // Columns are found by name rather than by position, so a change in table column order
        // does not break the mapping. A missing column throws instead of returning wrong data.
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfBankId: Int = getColumnIndexOrThrow(_stmt, "bank_id")
        val _columnIndexOfPhysId: Int = getColumnIndexOrThrow(_stmt, "phys_id")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfStem: Int = getColumnIndexOrThrow(_stmt, "stem")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "image_url")
        val _columnIndexOfOptions: Int = getColumnIndexOrThrow(_stmt, "options")
        val _columnIndexOfAnswer: Int = getColumnIndexOrThrow(_stmt, "answer")
        val _columnIndexOfAnalysis: Int = getColumnIndexOrThrow(_stmt, "analysis")
        val _columnIndexOfDifficulty: Int = getColumnIndexOrThrow(_stmt, "difficulty")
        val _columnIndexOfChapterUid: Int = getColumnIndexOrThrow(_stmt, "chapter_uid")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<QuestionCacheEntity> = mutableListOf()
        // step returns false once the rows run out, so the loop adds one entity per matched row.
        while (_stmt.step()) {
          val _item: QuestionCacheEntity
          val _tmpUid: String
          _tmpUid = _stmt.getText(_columnIndexOfUid)
          val _tmpBank_id: Long
          _tmpBank_id = _stmt.getLong(_columnIndexOfBankId)
          val _tmpPhys_id: Long
          _tmpPhys_id = _stmt.getLong(_columnIndexOfPhysId)
          val _tmpVersion: Int
          // version is stored as an SQLite integer, read as a Long and narrowed back to the
          // entity's Int.
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpStem: String
          _tmpStem = _stmt.getText(_columnIndexOfStem)
          val _tmpImage_url: String
          _tmpImage_url = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpOptions: String
          _tmpOptions = _stmt.getText(_columnIndexOfOptions)
          val _tmpAnswer: String
          _tmpAnswer = _stmt.getText(_columnIndexOfAnswer)
          val _tmpAnalysis: String
          _tmpAnalysis = _stmt.getText(_columnIndexOfAnalysis)
          val _tmpDifficulty: String
          _tmpDifficulty = _stmt.getText(_columnIndexOfDifficulty)
          val _tmpChapter_uid: String
          _tmpChapter_uid = _stmt.getText(_columnIndexOfChapterUid)
          val _tmpUpdated_at: Long
          _tmpUpdated_at = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              QuestionCacheEntity(_tmpUid,_tmpBank_id,_tmpPhys_id,_tmpVersion,_tmpType,_tmpStem,_tmpImage_url,_tmpOptions,_tmpAnswer,_tmpAnalysis,_tmpDifficulty,_tmpChapter_uid,_tmpUpdated_at)
          _result.add(_item)
        }
        // The list is returned as the lambda's result, so performSuspending hands it back to the
        // caller.
        _result
      } finally {
        // The statement is closed even if binding or reading throws, so it is never left open on
        // the connection.
        _stmt.close()
      }
    }
  }

  public override suspend fun page(
    bankId: Long,
    limit: Int,
    offset: Int,
  ): List<QuestionCacheEntity> {
    // With limit 20 and offset 40, this returns the 41st to 60th questions of the bank by phys_id.
    // An offset past the end returns an empty list.
    val _sql: String = "SELECT * FROM question_cache WHERE bank_id=? ORDER BY phys_id LIMIT ? OFFSET ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, bankId)
        _argIndex = 2
        // limit and offset are widened to Long for binding, so page size and skip count keep their
        // full Int range.
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, offset.toLong())
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfBankId: Int = getColumnIndexOrThrow(_stmt, "bank_id")
        val _columnIndexOfPhysId: Int = getColumnIndexOrThrow(_stmt, "phys_id")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfStem: Int = getColumnIndexOrThrow(_stmt, "stem")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "image_url")
        val _columnIndexOfOptions: Int = getColumnIndexOrThrow(_stmt, "options")
        val _columnIndexOfAnswer: Int = getColumnIndexOrThrow(_stmt, "answer")
        val _columnIndexOfAnalysis: Int = getColumnIndexOrThrow(_stmt, "analysis")
        val _columnIndexOfDifficulty: Int = getColumnIndexOrThrow(_stmt, "difficulty")
        val _columnIndexOfChapterUid: Int = getColumnIndexOrThrow(_stmt, "chapter_uid")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<QuestionCacheEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: QuestionCacheEntity
          val _tmpUid: String
          _tmpUid = _stmt.getText(_columnIndexOfUid)
          val _tmpBank_id: Long
          _tmpBank_id = _stmt.getLong(_columnIndexOfBankId)
          val _tmpPhys_id: Long
          _tmpPhys_id = _stmt.getLong(_columnIndexOfPhysId)
          val _tmpVersion: Int
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpStem: String
          _tmpStem = _stmt.getText(_columnIndexOfStem)
          val _tmpImage_url: String
          _tmpImage_url = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpOptions: String
          _tmpOptions = _stmt.getText(_columnIndexOfOptions)
          val _tmpAnswer: String
          _tmpAnswer = _stmt.getText(_columnIndexOfAnswer)
          val _tmpAnalysis: String
          _tmpAnalysis = _stmt.getText(_columnIndexOfAnalysis)
          val _tmpDifficulty: String
          _tmpDifficulty = _stmt.getText(_columnIndexOfDifficulty)
          val _tmpChapter_uid: String
          _tmpChapter_uid = _stmt.getText(_columnIndexOfChapterUid)
          val _tmpUpdated_at: Long
          _tmpUpdated_at = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              QuestionCacheEntity(_tmpUid,_tmpBank_id,_tmpPhys_id,_tmpVersion,_tmpType,_tmpStem,_tmpImage_url,_tmpOptions,_tmpAnswer,_tmpAnalysis,_tmpDifficulty,_tmpChapter_uid,_tmpUpdated_at)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun count(bankId: Long): Int {
    // COUNT(*) always returns exactly one row, even when the bank has no questions, so the result
    // is then 0.
    val _sql: String = "SELECT COUNT(*) FROM question_cache WHERE bank_id=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, bankId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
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

  public companion object {
    /**
     * Returns an empty list because no column in this table needs a type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

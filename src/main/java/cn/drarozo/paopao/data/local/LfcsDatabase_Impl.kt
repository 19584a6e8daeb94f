/*
 * Defines the SQLite schema behind LfcsDatabase through Room, checks an existing file against it,
 * and hands out the ten DAOs. For a new file, Room calls createAllTables, which makes thirteen
 * tables, their indexes and room_master_table. On each later open, Room first compares the
 * identity hash stored in room_master_table with the hashes given to RoomOpenDelegate, then runs
 * onValidateSchema, which compares every live table with the expected column and index layout. The
 * same thirteen table names appear again in dropAllTables, the invalidation tracker and
 * clearAllTables, so these places must change together. Each DAO is built on first request and
 * bound to this database object.
 */
package cn.drarozo.paopao.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

/**
 * Silences lint on the string concatenation, unchecked casts and underscore-prefixed locals that
 * appear throughout the class.
 */
@Suppress("ConvertToStringTemplate", "UNCHECKED_CAST", "LocalVariableName")
public class LfcsDatabase_Impl : LfcsDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so the first answerDao() call from any thread builds
   * one AnswerDao_Impl bound to this database, and every later call gets that same object.
   */
  private val _answerDao: Lazy<AnswerDao> = lazy {
    AnswerDao_Impl(this)
  }

  private val _sessionDao: Lazy<SessionDao> = lazy {
    SessionDao_Impl(this)
  }

  private val _outboxDao: Lazy<OutboxDao> = lazy {
    OutboxDao_Impl(this)
  }

  private val _cursorDao: Lazy<CursorDao> = lazy {
    CursorDao_Impl(this)
  }

  private val _metaDao: Lazy<MetaDao> = lazy {
    MetaDao_Impl(this)
  }

  private val _questionDao: Lazy<QuestionDao> = lazy {
    QuestionDao_Impl(this)
  }

  private val _favoriteDao: Lazy<FavoriteDao> = lazy {
    FavoriteDao_Impl(this)
  }

  private val _judgeDao: Lazy<JudgeDao> = lazy {
    JudgeDao_Impl(this)
  }

  private val _conflictLogDao: Lazy<ConflictLogDao> = lazy {
    ConflictLogDao_Impl(this)
  }

  /**
   * Last of the ten lazy DAO holders. A new DAO on LfcsDatabase needs a holder here, an accessor
   * override at the end of the class, and an entry in getRequiredTypeConverterClasses.
   */
  private val _attemptDao: Lazy<AttemptDao> = lazy {
    AttemptDao_Impl(this)
  }

  /**
   * Room asks for this delegate when it opens the file and drives its callbacks. createAllTables
   * runs for a new file, onPreMigrate and onPostMigrate run around migrations, onValidateSchema
   * checks an existing file, and onOpen runs once the database is ready.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The arguments are schema version 1, the identity hash that createAllTables also writes into
    // room_master_table, and a legacy hash Room accepts as an alternative match. If the stored
    // hash equals neither, Room refuses to open the database instead of working against an unknown
    // layout.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "33ed59a5c2f1f078d4147ec006bf2da1", "e15a1a42e5c5d12dabdac4dbe005df48") {
      // Runs on a brand-new file. Because every statement says IF NOT EXISTS, running it over
      // tables that already exist leaves them and their rows as they are instead of failing.
      public override fun createAllTables(connection: SQLiteConnection) {
        // event_id is the only key. Two rows for the same question are therefore told apart by
        // event, and a second row with an existing event_id breaks the primary key. is_correct is
        // the only column here that may hold null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `answer_record` (`event_id` TEXT NOT NULL, `user_id` INTEGER NOT NULL, `bank_id` INTEGER NOT NULL, `question_uid` TEXT NOT NULL, `question_version` INTEGER NOT NULL, `session_id` TEXT NOT NULL, `mode` TEXT NOT NULL, `answer` TEXT NOT NULL, `is_correct` INTEGER, `judge_state` TEXT NOT NULL, `used_seconds` INTEGER NOT NULL, `answered_at` INTEGER NOT NULL, `hlc_ms` INTEGER NOT NULL, `hlc_counter` INTEGER NOT NULL, `seq` INTEGER NOT NULL, `sync_state` TEXT NOT NULL, PRIMARY KEY(`event_id`))")
        // SQLite can use this index for lookups on bank_id alone, on bank_id with question_uid, or
        // on both with a range or ordering on hlc_ms. It cannot serve a query that leaves out
        // bank_id, because bank_id leads the column order.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_answer_record_bank_id_question_uid_hlc_ms` ON `answer_record` (`bank_id`, `question_uid`, `hlc_ms`)")
        // Lets rows be picked by sync_state without scanning the whole table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_answer_record_sync_state` ON `answer_record` (`sync_state`)")
        // No table in this schema declares a foreign key, so a value such as entity_id that names
        // another row is not checked by SQLite. is_correct and score may both be null here.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `answer_judged` (`event_id` TEXT NOT NULL, `entity_id` TEXT NOT NULL, `question_uid` TEXT NOT NULL, `is_correct` INTEGER, `score` INTEGER, `judge_state` TEXT NOT NULL, `source` TEXT NOT NULL, `origin_device` TEXT NOT NULL, `hlc_ms` INTEGER NOT NULL, `seq` INTEGER NOT NULL, `sync_state` TEXT NOT NULL, PRIMARY KEY(`event_id`))")
        // Lets answer_judged rows be looked up by entity_id without a full scan.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_answer_judged_entity_id` ON `answer_judged` (`entity_id`)")
        // Score and every count column are NOT NULL, so each attempt row must carry complete
        // totals when it is inserted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `paper_attempt` (`event_id` TEXT NOT NULL, `user_id` INTEGER NOT NULL, `bank_id` INTEGER NOT NULL, `paper_uid` TEXT NOT NULL, `mode` TEXT NOT NULL, `score` INTEGER NOT NULL, `correct_count` INTEGER NOT NULL, `wrong_count` INTEGER NOT NULL, `total_count` INTEGER NOT NULL, `used_seconds` INTEGER NOT NULL, `at_ms` INTEGER NOT NULL, `hlc_ms` INTEGER NOT NULL, `seq` INTEGER NOT NULL, `sync_state` TEXT NOT NULL, PRIMARY KEY(`event_id`))")
        // Serves lookups by bank_id, then paper_uid, with hlc_ms available for range or ordering.
        // The column order has the same limits as the answer_record index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_paper_attempt_bank_id_paper_uid_hlc_ms` ON `paper_attempt` (`bank_id`, `paper_uid`, `hlc_ms`)")
        // remaining_seconds is the only nullable column. sheet_uids and sheet_hash are plain TEXT,
        // so any structure inside them is built and read outside SQLite.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `practice_session` (`session_id` TEXT NOT NULL, `user_id` INTEGER NOT NULL, `bank_id` INTEGER NOT NULL, `mode` TEXT NOT NULL, `scope` TEXT NOT NULL, `epoch` INTEGER NOT NULL, `sheet_uids` TEXT NOT NULL, `sheet_hash` TEXT NOT NULL, `order_seed` INTEGER NOT NULL, `last_index` INTEGER NOT NULL, `remaining_seconds` INTEGER, `deleted` INTEGER NOT NULL, `hlc_ms` INTEGER NOT NULL, `hlc_counter` INTEGER NOT NULL, `seq` INTEGER NOT NULL, `sync_state` TEXT NOT NULL, PRIMARY KEY(`session_id`))")
        // The four-column order means the index helps only queries that constrain user_id first,
        // then optionally bank_id, mode and scope in that order.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_practice_session_user_id_bank_id_mode_scope` ON `practice_session` (`user_id`, `bank_id`, `mode`, `scope`)")
        // The composite primary key allows one row per (session_id, question_uid) pair. Storing a
        // second answer for the same pair therefore needs a replace or an update, because a plain
        // insert breaks the key. answer may be null, while cleared and answer_hlc_ms may not.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `session_answer` (`session_id` TEXT NOT NULL, `question_uid` TEXT NOT NULL, `epoch` INTEGER NOT NULL, `answer` TEXT, `cleared` INTEGER NOT NULL, `answer_hlc_ms` INTEGER NOT NULL, PRIMARY KEY(`session_id`, `question_uid`))")
        // One row per question_uid. on_state and pending_op are separate NOT NULL columns, so
        // every row records both.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `favorite` (`question_uid` TEXT NOT NULL, `added_at` INTEGER NOT NULL, `on_state` INTEGER NOT NULL, `pending_op` TEXT NOT NULL, `hlc_ms` INTEGER NOT NULL, `seq` INTEGER NOT NULL, PRIMARY KEY(`question_uid`))")
        // Each row carries retry_count and next_retry_at beside its payload. With the index that
        // follows, a query can pick rows whose next_retry_at has passed, in time order, without a
        // full scan.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `outbox` (`event_id` TEXT NOT NULL, `type` TEXT NOT NULL, `op` TEXT NOT NULL, `bank_id` INTEGER NOT NULL, `payload` TEXT NOT NULL, `hlc_ms` INTEGER NOT NULL, `hlc_counter` INTEGER NOT NULL, `same_tx_group` INTEGER NOT NULL, `retry_count` INTEGER NOT NULL, `next_retry_at` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, PRIMARY KEY(`event_id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_outbox_next_retry_at` ON `outbox` (`next_retry_at`)")
        // One row per scope, each with last_seq and paging_upper_bound.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_cursor` (`scope` TEXT NOT NULL, `last_seq` INTEGER NOT NULL, `paging_upper_bound` INTEGER NOT NULL, PRIMARY KEY(`scope`))")
        // A key/value store of text. The primary key on key allows at most one value per key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `local_meta` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`key`))")
        // uid is the key. phys_id has no unique constraint, so SQLite does not stop two cached
        // rows from sharing one phys_id.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `question_cache` (`uid` TEXT NOT NULL, `bank_id` INTEGER NOT NULL, `phys_id` INTEGER NOT NULL, `version` INTEGER NOT NULL, `type` TEXT NOT NULL, `stem` TEXT NOT NULL, `image_url` TEXT NOT NULL, `options` TEXT NOT NULL, `answer` TEXT NOT NULL, `analysis` TEXT NOT NULL, `difficulty` TEXT NOT NULL, `chapter_uid` TEXT NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`uid`))")
        // Serves lookups by bank_id, or by bank_id and chapter_uid together.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_question_cache_bank_id_chapter_uid` ON `question_cache` (`bank_id`, `chapter_uid`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `bank_cache` (`bank_id` INTEGER NOT NULL, `uid` TEXT NOT NULL, `name` TEXT NOT NULL, `content_version` INTEGER NOT NULL, `archived` INTEGER NOT NULL, `manifest_at` INTEGER NOT NULL, PRIMARY KEY(`bank_id`))")
        // Keyed by old_phys_id, so each old id maps to at most one new_phys_id and uid.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `question_remap` (`old_phys_id` INTEGER NOT NULL, `new_phys_id` INTEGER NOT NULL, `uid` TEXT NOT NULL, PRIMARY KEY(`old_phys_id`))")
        // The only table whose key SQLite assigns. INTEGER PRIMARY KEY makes id an alias of the
        // rowid, and AUTOINCREMENT keeps the ids of deleted rows from being handed out again.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `conflict_log` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `kind` TEXT NOT NULL, `entity` TEXT NOT NULL, `local_hlc_ms` INTEGER NOT NULL, `remote_hlc_ms` INTEGER NOT NULL, `verdict` TEXT NOT NULL, `notified` INTEGER NOT NULL, `at_ms` INTEGER NOT NULL)")
        // Room's own bookkeeping table. It is kept outside the entity list, so dropAllTables and
        // clearAllTables leave it alone.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed id keeps exactly one bookkeeping row. The stored hash is
        // the same string passed to RoomOpenDelegate, and that is what the hash check reads back
        // on later opens.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '33ed59a5c2f1f078d4147ec006bf2da1')")
      }

      // Room calls this when it falls back to destructive migration, then calls createAllTables to
      // rebuild the tables empty. Dropping a table also removes its indexes, so no separate DROP
      // INDEX is needed. room_master_table is not dropped.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `answer_record`")
        connection.execSQL("DROP TABLE IF EXISTS `answer_judged`")
        connection.execSQL("DROP TABLE IF EXISTS `paper_attempt`")
        connection.execSQL("DROP TABLE IF EXISTS `practice_session`")
        connection.execSQL("DROP TABLE IF EXISTS `session_answer`")
        connection.execSQL("DROP TABLE IF EXISTS `favorite`")
        connection.execSQL("DROP TABLE IF EXISTS `outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_cursor`")
        connection.execSQL("DROP TABLE IF EXISTS `local_meta`")
        connection.execSQL("DROP TABLE IF EXISTS `question_cache`")
        connection.execSQL("DROP TABLE IF EXISTS `bank_cache`")
        connection.execSQL("DROP TABLE IF EXISTS `question_remap`")
        connection.execSQL("DROP TABLE IF EXISTS `conflict_log`")
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Prepares invalidation tracking on this connection so that writes to the tables listed in
        // createInvalidationTracker reach observers. Observed queries depend on this step to
        // refresh.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes FTS sync triggers before any migration runs. This schema declares no FTS table,
        // so none of its own tables carry such triggers.
        dropFtsSyncTriggers(connection)
      }

      // No extra setup after first creation; the tables and the hash row are already written by
      // createAllTables.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // No extra work after migrations. The schema check happens in onValidateSchema.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the tables in the same order createAllTables creates them. For each table it builds
      // the expected TableInfo, reads the live one and compares them. The first mismatch returns
      // at once with a message naming the table and its entity class and printing both layouts, so
      // later tables are not examined. Room turns a false result into an exception on open.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsAnswerRecord: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The TableInfo.Column arguments are name, type affinity, notNull, primary-key position
        // and default value. Here position 1 marks event_id as the sole key column, 0 marks a
        // non-key column, and no column is expected to have a default.
        _columnsAnswerRecord.put("event_id", TableInfo.Column("event_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerRecord.put("user_id", TableInfo.Column("user_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerRecord.put("bank_id", TableInfo.Column("bank_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerRecord.put("question_uid", TableInfo.Column("question_uid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerRecord.put("question_version", TableInfo.Column("question_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerRecord.put("session_id", TableInfo.Column("session_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerRecord.put("mode", TableInfo.Column("mode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerRecord.put("answer", TableInfo.Column("answer", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // notNull is false only for is_correct, matching the one answer_record column created
        // without NOT NULL. Changing nullability in the CREATE statement without changing it here
        // makes this check fail.
        _columnsAnswerRecord.put("is_correct", TableInfo.Column("is_correct", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerRecord.put("judge_state", TableInfo.Column("judge_state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerRecord.put("used_seconds", TableInfo.Column("used_seconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerRecord.put("answered_at", TableInfo.Column("answered_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerRecord.put("hlc_ms", TableInfo.Column("hlc_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerRecord.put("hlc_counter", TableInfo.Column("hlc_counter", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerRecord.put("seq", TableInfo.Column("seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerRecord.put("sync_state", TableInfo.Column("sync_state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // An empty foreign-key set, so the live table must declare none.
        val _foreignKeysAnswerRecord: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAnswerRecord: MutableSet<TableInfo.Index> = mutableSetOf()
        // The Index arguments are name, unique=false, the columns in key order and their sort
        // orders. These must match the CREATE INDEX statement, so renaming the index or reordering
        // its columns in one place only fails the check.
        _indicesAnswerRecord.add(TableInfo.Index("index_answer_record_bank_id_question_uid_hlc_ms", false, listOf("bank_id", "question_uid", "hlc_ms"), listOf("ASC", "ASC", "ASC")))
        _indicesAnswerRecord.add(TableInfo.Index("index_answer_record_sync_state", false, listOf("sync_state"), listOf("ASC")))
        val _infoAnswerRecord: TableInfo = TableInfo("answer_record", _columnsAnswerRecord, _foreignKeysAnswerRecord, _indicesAnswerRecord)
        val _existingAnswerRecord: TableInfo = TableInfo.read(connection, "answer_record")
        // Equality covers the table name, columns, foreign keys and indices. Any difference ends
        // validation with this table named.
        if (!_infoAnswerRecord.equals(_existingAnswerRecord)) {
          return ValidationResult(false, """
              |answer_record(cn.drarozo.paopao.data.local.AnswerRecordEntity).
              | Expected:
              |${_infoAnswerRecord}
              | Found:
              |${_existingAnswerRecord}
              """.trimMargin())
        }
        // The same pattern for answer_judged. Its single expected index is on entity_id.
        val _columnsAnswerJudged: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAnswerJudged.put("event_id", TableInfo.Column("event_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerJudged.put("entity_id", TableInfo.Column("entity_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerJudged.put("question_uid", TableInfo.Column("question_uid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // is_correct and score are the two nullable columns of answer_judged, and both must stay
        // nullable on each side.
        _columnsAnswerJudged.put("is_correct", TableInfo.Column("is_correct", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerJudged.put("score", TableInfo.Column("score", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerJudged.put("judge_state", TableInfo.Column("judge_state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerJudged.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerJudged.put("origin_device", TableInfo.Column("origin_device", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerJudged.put("hlc_ms", TableInfo.Column("hlc_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerJudged.put("seq", TableInfo.Column("seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerJudged.put("sync_state", TableInfo.Column("sync_state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAnswerJudged: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAnswerJudged: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesAnswerJudged.add(TableInfo.Index("index_answer_judged_entity_id", false, listOf("entity_id"), listOf("ASC")))
        val _infoAnswerJudged: TableInfo = TableInfo("answer_judged", _columnsAnswerJudged, _foreignKeysAnswerJudged, _indicesAnswerJudged)
        val _existingAnswerJudged: TableInfo = TableInfo.read(connection, "answer_judged")
        if (!_infoAnswerJudged.equals(_existingAnswerJudged)) {
          return ValidationResult(false, """
              |answer_judged(cn.drarozo.paopao.data.local.AnswerJudgedEntity).
              | Expected:
              |${_infoAnswerJudged}
              | Found:
              |${_existingAnswerJudged}
              """.trimMargin())
        }
        // Expected layout of paper_attempt. Every column is notNull, matching its CREATE
        // statement.
        val _columnsPaperAttempt: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPaperAttempt.put("event_id", TableInfo.Column("event_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPaperAttempt.put("user_id", TableInfo.Column("user_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPaperAttempt.put("bank_id", TableInfo.Column("bank_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPaperAttempt.put("paper_uid", TableInfo.Column("paper_uid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPaperAttempt.put("mode", TableInfo.Column("mode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPaperAttempt.put("score", TableInfo.Column("score", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPaperAttempt.put("correct_count", TableInfo.Column("correct_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPaperAttempt.put("wrong_count", TableInfo.Column("wrong_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPaperAttempt.put("total_count", TableInfo.Column("total_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPaperAttempt.put("used_seconds", TableInfo.Column("used_seconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPaperAttempt.put("at_ms", TableInfo.Column("at_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPaperAttempt.put("hlc_ms", TableInfo.Column("hlc_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPaperAttempt.put("seq", TableInfo.Column("seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPaperAttempt.put("sync_state", TableInfo.Column("sync_state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPaperAttempt: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPaperAttempt: MutableSet<TableInfo.Index> = mutableSetOf()
        // The three sort orders are all ASC and line up with bank_id, paper_uid and hlc_ms in
        // turn.
        _indicesPaperAttempt.add(TableInfo.Index("index_paper_attempt_bank_id_paper_uid_hlc_ms", false, listOf("bank_id", "paper_uid", "hlc_ms"), listOf("ASC", "ASC", "ASC")))
        val _infoPaperAttempt: TableInfo = TableInfo("paper_attempt", _columnsPaperAttempt, _foreignKeysPaperAttempt, _indicesPaperAttempt)
        val _existingPaperAttempt: TableInfo = TableInfo.read(connection, "paper_attempt")
        if (!_infoPaperAttempt.equals(_existingPaperAttempt)) {
          return ValidationResult(false, """
              |paper_attempt(cn.drarozo.paopao.data.local.PaperAttemptEntity).
              | Expected:
              |${_infoPaperAttempt}
              | Found:
              |${_existingPaperAttempt}
              """.trimMargin())
        }
        // Expected layout of practice_session, with session_id at key position 1.
        val _columnsPracticeSession: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPracticeSession.put("session_id", TableInfo.Column("session_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPracticeSession.put("user_id", TableInfo.Column("user_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPracticeSession.put("bank_id", TableInfo.Column("bank_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPracticeSession.put("mode", TableInfo.Column("mode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPracticeSession.put("scope", TableInfo.Column("scope", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPracticeSession.put("epoch", TableInfo.Column("epoch", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPracticeSession.put("sheet_uids", TableInfo.Column("sheet_uids", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPracticeSession.put("sheet_hash", TableInfo.Column("sheet_hash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPracticeSession.put("order_seed", TableInfo.Column("order_seed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPracticeSession.put("last_index", TableInfo.Column("last_index", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // remaining_seconds is the one column of practice_session that may be null.
        _columnsPracticeSession.put("remaining_seconds", TableInfo.Column("remaining_seconds", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPracticeSession.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPracticeSession.put("hlc_ms", TableInfo.Column("hlc_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPracticeSession.put("hlc_counter", TableInfo.Column("hlc_counter", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPracticeSession.put("seq", TableInfo.Column("seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPracticeSession.put("sync_state", TableInfo.Column("sync_state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPracticeSession: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPracticeSession: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPracticeSession.add(TableInfo.Index("index_practice_session_user_id_bank_id_mode_scope", false, listOf("user_id", "bank_id", "mode", "scope"), listOf("ASC", "ASC", "ASC", "ASC")))
        val _infoPracticeSession: TableInfo = TableInfo("practice_session", _columnsPracticeSession, _foreignKeysPracticeSession, _indicesPracticeSession)
        val _existingPracticeSession: TableInfo = TableInfo.read(connection, "practice_session")
        if (!_infoPracticeSession.equals(_existingPracticeSession)) {
          return ValidationResult(false, """
              |practice_session(cn.drarozo.paopao.data.local.PracticeSessionEntity).
              | Expected:
              |${_infoPracticeSession}
              | Found:
              |${_existingPracticeSession}
              """.trimMargin())
        }
        // session_answer is the only table with two key positions: session_id is 1 and
        // question_uid is 2, following the order in PRIMARY KEY(session_id, question_uid).
        val _columnsSessionAnswer: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSessionAnswer.put("session_id", TableInfo.Column("session_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessionAnswer.put("question_uid", TableInfo.Column("question_uid", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessionAnswer.put("epoch", TableInfo.Column("epoch", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessionAnswer.put("answer", TableInfo.Column("answer", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessionAnswer.put("cleared", TableInfo.Column("cleared", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessionAnswer.put("answer_hlc_ms", TableInfo.Column("answer_hlc_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSessionAnswer: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Stays empty because session_answer has no CREATE INDEX statement.
        val _indicesSessionAnswer: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSessionAnswer: TableInfo = TableInfo("session_answer", _columnsSessionAnswer, _foreignKeysSessionAnswer, _indicesSessionAnswer)
        val _existingSessionAnswer: TableInfo = TableInfo.read(connection, "session_answer")
        if (!_infoSessionAnswer.equals(_existingSessionAnswer)) {
          return ValidationResult(false, """
              |session_answer(cn.drarozo.paopao.data.local.SessionAnswerEntity).
              | Expected:
              |${_infoSessionAnswer}
              | Found:
              |${_existingSessionAnswer}
              """.trimMargin())
        }
        // Expected layout of favorite, keyed by question_uid alone, with no indexes or foreign
        // keys.
        val _columnsFavorite: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFavorite.put("question_uid", TableInfo.Column("question_uid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorite.put("added_at", TableInfo.Column("added_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorite.put("on_state", TableInfo.Column("on_state", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorite.put("pending_op", TableInfo.Column("pending_op", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorite.put("hlc_ms", TableInfo.Column("hlc_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorite.put("seq", TableInfo.Column("seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFavorite: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFavorite: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFavorite: TableInfo = TableInfo("favorite", _columnsFavorite, _foreignKeysFavorite, _indicesFavorite)
        val _existingFavorite: TableInfo = TableInfo.read(connection, "favorite")
        if (!_infoFavorite.equals(_existingFavorite)) {
          return ValidationResult(false, """
              |favorite(cn.drarozo.paopao.data.local.FavoriteEntity).
              | Expected:
              |${_infoFavorite}
              | Found:
              |${_existingFavorite}
              """.trimMargin())
        }
        // Expected layout of outbox. Its only expected index is on next_retry_at.
        val _columnsOutbox: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOutbox.put("event_id", TableInfo.Column("event_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("op", TableInfo.Column("op", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("bank_id", TableInfo.Column("bank_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("hlc_ms", TableInfo.Column("hlc_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("hlc_counter", TableInfo.Column("hlc_counter", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("same_tx_group", TableInfo.Column("same_tx_group", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("retry_count", TableInfo.Column("retry_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("next_retry_at", TableInfo.Column("next_retry_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesOutbox.add(TableInfo.Index("index_outbox_next_retry_at", false, listOf("next_retry_at"), listOf("ASC")))
        val _infoOutbox: TableInfo = TableInfo("outbox", _columnsOutbox, _foreignKeysOutbox, _indicesOutbox)
        val _existingOutbox: TableInfo = TableInfo.read(connection, "outbox")
        if (!_infoOutbox.equals(_existingOutbox)) {
          return ValidationResult(false, """
              |outbox(cn.drarozo.paopao.data.local.OutboxEntity).
              | Expected:
              |${_infoOutbox}
              | Found:
              |${_existingOutbox}
              """.trimMargin())
        }
        // Expected layout of sync_cursor: three NOT NULL columns keyed by scope.
        val _columnsSyncCursor: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSyncCursor.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncCursor.put("last_seq", TableInfo.Column("last_seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncCursor.put("paging_upper_bound", TableInfo.Column("paging_upper_bound", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncCursor: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncCursor: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSyncCursor: TableInfo = TableInfo("sync_cursor", _columnsSyncCursor, _foreignKeysSyncCursor, _indicesSyncCursor)
        val _existingSyncCursor: TableInfo = TableInfo.read(connection, "sync_cursor")
        if (!_infoSyncCursor.equals(_existingSyncCursor)) {
          return ValidationResult(false, """
              |sync_cursor(cn.drarozo.paopao.data.local.SyncCursorEntity).
              | Expected:
              |${_infoSyncCursor}
              | Found:
              |${_existingSyncCursor}
              """.trimMargin())
        }
        // Expected layout of local_meta: two NOT NULL text columns keyed by key.
        val _columnsLocalMeta: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLocalMeta.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMeta.put("value", TableInfo.Column("value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLocalMeta: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLocalMeta: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLocalMeta: TableInfo = TableInfo("local_meta", _columnsLocalMeta, _foreignKeysLocalMeta, _indicesLocalMeta)
        val _existingLocalMeta: TableInfo = TableInfo.read(connection, "local_meta")
        if (!_infoLocalMeta.equals(_existingLocalMeta)) {
          return ValidationResult(false, """
              |local_meta(cn.drarozo.paopao.data.local.LocalMetaEntity).
              | Expected:
              |${_infoLocalMeta}
              | Found:
              |${_existingLocalMeta}
              """.trimMargin())
        }
        // Expected layout of question_cache. Every column is notNull, and one index on (bank_id,
        // chapter_uid) is expected.
        val _columnsQuestionCache: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsQuestionCache.put("uid", TableInfo.Column("uid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestionCache.put("bank_id", TableInfo.Column("bank_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestionCache.put("phys_id", TableInfo.Column("phys_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestionCache.put("version", TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestionCache.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestionCache.put("stem", TableInfo.Column("stem", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestionCache.put("image_url", TableInfo.Column("image_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestionCache.put("options", TableInfo.Column("options", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestionCache.put("answer", TableInfo.Column("answer", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestionCache.put("analysis", TableInfo.Column("analysis", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestionCache.put("difficulty", TableInfo.Column("difficulty", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestionCache.put("chapter_uid", TableInfo.Column("chapter_uid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestionCache.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysQuestionCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesQuestionCache: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesQuestionCache.add(TableInfo.Index("index_question_cache_bank_id_chapter_uid", false, listOf("bank_id", "chapter_uid"), listOf("ASC", "ASC")))
        val _infoQuestionCache: TableInfo = TableInfo("question_cache", _columnsQuestionCache, _foreignKeysQuestionCache, _indicesQuestionCache)
        val _existingQuestionCache: TableInfo = TableInfo.read(connection, "question_cache")
        if (!_infoQuestionCache.equals(_existingQuestionCache)) {
          return ValidationResult(false, """
              |question_cache(cn.drarozo.paopao.data.local.QuestionCacheEntity).
              | Expected:
              |${_infoQuestionCache}
              | Found:
              |${_existingQuestionCache}
              """.trimMargin())
        }
        // Expected layout of bank_cache, with the integer bank_id at key position 1.
        val _columnsBankCache: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsBankCache.put("bank_id", TableInfo.Column("bank_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBankCache.put("uid", TableInfo.Column("uid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBankCache.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBankCache.put("content_version", TableInfo.Column("content_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBankCache.put("archived", TableInfo.Column("archived", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBankCache.put("manifest_at", TableInfo.Column("manifest_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBankCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBankCache: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoBankCache: TableInfo = TableInfo("bank_cache", _columnsBankCache, _foreignKeysBankCache, _indicesBankCache)
        val _existingBankCache: TableInfo = TableInfo.read(connection, "bank_cache")
        if (!_infoBankCache.equals(_existingBankCache)) {
          return ValidationResult(false, """
              |bank_cache(cn.drarozo.paopao.data.local.BankCacheEntity).
              | Expected:
              |${_infoBankCache}
              | Found:
              |${_existingBankCache}
              """.trimMargin())
        }
        // Expected layout of question_remap, keyed by old_phys_id.
        val _columnsQuestionRemap: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsQuestionRemap.put("old_phys_id", TableInfo.Column("old_phys_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestionRemap.put("new_phys_id", TableInfo.Column("new_phys_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestionRemap.put("uid", TableInfo.Column("uid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysQuestionRemap: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesQuestionRemap: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoQuestionRemap: TableInfo = TableInfo("question_remap", _columnsQuestionRemap, _foreignKeysQuestionRemap, _indicesQuestionRemap)
        val _existingQuestionRemap: TableInfo = TableInfo.read(connection, "question_remap")
        if (!_infoQuestionRemap.equals(_existingQuestionRemap)) {
          return ValidationResult(false, """
              |question_remap(cn.drarozo.paopao.data.local.QuestionRemapEntity).
              | Expected:
              |${_infoQuestionRemap}
              | Found:
              |${_existingQuestionRemap}
              """.trimMargin())
        }
        // Expected layout of conflict_log. id is recorded as key position 1 with INTEGER affinity.
        // The column details TableInfo compares include no AUTOINCREMENT flag, so this check does
        // not look at that keyword.
        val _columnsConflictLog: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsConflictLog.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConflictLog.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConflictLog.put("entity", TableInfo.Column("entity", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConflictLog.put("local_hlc_ms", TableInfo.Column("local_hlc_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConflictLog.put("remote_hlc_ms", TableInfo.Column("remote_hlc_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConflictLog.put("verdict", TableInfo.Column("verdict", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConflictLog.put("notified", TableInfo.Column("notified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConflictLog.put("at_ms", TableInfo.Column("at_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysConflictLog: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesConflictLog: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoConflictLog: TableInfo = TableInfo("conflict_log", _columnsConflictLog, _foreignKeysConflictLog, _indicesConflictLog)
        val _existingConflictLog: TableInfo = TableInfo.read(connection, "conflict_log")
        if (!_infoConflictLog.equals(_existingConflictLog)) {
          return ValidationResult(false, """
              |conflict_log(cn.drarozo.paopao.data.local.ConflictLogEntity).
              | Expected:
              |${_infoConflictLog}
              | Found:
              |${_existingConflictLog}
              """.trimMargin())
        }
        // Reached only when all thirteen tables matched. The message is null because there is
        // nothing to report.
        return ValidationResult(true, null)
      }
    }
    // The delegate holds no state of its own; every callback works only on the connection Room
    // passes in.
    return _openDelegate
  }

  /**
   * The shadow-table map is empty because no FTS tables exist, and the view map is empty because
   * no views are declared. The varargs list every table whose writes are tracked, so a new table
   * left out of this list would not refresh queries observing it.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "answer_record", "answer_judged", "paper_attempt", "practice_session", "session_answer", "favorite", "outbox", "sync_cursor", "local_meta", "question_cache", "bank_cache", "question_remap", "conflict_log")
  }

  /**
   * Deletes all rows from each listed table while keeping the tables and indexes. The false
   * argument tells Room that no foreign keys exist, so foreign-key enforcement need not be
   * switched off during the delete.
   */
  public override fun clearAllTables() {
    super.performClear(false, "answer_record", "answer_judged", "paper_attempt", "practice_session", "session_answer", "favorite", "outbox", "sync_cursor", "local_meta", "question_cache", "bank_cache", "question_remap", "conflict_log")
  }

  /**
   * Maps each DAO interface to the type-converter classes its implementation reports needing. Room
   * checks this map against the converters supplied to the builder.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(AnswerDao::class, AnswerDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SessionDao::class, SessionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(OutboxDao::class, OutboxDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CursorDao::class, CursorDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MetaDao::class, MetaDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(QuestionDao::class, QuestionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FavoriteDao::class, FavoriteDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(JudgeDao::class, JudgeDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ConflictLogDao::class, ConflictLogDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AttemptDao::class, AttemptDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set: no auto-migration specs are needed.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns no auto-migrations. Any move away from schema version 1 would have to come from
   * migrations given to the builder or from the destructive fallback.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the value of its lazy holder. Repeated calls therefore share one DAO
   * object per database instance, created on the first call.
   */
  public override fun answerDao(): AnswerDao = _answerDao.value

  public override fun sessionDao(): SessionDao = _sessionDao.value

  public override fun outboxDao(): OutboxDao = _outboxDao.value

  public override fun cursorDao(): CursorDao = _cursorDao.value

  public override fun metaDao(): MetaDao = _metaDao.value

  public override fun questionDao(): QuestionDao = _questionDao.value

  public override fun favoriteDao(): FavoriteDao = _favoriteDao.value

  public override fun judgeDao(): JudgeDao = _judgeDao.value

  /**
   * Same pattern as the other accessors; the ConflictLogDao_Impl is created on the first call to
   * conflictLogDao().
   */
  public override fun conflictLogDao(): ConflictLogDao = _conflictLogDao.value

  /**
   * Tenth and last accessor; it returns the single AttemptDao_Impl held by _attemptDao.
   */
  public override fun attemptDao(): AttemptDao = _attemptDao.value
}

/*
 * Implements OutboxDao for the outbox table, which is the only state its methods share. enqueue
 * adds an event, take reads the events that are due in same_tx_group order, and ack, scheduleRetry
 * and deadLetter each act on one event by event_id. pendingCount is a Flow that recounts the rows
 * whenever the table changes, and minTxGroup reports the lowest group still queued. Every call
 * prepares a statement, binds, steps and closes it inside performSuspending or createFlow.
 */
package cn.drarozo.paopao.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class OutboxDao_Impl(
  __db: RoomDatabase,
) : OutboxDao {
  private val __db: RoomDatabase

  /**
   * Holds the INSERT text and the mapping of entity fields onto its placeholders.
   */
  private val __insertAdapterOfOutboxEntity: EntityInsertAdapter<OutboxEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfOutboxEntity = object : EntityInsertAdapter<OutboxEntity>() {
      // INSERT OR ABORT: a duplicate event_id throws instead of replacing the queued event.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `outbox` (`event_id`,`type`,`op`,`bank_id`,`payload`,`hlc_ms`,`hlc_counter`,`same_tx_group`,`retry_count`,`next_retry_at`,`created_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholders 1 to 11 follow the INSERT's column list. Int fields are widened with toLong
      // because bindLong takes a Long.
      protected override fun bind(statement: SQLiteStatement, entity: OutboxEntity) {
        statement.bindText(1, entity.event_id)
        statement.bindText(2, entity.type)
        statement.bindText(3, entity.op)
        statement.bindLong(4, entity.bank_id)
        statement.bindText(5, entity.payload)
        statement.bindLong(6, entity.hlc_ms)
        statement.bindLong(7, entity.hlc_counter.toLong())
        statement.bindLong(8, entity.same_tx_group)
        statement.bindLong(9, entity.retry_count.toLong())
        statement.bindLong(10, entity.next_retry_at)
        statement.bindLong(11, entity.created_at)
      }
    }
  }

  /**
   * Runs as a write inside a transaction and returns the SQLite rowid of the new row, not its
   * event_id.
   */
  public override suspend fun enqueue(e: OutboxEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfOutboxEntity.insertAndReturnId(_connection, e)
    _result
  }

  public override suspend fun take(now: Long, limit: Int): List<OutboxEntity> {
    // For example, with now=1000 and rows due at 900 (group 2), 1000 (group 1) and 1200 (group 0),
    // the result is the group 1 row and then the group 2 row, and the group 0 row keeps waiting.
    // Rows in the same group come back in no fixed order.
    val _sql: String = "SELECT * FROM outbox WHERE next_retry_at<=? ORDER BY same_tx_group ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        // Columns are looked up by name, so the column order of SELECT * does not matter; a
        // missing column throws.
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "event_id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfOp: Int = getColumnIndexOrThrow(_stmt, "op")
        val _columnIndexOfBankId: Int = getColumnIndexOrThrow(_stmt, "bank_id")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfHlcMs: Int = getColumnIndexOrThrow(_stmt, "hlc_ms")
        val _columnIndexOfHlcCounter: Int = getColumnIndexOrThrow(_stmt, "hlc_counter")
        val _columnIndexOfSameTxGroup: Int = getColumnIndexOrThrow(_stmt, "same_tx_group")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retry_count")
        val _columnIndexOfNextRetryAt: Int = getColumnIndexOrThrow(_stmt, "next_retry_at")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: MutableList<OutboxEntity> = mutableListOf()
        while (_stmt.step()) {
          // hlc_counter and retry_count are read as Long and narrowed with toInt.
          val _item: OutboxEntity = OutboxEntity(
            _stmt.getText(_columnIndexOfEventId),
            _stmt.getText(_columnIndexOfType),
            _stmt.getText(_columnIndexOfOp),
            _stmt.getLong(_columnIndexOfBankId),
            _stmt.getText(_columnIndexOfPayload),
            _stmt.getLong(_columnIndexOfHlcMs),
            _stmt.getLong(_columnIndexOfHlcCounter).toInt(),
            _stmt.getLong(_columnIndexOfSameTxGroup),
            _stmt.getLong(_columnIndexOfRetryCount).toInt(),
            _stmt.getLong(_columnIndexOfNextRetryAt),
            _stmt.getLong(_columnIndexOfCreatedAt),
          )
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when reading throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun ack(eventId: String) {
    // Deleting an id that is not queued changes nothing and does not throw.
    val _sql: String = "DELETE FROM outbox WHERE event_id=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, eventId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deadLetter(eventId: String) {
    // 9223372036854775807 is Long.MAX_VALUE, so take skips the row for any now below it. The row
    // stays in the table, still counted by pendingCount and minTxGroup, and its retry_count is
    // unchanged.
    val _sql: String = "UPDATE outbox SET next_retry_at=9223372036854775807 WHERE event_id=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, eventId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun scheduleRetry(eventId: String, nextAt: Long) {
    // Adds one to retry_count and sets the new due time in a single statement. The caller supplies
    // nextAt, so the spacing between retries is decided outside this class.
    val _sql: String = "UPDATE outbox SET retry_count=retry_count+1, next_retry_at=? WHERE event_id=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, nextAt)
        _stmt.bindText(2, eventId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits again whenever the outbox table changes.
   */
  public override fun pendingCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM outbox"
    // COUNT(*) returns one row; the 0 branch covers a step that yields no row.
    return createFlow(__db, false, arrayOf("outbox")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun minTxGroup(): Long? {
    // MIN over an empty table returns one row holding NULL, and the isNull check turns that into
    // null.
    val _sql: String = "SELECT MIN(same_tx_group) FROM outbox"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long?
        if (_stmt.step() && !_stmt.isNull(0)) {
          _result = _stmt.getLong(0)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

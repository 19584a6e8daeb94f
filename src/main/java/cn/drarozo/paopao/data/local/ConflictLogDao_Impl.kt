/*
 * Implements ConflictLogDao over a RoomDatabase: log inserts through an adapter built once in
 * init, and trim runs one prepared DELETE, each as a write transaction in performSuspending.
 */
package cn.drarozo.paopao.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "RedundantVisibilityModifier", "UNUSED_ANONYMOUS_PARAMETER", "REMOVAL", "DEPRECATION", "ACTUAL_ANNOTATIONS_NOT_MATCH_EXPECT", "FunctionName")
public class ConflictLogDao_Impl(
  __db: RoomDatabase,
) : ConflictLogDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfConflictLogEntity: EntityInsertAdapter<ConflictLogEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfConflictLogEntity = object : EntityInsertAdapter<ConflictLogEntity>() {
      // nullif turns the default id 0 into NULL so SQLite assigns a new id, and OR ABORT makes
      // inserting an existing nonzero id fail.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `conflict_log` (`id`,`kind`,`entity`,`local_hlc_ms`,`remote_hlc_ms`,`verdict`,`notified`,`at_ms`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ConflictLogEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.kind)
        statement.bindText(3, entity.entity)
        statement.bindLong(4, entity.local_hlc_ms)
        statement.bindLong(5, entity.remote_hlc_ms)
        statement.bindText(6, entity.verdict)
        // The Boolean is stored as 1 or 0.
        val _tmp: Int = if (entity.notified) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        statement.bindLong(8, entity.at_ms)
      }
    }
  }

  public override suspend fun log(e: ConflictLogEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfConflictLogEntity.insert(_connection, e)
  }

  public override suspend fun trim() {
    // With a highest id of 450, ids up to 250 are deleted and 251 to 450 stay, so at most 200 rows
    // remain; on an empty table MAX is NULL and nothing is deleted.
    val _sql: String = "DELETE FROM conflict_log WHERE id <= (SELECT MAX(id) FROM conflict_log) - 200"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

/*
 * Defines the app's Room database file, lfcs.db, with its DAO accessors, and hands out one shared
 * instance per process. get builds the instance lazily under a lock. build wraps the framework
 * open helper, turns on write-ahead logging and registers a callback that sets foreign keys, a
 * lock wait and the sync level each time the database opens.
 */
package cn.drarozo.paopao.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

/**
 * 单文件 SQLite（WAL + 连接钩子）。
 */
@Database(
    entities = [
        QuestionCacheEntity::class, AnswerRecordEntity::class, PaperAttemptEntity::class,
        OutboxEntity::class, ConflictLogEntity::class, LocalMetaEntity::class,
        PracticeSessionEntity::class, AnswerJudgedEntity::class, SyncCursorEntity::class,
        FavoriteEntity::class, SessionAnswerEntity::class, BankCacheEntity::class,
        QuestionRemapEntity::class,
    ],
    version = 1, exportSchema = true,
)
abstract class LfcsDatabase : RoomDatabase() {
    abstract fun questionDao(): QuestionDao
    abstract fun answerDao(): AnswerDao
    abstract fun attemptDao(): AttemptDao
    abstract fun outboxDao(): OutboxDao
    abstract fun conflictLogDao(): ConflictLogDao
    abstract fun metaDao(): MetaDao
    abstract fun sessionDao(): SessionDao
    abstract fun judgeDao(): JudgeDao
    abstract fun cursorDao(): CursorDao
    abstract fun favoriteDao(): FavoriteDao

    companion object {
        @Volatile private var instance: LfcsDatabase? = null
        fun get(context: Context): LfcsDatabase = instance ?: synchronized(this) {
            instance ?: build(context).also { instance = it }
        }

        private fun build(context: Context): LfcsDatabase {
            // 包装系统的 FrameworkSQLiteOpenHelperFactory
            val factory = object : SupportSQLiteOpenHelper.Factory {
                private val delegate = FrameworkSQLiteOpenHelperFactory()
                override fun create(configuration: SupportSQLiteOpenHelper.Configuration) =
                    delegate.create(configuration)
            }
            // The application context is used so that the process-wide singleton does not keep a
            // reference to an activity or another short-lived context passed in by the caller.
            return Room.databaseBuilder(
                context.applicationContext, LfcsDatabase::class.java, "lfcs.db",
            )
                .openHelperFactory(factory)
                // WAL 日志模式
                .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                .addCallback(object : RoomDatabase.Callback() {
                    override fun onOpen(db: SupportSQLiteDatabase) {
                        // 每次打开时设置连接级 PRAGMA
                        queryPragma(db, "PRAGMA foreign_keys=ON")
                        queryPragma(db, "PRAGMA busy_timeout=5000")
                        queryPragma(db, "PRAGMA synchronous=NORMAL")
                    }
                })
                .build()
        }

        // 以 query 执行 PRAGMA，读取首行后关闭游标
        private fun queryPragma(db: SupportSQLiteDatabase, sql: String) {
            db.query(sql).use { it.moveToFirst() }
        }
    }
}

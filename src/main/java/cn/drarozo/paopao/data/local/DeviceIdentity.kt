package cn.drarozo.paopao.data.local

import android.content.Context
import java.io.File
import java.util.UUID

object DeviceIdentity {
    private const val FILE_NAME = "lfcs_device_id"

    fun deviceId(context: Context): String {
        // The id lives in noBackupFilesDir so it stays on this install and is not restored onto
        // another device.
        val dir = context.noBackupFilesDir.apply { mkdirs() }
        val file = File(dir, FILE_NAME)
        if (file.exists()) {
            val id = file.readText().trim()
            // An empty or whitespace-only file counts as missing and gets a fresh id, so a
            // truncated write never yields a blank device id.
            if (id.isNotEmpty()) return id   // 内容非空才返回
        }
        return regenerate(file)
    }

    private fun regenerate(file: File): String {
        val id = UUID.randomUUID().toString()
        file.writeText(id)
        return id
    }

    /**
     * 文件 id 与 local_meta(deviceId) 校验。
     * 不一致 → 清空 Outbox + 游标置零（不删游标行）→ id 写入 local_meta。
     * @return true 表示刚执行了游标清理。
     */
    suspend fun selfCheck(context: Context, db: LfcsDatabase): Boolean {
        val fileId = deviceId(context)
        val meta = db.metaDao()
        val stored = meta.get("deviceId")
        // A matching stored id means nothing changed and no reset happens.
        if (stored == fileId) return false

        var reset = false
        // A null stored id means a first run, so the id is recorded without clearing anything;
        // only a real mismatch wipes state.
        if (stored != null) {
            db.openHelper.writableDatabase
                .execSQL("DELETE FROM outbox")       // 清空 Outbox
            // Cursors are zeroed one at a time with put rather than deleted, so each scope row
            // survives and syncs again from zero.
            db.cursorDao().all().forEach { c ->      // 游标置零，不删除行
                db.cursorDao().put(c.copy(last_seq = 0, paging_upper_bound = 0))
            }
            reset = true
        }
        // The id is written last, so if the reset throws first, the next check sees the mismatch
        // again and retries.
        meta.put(LocalMetaEntity("deviceId", fileId))
        return reset
    }
}

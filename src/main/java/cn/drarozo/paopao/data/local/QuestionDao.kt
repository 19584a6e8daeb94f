/*
 * Reads and writes question_cache rows through Room: inserts replace any row with the same uid,
 * and every read is scoped to one bank_id and sorted by phys_id.
 */
package cn.drarozo.paopao.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface QuestionDao {
    /**
     * REPLACE deletes the conflicting row and inserts the new one, so a re-sent question
     * overwrites its cached copy.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(e: QuestionCacheEntity)
    /**
     * Room runs a list insert in one transaction, so either all rows are written or none are.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(list: List<QuestionCacheEntity>)
    @Query("SELECT * FROM question_cache WHERE bank_id=:bankId AND chapter_uid=:chapterUid ORDER BY phys_id")
    suspend fun byChapter(bankId: Long, chapterUid: String): List<QuestionCacheEntity>
    /**
     * count pairs with page to walk a bank: for example, 45 rows with a limit of 20 need offsets
     * 0, 20 and 40, and the last page returns 5 rows.
     */
    @Query("SELECT COUNT(*) FROM question_cache WHERE bank_id=:bankId")
    suspend fun count(bankId: Long): Int
    /**
     * Ordering by phys_id keeps the same row order between page calls, so consecutive offsets do
     * not skip or repeat rows.
     */
    @Query("SELECT * FROM question_cache WHERE bank_id=:bankId ORDER BY phys_id LIMIT :limit OFFSET :offset")
    suspend fun page(bankId: Long, limit: Int, offset: Int): List<QuestionCacheEntity>
}

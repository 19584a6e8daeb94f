package cn.drarozo.paopao.data.local

/**
 * Holds, for one scope, the last sequence number seen and an upper bound kept while paging.
 */
data class SyncCursorEntity(
    val scope: String,
    val last_seq: Long,
    val paging_upper_bound: Long,
)

/*
 * Serializable record of one answered question: chosen option indices, judge value, fill text,
 * nullable correctness and a reveal flag.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.Serializable

@Serializable
data class SnapshotAnswer(
    val index: Int,
    val questionId: String = "",
    val selected: Set<Int> = emptySet(),
    val judgeVal: Int? = null,
    val fill: String = "",
    val correct: Boolean? = null,
    val revealed: Boolean = false,
)

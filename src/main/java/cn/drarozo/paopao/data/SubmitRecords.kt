/*
 * Turns per-question answer rows into batch records. Unanswered rows and rows with no verdict are
 * dropped, and the rest keep their order.
 */
package cn.drarozo.paopao.data

/**
 * 交卷时把逐题作答结果整理成批量答题记录（POST answer-records/batch 的 records）。
 */
object SubmitRecords {
    /** 一道题的作答：本地判分 correct，AI 判分 aiCorrect（简答题）。 */
    data class Row(
        val questionId: String,
        val type: String,
        val answered: Boolean,
        val correct: Boolean?,
        val userAnswer: String,
        val aiCorrect: Boolean?,
    )

    data class Item(val questionId: String, val userAnswer: String, val isCorrect: Boolean)

    /**
     * 未作答或没有任何判定时返回 null。简答题以 AI 判分为准，其余题型以本地判分为准，
     * 缺少时互为补充。
     */
    fun pick(r: Row): Item? {
        if (!r.answered) return null
        /**
         * For example, a SHORT row with aiCorrect=null and correct=false gives isCorrect=false. A
         * non-SHORT row with correct=true and aiCorrect=false gives true.
         */
        val verdict =
            if (PracticeJudge.normalizeType(r.type) == "SHORT") r.aiCorrect ?: r.correct
            else r.correct ?: r.aiCorrect
        return verdict?.let { Item(r.questionId, r.userAnswer, it) }
    }

    fun build(rows: List<Row>): List<Item> = rows.mapNotNull(::pick)
}

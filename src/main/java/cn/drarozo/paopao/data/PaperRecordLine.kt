/*
 * Builds card subtitles as plain strings: subtitle appends the record suffix to the base text.
 * When record returns an empty string, subtitle equals base. This happens when there are no
 * questions or when no exam, completion, resume point or practice applies.
 */
package cn.drarozo.paopao.data

/** 试卷卡片副标题用户化展示（纯函数） */
object PaperRecordLine {

    fun base(questionCount: Int, durationMinutes: Int?): String {
        var s = "共 $questionCount 题"
        // A null, zero or negative duration is left out, so (10, 0) gives only the question count.
        if (durationMinutes != null && durationMinutes > 0) s += " · $durationMinutes 分钟"
        return s
    }

    /**
     * 做题记录尾缀（不含基础信息）。practiced 已练题数，resumeIndex 继续学习落点。
     * attempted：是否已考过；lastScore 上次考试得分；
     * examRunning：考试是否进行中，是时提示"考试中 · 继续作答"并屏蔽进度显示。
     */
    fun record(
        questionCount: Int,
        practiced: Int?,
        resumeIndex: Int?,
        attempted: Boolean = false,
        lastScore: Int? = null,
        examRunning: Boolean = false,
    ): String {
        // With no questions there is no suffix at all, even while an exam runs.
        if (questionCount <= 0) return ""

        if (examRunning) return " · 考试中 · 继续作答"

        val p = practiced ?: 0
        var s = ""

        if (attempted) {
            val score = lastScore ?: 0
            s += " · 已考 · 上次 $score 分"
        }

        // Completion outranks the resume point, so 12 practiced out of 10 still reads as finished.
        if (p >= questionCount) {
            s += " · 已完成"
        } else if (resumeIndex != null) {
            s += " · 做到第 $resumeIndex 题"
        } else if (p > 0) {
            // Reached only without a resume index; for example, it reads 3/10.
            s += " · 已练 $p/$questionCount"
        }
        return s
    }

    /** 完整副标题 = base + record（无做题记录时与基础信息一致）。 */
    fun subtitle(
        questionCount: Int,
        practiced: Int?,
        resumeIndex: Int? = null,
        durationMinutes: Int? = null,
        attempted: Boolean = false,
        lastScore: Int? = null,
        examRunning: Boolean = false,
    ): String =
        base(questionCount, durationMinutes) +
                record(questionCount, practiced, resumeIndex, attempted, lastScore, examRunning)
}

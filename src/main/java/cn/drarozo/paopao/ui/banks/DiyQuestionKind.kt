/*
 * Maps raw question-type strings onto five kinds, each pairing a stored code with a display label.
 */
package cn.drarozo.paopao.ui.banks

import cn.drarozo.paopao.data.PracticeJudge

enum class DiyQuestionKind(val code: String, val label: String) {
    SINGLE("SINGLE", "单选"),
    MULTIPLE("MULTIPLE", "多选"),
    JUDGE("JUDGE", "判断"),
    FILL("FILL", "填空"),
    SHORT("SHORT", "简答");

    companion object {
        /**
         * The raw string is normalized before matching codes, and any type that matches no code
         * falls back to SINGLE.
         */
        fun fromType(raw: String): DiyQuestionKind =
            entries.firstOrNull { it.code == PracticeJudge.normalizeType(raw) } ?: SINGLE
    }
}

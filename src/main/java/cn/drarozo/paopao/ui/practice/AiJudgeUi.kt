package cn.drarozo.paopao.ui.practice

/**
 * AI 判官复判状态：是否加载中、判定结果与评语。
 */
data class AiJudgeUi(
    val loading: Boolean = false,
    val correct: Boolean? = null,
    val comment: String = "",
)

package cn.drarozo.paopao.ui.practice

/**
 * 单题作答/批改态。
 */
data class AnswerSlot(
    val answered: Boolean = false,   // 是否已作答
    val correct: Boolean? = null,    // 判定结果，未判定为 null
    val selected: Set<Int> = emptySet(), // 单选/多选已选项索引
    val judgeVal: Int? = null,       // 判断题所选值
    val fill: String = "",           // 填写作答内容
    val revealed: Boolean = false,   // 是否已显示标准答案
)

package cn.drarozo.paopao.data

import kotlinx.serialization.Serializable

// 作答 JSON：只有对应题型的键非 null，其余省略
@Serializable
data class ProgressAnswerDto(
    val single: Int? = null,            // 单选 → 选项下标
    val multi: List<Int>? = null,       // 多选 → 选项下标列表
    val judge: Boolean? = null,         // 判断 → 对错
    val fill: String? = null            // 填空 → 用户输入原文
)

package cn.drarozo.paopao.data

/**
 * 混合随机练习中「未做 / 错题 / 已做」三池各自抽取的题数。
 */
data class MixedSplit(
    val undone: Int,
    val wrong: Int,
    val done: Int,
)

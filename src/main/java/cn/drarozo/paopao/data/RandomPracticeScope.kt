package cn.drarozo.paopao.data

/** 随机练习可选范围（固定题量） */
enum class RandomPracticeScope(
    val title: String,
    val subtitle: String,
) {
    /** 混合：未做、错题、已做（已做排除当前错题，避免重复） */
    MIXED(title = "混合模式", subtitle = "未做题与错题按比例抽取"),

    /** 全部题目随机 */
    ALL(title = "全部随机", subtitle = "从本科目全部题目中抽取"),

    /** 未做题 */
    UNDONE(title = "已做题不做", subtitle = "跳过已经做过的题"),

    /** 错题本 */
    WRONG(title = "错题强化", subtitle = "只从错题本里抽题");
}

/*
 * Builds subject card subtitles and a sort order, both driven by resolved question count and heat.
 */
package cn.drarozo.paopao.data

/** 科目卡片可展示的副标题：有题即展示热度/题量/套卷，否则为「即将上线」。 */
fun subjectMarketMeta(subject: SubjectDto): String {
    val questions = subject.resolvedQuestionCount
    val papers = subject.count?.papers ?: 0
    if (questions <= 0) return "即将上线"
    val parts = buildList {
        add("${subject.resolvedHeat} 热度")
        add("$questions 题")
        // Example: heat 80, 12 questions, 3 papers gives "80 热度 · 12 题 · 3 卷"; with zero papers
        // the last part is dropped.
        if (papers > 0) add("$papers 卷")
    }
    return parts.joinToString(" · ")
}

/** 科目排序：已有题库的排在前；同组内按热度降序。 */
fun compareSubjectHot(a: SubjectDto, b: SubjectDto): Int {
    val aLive = a.resolvedQuestionCount > 0
    val bLive = b.resolvedQuestionCount > 0
    if (aLive != bLive) return if (aLive) -1 else 1
    // Example: heat 5 for a and 9 for b returns 4, so b sorts first.
    return b.resolvedHeat - a.resolvedHeat
}

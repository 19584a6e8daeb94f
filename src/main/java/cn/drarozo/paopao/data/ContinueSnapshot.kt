package cn.drarozo.paopao.data

import kotlinx.serialization.Serializable

/** 继续刷题的轻量快照 */
@Serializable
data class ContinueSnapshot(
    val kind: String = "subject",
    val bankId: String = "",           // 题库 id
    val savedAtEpochMs: Long = 0,
    // 专项进度
    val subjectId: String = "",
    val subjectName: String = "",
    val chapterId: String = "",
    val chapterTitle: String = "",
    // 试卷答题进度
    val paperId: String = "",
    val paperName: String = "",
    val paperType: String = "",
    val asExam: Boolean = false,
    // 通用
    val currentIndex: Int = 0,
    val currentQuestionId: String = "",
    val answeredIndexes: List<Int> = emptyList(),
    val answers: List<SnapshotAnswer> = emptyList(),
    val elapsedSeconds: Int = 0
)

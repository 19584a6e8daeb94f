package cn.drarozo.paopao.ui.list

import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.data.PaperDto

/** 保存所选试卷的练习进度；非考试模式时标记为暂停。 */
private suspend fun savePaperProgress(
    subjectId: String,
    progMode: String,
    paper: PaperDto,
    asExam: Boolean,
) {
    // Answers start empty; a practice run is saved as paused, an exam run as not paused.
    PaopaoApp.instance.practice.putPracticeProgress(
        subjectId,
        progMode,
        paper.id,
        lastQuestionId = "",
        answers = emptyMap(),
        restart = !asExam,
    )
}

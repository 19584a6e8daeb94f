package cn.drarozo.paopao.ui.list

import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.data.PaperDto

/** 保存所选试卷的练习进度（答案清空）。 */
private suspend fun savePaperProgress(
    subjectId: String,
    progMode: String,
    paper: PaperDto,
    asExam: Boolean,
) {
    // Answers start empty.
    PaopaoApp.instance.practice.putPracticeProgress(
        subjectId,
        progMode,
        paper.id,
        lastQuestionId = "",
        answers = emptyMap(),
    )
}

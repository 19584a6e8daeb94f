package cn.drarozo.paopao.ui.list

import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.data.PaperDto

// 记录当前科目下该试卷的练习进度
suspend fun savePaperProgress(subjectId: String, paper: PaperDto) {
    val app = PaopaoApp.instance
    // Records this paper as the subject's latest progress entry, with an empty fourth argument.
    app.practice.putPracticeProgress(subjectId, "paper", paper.id, "", last = true)
}

package cn.drarozo.paopao.ui.list

import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.data.PaperDto

// 记录当前科目下该试卷的练习进度
suspend fun savePaperProgress(subjectId: String, paper: PaperDto) {
    val app = PaopaoApp.instance
    // Restarts this paper's practice progress on the server: no last question, restart flag set.
    app.practice.putPracticeProgress(subjectId, "paper", paper.id, "", restart = true)
}

package cn.drarozo.paopao.ui.library

import cn.drarozo.paopao.PaopaoApp

private suspend fun startStudy(bankId: String, onGoStudy: (String) -> Unit) {
  // Stores the exam id first; a throw here skips navigation entirely.
  PaopaoApp.instance.sessionStore.setExamId(bankId)
  onGoStudy(bankId)
}

/*
 * Stores the bank as the session's exam id, then navigates to study.
 */
package cn.drarozo.paopao.ui.library

import cn.drarozo.paopao.PaopaoApp

internal suspend fun startStudy(bankId: String, onGoStudy: (String) -> Unit) {
  PaopaoApp.instance.sessionStore.setExamId(bankId)
  onGoStudy(bankId)
}

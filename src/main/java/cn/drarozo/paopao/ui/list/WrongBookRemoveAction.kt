package cn.drarozo.paopao.ui.list

import androidx.compose.runtime.MutableState

import cn.drarozo.paopao.data.WrongQuestionRow

// 「移出」：只记下待移出的行（不直接删）
internal fun wrongBookRemoveClick(
    row: WrongQuestionRow,
    removeTarget: MutableState<WrongQuestionRow?>,
): () -> Unit = { removeTarget.value = row }

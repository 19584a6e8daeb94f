package cn.drarozo.paopao.ui.list

import androidx.compose.runtime.MutableState

import cn.drarozo.paopao.data.QuestionDto

// ─── 从错题本进入刷题（当前题为起点）───
internal fun wrongBookPracticeClick(
    onPractice: (String, String, String, String) -> Unit,
    q: QuestionDto,
    currentBankId: MutableState<String>,
    typeFilter: MutableState<String>,
    sortKey: MutableState<String>,
): () -> Unit = {
                        onPractice(
                            currentBankId.value,
                            if (typeFilter.value == "全部") "" else typeFilter.value,
                            q.id,
                            sortKey.value,
                        )
                    }

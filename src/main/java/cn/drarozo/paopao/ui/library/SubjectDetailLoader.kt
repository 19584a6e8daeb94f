/*
 * Calls loadDetail for one subject id, handing it the caller's Compose states for subject, login,
 * user, ownership, study access and price.
 */
package cn.drarozo.paopao.ui.library

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.drarozo.paopao.data.AuthUser
import cn.drarozo.paopao.data.SubjectDto
import kotlinx.coroutines.CoroutineScope

/**
 * 加载目录详情，加载过程中的异常被忽略。
 */
suspend fun CoroutineScope.loadSubjectDetail(
    subjectId: String,
    subject: MutableState<SubjectDto?>,
    loggedIn: State<Boolean>,
    user: State<AuthUser?>,
    owned: MutableState<Boolean>,
    canEnterStudy: MutableState<Boolean>,
    priceFen: MutableState<Int?>,
) {
    // The runCatching result is dropped, so a failure just returns and leaves the states as
    // loadDetail left them.
    runCatching {
        loadDetail(subjectId, subject, loggedIn, user, owned, canEnterStudy, priceFen)
    }
}

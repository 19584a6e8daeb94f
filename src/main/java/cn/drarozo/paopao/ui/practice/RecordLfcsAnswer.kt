/*
 * Writes a judged answer to the local LFCS repository and then triggers its sync. Ids that cannot
 * be read as numbers become 0, and the answer JSON holds the normalized type with the same text as
 * both raw and text. Any failure is logged as a warning and swallowed.
 */
package cn.drarozo.paopao.ui.practice

import android.util.Log
import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.data.PracticeJudge
import cn.drarozo.paopao.data.QuestionDto
import cn.drarozo.paopao.data.local.LfcsRepository
import kotlinx.serialization.json.JsonPrimitive

/**
 * 把本题作答写入 LFCS 本地库（双写），随后触发同步。
 *
 * - user_answer_json 为 {type, raw, text}，type 取 PracticeJudge.normalizeType，raw/text 为转义后的作答原文。
 * - source_mode：试卷模式为 "paper"，否则取当前 mode，空白时为 "chapter"；session_id 传空串。
 * - 任何失败仅记警告、绝不抛出，不影响旧链路。整体进 runCatching，调用方无需再包。
 */
suspend fun PracticeViewModel.recordLfcsAnswer(
    bankId: String,
    uid: String,
    lfcsQ: QuestionDto,
    correct: Boolean,
    used: Int,
    userAnswer: String,
) {
    runCatching {
        // A missing user or a non-numeric id becomes 0, as does a non-numeric bank id.
        val uidLong = PaopaoApp.instance.sessionStore.user()?.id?.toLongOrNull() ?: 0L
        val bankLong = bankId.toLongOrNull() ?: 0L
        val lfcs = PaopaoApp.instance.lfcs
        lfcs.answerQuestion(
            LfcsRepository.AnswerInput(
                userId = uidLong,
                bankId = bankLong,
                questionUid = uid,
                questionVersion = lfcsQ.version,
                sessionId = "",
                mode = if (paperMode) "paper" else mode.ifBlank { "chapter" },
                answerJson =
                    "{\"type\":\"${PracticeJudge.normalizeType(lfcsQ.type)}\"," +
                        "\"raw\":${JsonPrimitive(userAnswer)}," +
                        "\"text\":${JsonPrimitive(userAnswer)}}",
                isCorrect = correct,
                judgeState = "local",
                usedSeconds = used,
            ),
        )
        // 写入成功后触发同步
        PaopaoApp.instance.lfcsSync.trigger()
    }.onFailure { e ->
        Log.w("PracticeViewModel", "LFCS 双写失败（不影响旧链路）: ${e.message}")
    }
}

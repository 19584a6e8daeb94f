/*
 * Shows a wide, scrollable dialog that asks the AI repository once for a rewrite of one question,
 * then compares old and new text for the stem, options, answer and analysis. Loading, proposal,
 * VIP gate, error, applying and applied flags live in composable state, and the confirm button's
 * label and action are chosen from them. Confirming writes a merged question through the banks
 * repository and then calls onApplied. DiffBlock renders one field's before-and-after pair.
 */
package cn.drarozo.paopao.ui.banks

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.data.AiRepository
import cn.drarozo.paopao.data.ApiException
import cn.drarozo.paopao.data.BanksRepository
import cn.drarozo.paopao.data.QuestionDto
import cn.drarozo.paopao.ui.components.PaopaoDialog
import cn.drarozo.paopao.ui.theme.DangerRed
import cn.drarozo.paopao.ui.theme.SuccessGreen
import cn.drarozo.paopao.ui.theme.TextMuted
import cn.drarozo.paopao.ui.theme.TextPrimary
import kotlinx.coroutines.launch

/**
 * 题目 AI 优化：拿 [AiRepository.Proposal] → 渲染 diff 卡片 → 确认才落库。
 * VIP_REQUIRED 时退回付费提示。
 */
@Composable
fun AiOptimizeSheet(
    bankId: String,
    question: QuestionDto,
    onDismiss: () -> Unit,
    onApplied: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Both repositories are read from the app singleton once and kept across recompositions.
    val ai = remember { PaopaoApp.instance.ai }
    val banks = remember { PaopaoApp.instance.banks }

    var loading by remember { mutableStateOf(true) }
    var proposal by remember { mutableStateOf<AiRepository.Proposal?>(null) }
    var vipRequired by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var applying by remember { mutableStateOf(false) }
    var applied by remember { mutableStateOf(false) }

    // Keyed on Unit, so the request runs once while the dialog stays composed; a new bankId or
    // question passed later does not trigger a new request.
    LaunchedEffect(Unit) {
        // Only an ApiException with businessCode VIP_REQUIRED sets vipRequired; any other failure
        // goes to error with a fallback text. loading is cleared in both cases.
        runCatching { ai.optimize(bankId, question.id) }
            .onSuccess { proposal = it }
            .onFailure { e ->
                if ((e as? ApiException)?.businessCode == "VIP_REQUIRED") vipRequired = true
                else error = e.message ?: "优化失败"
            }
        loading = false
    }

    fun apply() {
        // Without a proposal there is nothing to write, so the call does nothing.
        val p = proposal ?: return
        scope.launch {
            // A failure of an earlier apply is cleared before this one.
            applying = true; error = null
            runCatching {
                // Each proposed field falls back to the current value when it is blank, or empty
                // for options. For example, a proposal with a blank stem but a new answer keeps
                // question.displayText and replaces only the answer. The type is never changed.
                banks.updateQuestion(
                    bankId = bankId,
                    questionId = question.id,
                    type = question.type,
                    text = p.stem.ifBlank { question.displayText },
                    options = p.options.ifEmpty { question.options },
                    answer = p.answer.ifBlank { question.answer.orEmpty() },
                    analysis = p.analysis.ifBlank { question.analysis.orEmpty() },
                    aiOptimized = true,
                )
            }.onSuccess {
                // Switches the content to the success text and the button to 完成 before the caller
                // is notified.
                applied = true
                onApplied()
            }.onFailure { error = it.message ?: "应用失败" }
            // Reset after both success and failure, so the confirm button is enabled again.
            applying = false
        }
    }

    PaopaoDialog(
        title = if (applied) "已应用" else "优化",
        confirmText = when {
            applied -> "完成"
            proposal != null && !loading -> "应用替换"
            else -> "关闭"
        },
        confirmEnabled = !applying,
        confirmLoading = applying,
        showDismiss = !applied,
        confirmLoadingText = "应用中…",
        scrollable = true,
        wide = true,
        onConfirm = {
            when {
                applied -> onDismiss()
                proposal != null && !loading -> apply()
                else -> onDismiss()
            }
        },
        onDismiss = onDismiss,
        content = {
            when {
                // The order sets precedence: VIP gate, loading, error, applied, then the diff. A
                // failed apply shows its error instead of the diff, but proposal is still set, so
                // the button still offers 应用替换 for a retry.
                vipRequired -> {
                    Text("题目优化为会员功能（VIP 起）", color = TextPrimary, fontSize = 14.sp)
                    Text("首次购买科目即赠 6 个月 VIP，或开通 SVIP 解锁题目优化能力。", color = TextMuted, fontSize = 13.sp)
                }

                loading -> Text("正在生成优化提案…", color = TextMuted, fontSize = 14.sp)

                // The delegated var cannot be smart-cast, so the null fallback is needed.
                error != null -> Text(error ?: "", color = DangerRed, fontSize = 13.sp)

                applied -> Text("题目已更新（优化）", color = SuccessGreen, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)

                else -> {
                    // A local copy lets the delegated state be smart-cast.
                    val p = proposal
                    if (p != null) {
                        DiffBlock(label = "题干", original = question.displayText, optimized = p.stem)
                        DiffBlock(
                            label = "选项",
                            original = question.options.joinToString("\n"),
                            optimized = p.options.joinToString("\n"),
                        )
                        DiffBlock(label = "答案", original = question.answer.orEmpty(), optimized = p.answer)
                        DiffBlock(label = "解析", original = question.analysis.orEmpty(), optimized = p.analysis)
                        if (p.notes.isNotBlank()) {
                            Text("优化说明：${p.notes}", color = TextMuted, fontSize = 12.sp)
                        }
                    }
                }
            }
        },
    )
}

@Composable
private fun DiffBlock(label: String, original: String, optimized: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, color = TextMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        // The original box appears only when it is non-blank and differs from the new text, so an
        // unchanged field shows just the new box. Previews are cut to 200 characters for the
        // original and 300 for the new text.
        if (original.isNotBlank() && original != optimized) {
            Text(
                "原：${original.take(200)}",
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFFDECEA), RoundedCornerShape(6.dp))
                    .padding(8.dp),
                color = TextMuted,
                fontSize = 12.sp,
            )
        }
        // A field the proposal leaves blank shows only the original, even though applying keeps
        // the original value for that field.
        if (optimized.isNotBlank()) {
            Text(
                "新：${optimized.take(300)}",
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFE8F8EF), RoundedCornerShape(6.dp))
                    .padding(8.dp),
                color = TextPrimary,
                fontSize = 13.sp,
            )
        }
    }
}

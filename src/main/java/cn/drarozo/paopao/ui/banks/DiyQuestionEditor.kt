/*
 * Converts between a DiyQuestionForm and the text of a self-made question, and draws the dialog
 * that edits it. diyFormFromQuestion loads an existing QuestionDto into a form. Every edit in the
 * dialog goes out through onFormChange as a copied form, so the caller holds the state and must
 * pass the new form back in. The shared answer box reads through answerText and writes through
 * withAnswerText, while the letter pills and option fields set form fields directly. buildPayload
 * returns (type code, options or null, answer), or null when the form is invalid.
 */
package cn.drarozo.paopao.ui.banks

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.drarozo.paopao.data.PracticeJudge
import cn.drarozo.paopao.data.QuestionDto
import cn.drarozo.paopao.ui.components.FilterPill
import cn.drarozo.paopao.ui.components.PaopaoDialog
import cn.drarozo.paopao.ui.components.PaopaoDialogField
import cn.drarozo.paopao.ui.theme.DangerRed
import cn.drarozo.paopao.ui.theme.TextMuted

/** 从当前表单取「答案一行文本」，供单个答案输入框使用。 */
fun DiyQuestionForm.answerText(): String =
    when (kind) {
        DiyQuestionKind.SINGLE -> singleAnswer
        // The set is sorted, so the order of taps does not matter: {"C","A"} shows as "AC".
        DiyQuestionKind.MULTIPLE -> multiAnswers.sorted().joinToString("")
        DiyQuestionKind.JUDGE -> if (judgeTrue) "正确" else "错误"
        DiyQuestionKind.FILL, DiyQuestionKind.SHORT -> fillAnswer
    }

/** 写入答案一行文本。 */
fun DiyQuestionForm.withAnswerText(raw: String): DiyQuestionForm {
    // The trimmed text is used only for the choice and judge kinds; fill and short answers keep
    // raw so spaces typed mid-edit stay in the box, and buildPayload trims them later.
    val t = raw.trim()
    return when (kind) {
        DiyQuestionKind.SINGLE -> {
            // Only A–D letters survive, upper-cased, and the last one typed wins; with none left the
            // answer falls back to "A", so typing into an empty box still yields a valid single answer.
            val letters = t.filter { it in 'A'..'D' || it in 'a'..'d' }.uppercase()
            copy(singleAnswer = letters.lastOrNull()?.toString() ?: "A")
        }
        DiyQuestionKind.MULTIPLE -> {
            val letters = t.filter { it in 'A'..'D' || it in 'a'..'d' }.uppercase()
            // Duplicates collapse in the set, so "cab" or "aabc" both become {A,B,C}, shown back
            // as "ABC"; input with no A–D letters gives an empty set, which buildPayload rejects.
            copy(multiAnswers = letters.map { it.toString() }.toSet())
        }
        DiyQuestionKind.JUDGE -> {
            // r marks a false answer: "错误", "False", "0" or "f" all count, while any other text,
            // including empty, makes the answer true.
            val r = t.contains("错") || t.equals("false", true) || t == "0" || t.equals("F", true)
            copy(judgeTrue = !r)
        }
        // Fill answers are stored untrimmed so the box shows exactly what was typed.
        DiyQuestionKind.FILL, DiyQuestionKind.SHORT -> copy(fillAnswer = raw)
    }
}

/** 从已有题解析编辑表单。 */
fun diyFormFromQuestion(q: QuestionDto): DiyQuestionForm {
    val kind = DiyQuestionKind.fromType(q.type)
    val opts = q.options.orEmpty()
    val ans = q.answer.orEmpty().trim()
    // The single answer takes the first letter and the multi answer takes all of them; with no
    // letters the single answer falls back to "A" and the set is empty.
    val letters = PracticeJudge.choiceLetters(ans).map { PracticeJudge.letter(it) }
    var singleAns = letters.firstOrNull() ?: "A"
    val multiSet = letters.toSet()
    // The same false answers as withAnswerText, so a stored "f" loads as false.
    val judgeTrue = !(ans.contains("错") || ans.equals("false", true) || ans == "0" || ans.equals("F", true))
    // Only fill and short kinds load the stored answer as text, so a choice answer such as "AC"
    // does not leak into fillAnswer.
    val fillAns = if (kind == DiyQuestionKind.FILL || kind == DiyQuestionKind.SHORT) ans else ""
    // Options past the fourth are dropped and missing ones become empty; the stem uses displayText
    // unless it is blank.
    return DiyQuestionForm(
        kind = kind,
        stem = q.displayText.ifBlank { q.text },
        optA = opts.getOrElse(0) { "" },
        optB = opts.getOrElse(1) { "" },
        optC = opts.getOrElse(2) { "" },
        optD = opts.getOrElse(3) { "" },
        singleAnswer = singleAns,
        multiAnswers = multiSet,
        judgeTrue = judgeTrue,
        fillAnswer = fillAns,
        analysis = q.analysis.orEmpty(),
    )
}

/** 校验并构造提交载荷。 */
fun DiyQuestionForm.buildPayload(): Triple<String, List<String>?, String>? {
    // A blank stem makes every kind invalid.
    if (stem.trim().isEmpty()) return null
    return when (kind) {
        DiyQuestionKind.SINGLE, DiyQuestionKind.MULTIPLE -> {
            val opts = listOf(optA, optB, optC, optD).map { it.trim() }
            // All four options must be non-empty after trimming, and the trimmed versions are what
            // gets sent.
            if (opts.any { it.isEmpty() }) return null
            // The single answer is not checked here; only an empty multi set is refused.
            val ans = if (kind == DiyQuestionKind.SINGLE) singleAnswer
            else {
                if (multiAnswers.isEmpty()) return null
                multiAnswers.sorted().joinToString("")
            }
            Triple(kind.code, opts, ans)
        }
        // A judge question is valid whenever the stem is, and its answer is always one of the two
        // fixed words.
        DiyQuestionKind.JUDGE -> Triple(kind.code, null, if (judgeTrue) "正确" else "错误")
        DiyQuestionKind.FILL, DiyQuestionKind.SHORT -> {
            val ans = fillAnswer.trim()
            // A fill answer of only spaces is rejected, for example "  " trims to empty.
            if (ans.isEmpty()) return null
            Triple(kind.code, null, ans)
        }
    }
}

/** 泡泡风格的自建题目编辑对话框。 */
@Composable
fun DiyQuestionEditorDialog(
    title: String,
    form: DiyQuestionForm,
    onFormChange: (DiyQuestionForm) -> Unit,
    isEditing: Boolean,
    errorMessage: String?,
    saving: Boolean,
    onDismiss: () -> Unit,
    onSave: () -> Unit,
) {
    // 选项长文本较多，对话框更高
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp
    // The dialog body is capped at 62% of the screen height, so an 800dp screen gives 496dp.
    val maxBodyHeight = screenHeight * 0.62f

    // While saving, back press, outside taps and the dismiss callback are all blocked; the save
    // button is enabled only when buildPayload succeeds, and that check runs again on each
    // recomposition.
    PaopaoDialog(
        title = title,
        onDismiss = { if (!saving) onDismiss() },
        dismissOnBackPress = !saving,
        dismissOnClickOutside = !saving,
        confirmText = "保存",
        onConfirm = onSave,
        confirmEnabled = !saving && form.buildPayload() != null,
        confirmLoading = saving,
        scrollable = true,
        contentMaxHeight = maxBodyHeight,
    ) {
        // 题型（编辑中锁定）
        val scrollState = rememberScrollState()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(scrollState),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // There is one pill per kind, but while editing the clicks do nothing, so an existing
            // question keeps its type; switching kind keeps the other fields.
            DiyQuestionKind.entries.forEach {
                FilterPill(
                    text = it.label,
                    selected = form.kind == it,
                    onClick = { if (!isEditing) onFormChange(form.copy(kind = it)) },
                )
            }
        }

        PaopaoDialogField(
            value = form.stem,
            onValueChange = { onFormChange(form.copy(stem = it)) },
            label = "题干",
            singleLine = false,
            minLines = 2,
            maxLines = 4,
            enabled = true,
        )

        when (form.kind) {
            DiyQuestionKind.SINGLE, DiyQuestionKind.MULTIPLE -> {
                Text(
                    if (form.kind == DiyQuestionKind.SINGLE) "点字母选正确答案" else "点字母可多选正确答案",
                    color = TextMuted, fontSize = 12.sp,
                )
                // Each letter is paired with its option text so that one row holds the answer pill
                // and the option field.
                listOf("A" to form.optA, "B" to form.optB, "C" to form.optC, "D" to form.optD).forEach { (letter, text) ->
                    val selected = if (form.kind == DiyQuestionKind.SINGLE) form.singleAnswer == letter
                    else form.multiAnswers.contains(letter)
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        FilterPill(
                            text = letter,
                            selected = selected,
                            onClick = {
                                if (form.kind == DiyQuestionKind.SINGLE) {
                                    // A single-choice tap replaces the answer, while a
                                    // multi-choice tap toggles the letter in a new set and leaves
                                    // the form's set untouched.
                                    onFormChange(form.copy(singleAnswer = letter))
                                } else {
                                    val next = form.multiAnswers.toMutableSet()
                                    if (letter in next) next.remove(letter) else next.add(letter)
                                    onFormChange(form.copy(multiAnswers = next))
                                }
                            },
                        )
                        // The else branch covers "D", the only letter left.
                        PaopaoDialogField(
                            value = text,
                            onValueChange = {
                                val updated = when (letter) {
                                    "A" -> form.copy(optA = it)
                                    "B" -> form.copy(optB = it)
                                    "C" -> form.copy(optC = it)
                                    else -> form.copy(optD = it)
                                }
                                onFormChange(updated)
                            },
                            label = "选项 $letter",
                            modifier = Modifier.weight(1f),
                            enabled = true,
                        )
                    }
                }
            }
            DiyQuestionKind.JUDGE -> {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterPill(text = "正确", selected = form.judgeTrue, onClick = { onFormChange(form.copy(judgeTrue = true)) })
                    FilterPill(text = "错误", selected = !form.judgeTrue, onClick = { onFormChange(form.copy(judgeTrue = false)) })
                }
            }
            // These kinds have no extra controls because their answer is typed only in the shared
            // answer box.
            DiyQuestionKind.FILL, DiyQuestionKind.SHORT -> {
                // 答案走下面统一的「答案」框
            }
        }

        // 答案：所有题型共用一个文本输入框
        val answerLabel = when (form.kind) {
            DiyQuestionKind.SINGLE -> "答案（如 A）"
            DiyQuestionKind.MULTIPLE -> "答案（如 AC）"
            DiyQuestionKind.JUDGE -> "答案（正确 / 错误）"
            DiyQuestionKind.FILL -> "参考答案（多空用；分隔）"
            DiyQuestionKind.SHORT -> "参考答案"
        }
        // The value is rebuilt from answerText on every change, so choice and judge input is
        // normalized as it is typed: "a" shows "A", "x" in single mode shows "A", and any judge
        // text becomes 正确 or 错误.
        PaopaoDialogField(
            value = form.answerText(),
            onValueChange = { onFormChange(form.withAnswerText(it)) },
            label = answerLabel,
            enabled = true,
        )

        // 解析
        PaopaoDialogField(
            value = form.analysis,
            onValueChange = { onFormChange(form.copy(analysis = it)) },
            label = "答案解析（选填）",
            singleLine = false,
            minLines = 2,
            maxLines = 4,
            enabled = true,
        )

        // A null or blank error message shows nothing.
        if (!errorMessage.isNullOrBlank()) {
            Text(errorMessage, color = DangerRed, fontSize = 13.sp)
        }
    }
}

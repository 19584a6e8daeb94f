/*
 * Shows a Compose dialog for entering a paper name, picking one of four type codes and setting a
 * duration in minutes. The dialog keeps no state of its own. Every value arrives as a parameter
 * and every edit leaves through a callback, so the caller must pass the updated values back in
 * before the screen changes. While saving is true, dismissal, type changes and duration steps are
 * blocked and confirm shows a loading state. paperTypeLabelOf reads the same code list as the type
 * pills.
 */
package cn.drarozo.paopao.ui.banks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.drarozo.paopao.ui.components.FilterPill
import cn.drarozo.paopao.ui.components.PaopaoDialog
import cn.drarozo.paopao.ui.components.PaopaoDialogField
import cn.drarozo.paopao.ui.theme.TextMuted
import cn.drarozo.paopao.ui.theme.TextPrimary

/**
 * Each pair is a type code and its display label. List order sets the pill order, and a code in
 * this list is one of the conditions for enabling confirm.
 */
private val FORM_PAPER_TYPES = listOf(
    "CUSTOM" to "自制",
    "CHAPTER" to "章节",
    "MOCK" to "模拟",
    "REAL" to "真题",
)

/**
 * Codes match without regard to case, and an unknown code is returned unchanged. For example,
 * "mock" gives the MOCK label and "EXAM" gives "EXAM".
 */
fun paperTypeLabelOf(code: String): String =
    FORM_PAPER_TYPES.find { it.first.equals(code, ignoreCase = true) }?.second ?: code

/**
 * 试卷表单弹窗。`typeLocked` 固定类型时只读显示。
 *
 * @param confirmText 确认按钮文案。
 */
@Composable
internal fun PaperFormDialog(
    title: String,
    paperName: String,
    onPaperNameChange: (String) -> Unit,
    paperType: String,
    onPaperTypeChange: (String) -> Unit,
    durationMinutes: Int,
    onDurationChange: (Int) -> Unit,
    saving: Boolean,
    confirmText: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    typeLocked: Boolean = false,
) {
    // Only CHAPTER hides the duration controls. durationMinutes is still received either way.
    val showDuration = !paperType.equals("CHAPTER", ignoreCase = true)
    // Confirm needs a name that is not blank after trimming and a type code from the list, so an
    // empty or unknown paperType keeps it disabled.
    val canConfirm = !saving && paperName.trim().isNotEmpty() &&
        FORM_PAPER_TYPES.any { it.first.equals(paperType, ignoreCase = true) }
    // Closing by callback, outside tap or back press is all suppressed while saving.
    PaopaoDialog(
        title = title,
        onDismiss = { if (!saving) onDismiss() },
        dismissOnClickOutside = !saving,
        dismissOnBackPress = !saving,
        onConfirm = onConfirm,
        confirmText = confirmText,
        confirmEnabled = canConfirm,
        confirmLoading = saving,
    ) {
        PaopaoDialogField(
            value = paperName,
            onValueChange = onPaperNameChange,
            placeholder = "试卷名称",
        )
        Text("类型", color = TextMuted, fontSize = 13.sp)
        // When locked, the type is shown as plain text and onPaperTypeChange is never called.
        if (typeLocked) {
            Text(paperTypeLabelOf(paperType), color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                FORM_PAPER_TYPES.forEach { (value, label) ->
                    FilterPill(
                        text = label,
                        selected = paperType.equals(value, ignoreCase = true),
                        onClick = { if (!saving) onPaperTypeChange(value) },
                    )
                }
            }
        }
        if (showDuration) {
            Text("考试时长", color = TextMuted, fontSize = 13.sp)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Steps down by 5 but never below 1. For example, 6 becomes 1 and 3 becomes -2,
                // which is raised to 1.
                IconButton(
                    onClick = { onDurationChange((durationMinutes - 5).coerceAtLeast(1)) },
                    enabled = !saving,
                ) { Icon(Icons.Filled.Remove, contentDescription = "减时长") }
                Text("$durationMinutes 分钟", color = TextPrimary, fontSize = 15.sp)
                // Steps up by 5, capped at 600. For example, 598 becomes 600. An incoming value is
                // not clamped until a button is pressed.
                IconButton(
                    onClick = { onDurationChange((durationMinutes + 5).coerceAtMost(600)) },
                    enabled = !saving,
                ) { Icon(Icons.Filled.Add, contentDescription = "加时长") }
            }
        }
    }
}
